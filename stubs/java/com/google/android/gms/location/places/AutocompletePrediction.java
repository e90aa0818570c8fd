/*
 * Stands in for Google Places' AutocompletePrediction: one suggested place.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
  String getPlaceId();

  CharSequence getPrimaryText(CharacterStyle style);

  CharSequence getSecondaryText(CharacterStyle style);

  CharSequence getFullText(CharacterStyle style);
}
