/*
 * Stands in for Google Maps' Marker: a pin on the map whose position can be read and moved.
 */
package com.google.android.gms.maps.model;

public final class Marker {
  private LatLng position;

  public Marker(LatLng position) {
    this.position = position;
  }

  public LatLng getPosition() {
    return position;
  }

  public void setPosition(LatLng position) {
    this.position = position;
  }
}
