/*
 * Stands in for Google Places' AutocompleteFilter: the filter handed to autocomplete queries.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
