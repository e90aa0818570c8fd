/*
 * Renders currency documents in a spinner as "code - name" rows, with getView and getDropDownView
 * both built by createView. There is no placeholder row, so position 0 shows its document like
 * every other position. Dropdown rows that match the spinner's current selection get a light grey
 * background.
 */
package id.bradalin.android.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;

import id.bradalin.android.R;

public class CurrencyAdapter extends ArrayAdapter<DocumentSnapshot> {

    private Spinner spinner;
    private LayoutInflater inflater;

    public CurrencyAdapter(Spinner spinner, LayoutInflater inflater, @NonNull Context context, int resource) {
        super(context, resource);
        this.spinner = spinner;
        this.inflater = inflater;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createView(position, false);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createView(position, true);
    }

    private View createView(int position, boolean isDropDown) {
        DocumentSnapshot item = getItem(position);
        // A fresh view is inflated on every call and convertView is not reused, so no earlier row
        // styling carries over.
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item, null);
        textView.setText(item.getString("currencyCode") + " - " + item.getString("currencyName"));
        if(isDropDown) {
            // Compares against the spinner's live selection, so the highlight follows whichever
            // row was last chosen.
            boolean isSelected = spinner.getSelectedItemPosition() == position;
            if(isSelected) {
                textView.setBackgroundResource(R.color.bradalin_light_grey);
            }
        }
        return textView;
    }

}
