/*
 * Stands in for Google Places' Places entry point. No places server can be reached here, so every
 * autocomplete query ends at once with no predictions and a network-error status.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;

public final class Places {
  public static final GeoDataApi GeoDataApi = new GeoDataApi() {
    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
      Status status = new Status(CommonStatusCodes.NETWORK_ERROR, "No places server is reachable");
      return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer(status, Collections.<AutocompletePrediction>emptyList()));
    }
  };
}
