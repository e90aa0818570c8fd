/*
 * Autocomplete adapter that fills a dropdown with place predictions from the Google Places
 * GeoDataApi. Each typed constraint goes through getFilter. performFiltering calls getPredictions,
 * which waits for the API result and turns each prediction into a four-string array, and
 * publishResults swaps that list in and refreshes the view. The adapter keeps its own list instead
 * of ArrayAdapter's storage, so getCount and getItem are overridden to read it. Predictions are
 * requested only after a connected GoogleApiClient has been set.
 */
package id.bradalin.android.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import id.bradalin.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PlaceArrayAdapter extends ArrayAdapter<String[]> implements Filterable {

    private GoogleApiClient googleApiClient;
    private LayoutInflater inflater;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    /**
     * Current predictions, each holding place id, primary text, secondary text and full text in
     * that order. It is null before the first result and after a lookup that returned nothing.
     */
    private ArrayList<String[]> list;

    public PlaceArrayAdapter(Context context, int resource, LayoutInflater inflater, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        this.bounds = bounds;
        this.inflater = inflater;
        this.filter = filter;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        // Keeps the client only if it is connected at the time of the call; otherwise lookups are
        // disabled until a connected client is passed.
        if(googleApiClient != null && googleApiClient.isConnected()) {
            this.googleApiClient = googleApiClient;
        }else{
            this.googleApiClient = null;
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Closed and dropdown rows share one two-line layout, with primary text above secondary
        // text.
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.places_item, null);
        String[] item = getItem(position);
        ((TextView) view.findViewById(R.id.places_item_name)).setText(item[1]);
        ((TextView) view.findViewById(R.id.places_item_address)).setText(item[2]);
        return view;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public String[] getItem(int position) {
        return list.get(position);
    }

    private ArrayList<String[]> getPredictions(CharSequence constraint) {
        if(googleApiClient != null) {
            // await blocks the calling thread for up to 60 seconds. Filter runs performFiltering
            // on a worker thread, so the UI thread is not held while waiting.
            AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, filter).await(60, TimeUnit.SECONDS);
            Status status = buffer.getStatus();
            if(!status.isSuccess()) {
                Toast.makeText(getContext(), "Error: " + status.toString(), Toast.LENGTH_SHORT).show();
                // The buffer is released on the failure path here, and on the success path after
                // its data has been copied out.
                buffer.release();
                return null;
            }
            Iterator<AutocompletePrediction> iterator = buffer.iterator();
            ArrayList<String[]> resultList = new ArrayList<>();
            while(iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Appending "" turns each CharSequence into a String; a null text becomes the
                // string "null".
                resultList.add(new String[]{prediction.getPlaceId(), prediction.getPrimaryText(null) + "", prediction.getSecondaryText(null) + "", prediction.getFullText(null) + ""});
            }
            buffer.release();
            return resultList;
        }
        return null;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint produces empty results with count 0.
                if(constraint != null) {
                    ArrayList<String[]> predictions = getPredictions(constraint);
                    if(predictions != null) {
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is null when no predictions came back, and getCount turns that
                // into 0 rows. A non-empty result refreshes the dropdown; otherwise the data is
                // invalidated.
                list = (ArrayList<String[]>) results.values;
                if(results != null && results.count > 0) {
                    notifyDataSetChanged();
                }else{
                    notifyDataSetInvalidated();
                }
            }

        };
    }

}
