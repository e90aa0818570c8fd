/*
 * Stands in for Google Maps' GoogleMap, which draws nothing here: it keeps the camera position,
 * moves it on animateCamera (telling the camera-move listener) and hands out markers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
  private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
  private OnCameraMoveListener onCameraMoveListener;

  GoogleMap() {
  }

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public void animateCamera(CameraUpdate update) {
    cameraPosition = update.position;
    if (onCameraMoveListener != null) {
      onCameraMoveListener.onCameraMove();
    }
  }

  public Marker addMarker(MarkerOptions options) {
    return new Marker(options.getPosition());
  }

  public void setOnCameraMoveListener(OnCameraMoveListener listener) {
    onCameraMoveListener = listener;
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }
}
