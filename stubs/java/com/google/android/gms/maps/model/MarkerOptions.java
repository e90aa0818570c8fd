/*
 * Stands in for Google Maps' MarkerOptions: the settings a marker is added with (its position).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
  private LatLng position;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public LatLng getPosition() {
    return position;
  }
}
