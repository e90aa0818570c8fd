/*
 * Spinner adapter for expedition choices held as JSON objects, with position 0 reserved for a
 * loading or select prompt and the other rows showing each object's name. setSamedayEnable lets
 * isEnabled switch off position 1. createView, shared by getView and getDropDownView, greys out
 * any row that isEnabled reports as disabled and shades the dropdown row that equals the spinner's
 * selection.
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

import id.bradalin.android.R;
import id.bradalin.android.core.Utils;

import org.json.JSONObject;

public class ExpeditionAdapter extends ArrayAdapter<JSONObject> {

    private Spinner spinner;
    private LayoutInflater inflater;
    private boolean loading;
    /**
     * Starts true, so position 1 stays selectable until the caller turns it off.
     */
    private boolean samedayEnable = true;

    public ExpeditionAdapter(Spinner spinner, LayoutInflater inflater, @NonNull Context context, int resource) {
        super(context, resource);
        this.spinner = spinner;
        this.inflater = inflater;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 1 is the only one this override can disable; every other position falls through
        // to the ArrayAdapter default.
        if(position == 1 && !samedayEnable) {
            return false;
        }
        return super.isEnabled(position);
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
        JSONObject item = getItem(position);
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item_single, null);
        if(position == 0){
            if(loading) {
                textView.setText(getContext().getString(R.string.text_loading1) + " " + getContext().getString(R.string.text_expedition));
            }else{
                textView.setText(getContext().getString(R.string.text_select) + " " + getContext().getString(R.string.text_expedition));
            }
        }else{
            // If the object has no name key, getString throws and the row keeps the layout's
            // default text.
            try {
                textView.setText(item.getString("name"));
            } catch (Exception e) {
            }
        }
        if(isDropDown) {
            boolean isSelected = spinner.getSelectedItemPosition() == position;
            if(isSelected) {
                textView.setBackgroundResource(R.color.bradalin_light_grey);
            }
        }
        // Calls isEnabled again so the grey text matches what the spinner lets the user pick. For
        // example, with samedayEnable false, row 1 is drawn grey and cannot be chosen.
        if(!isEnabled(position)) {
            textView.setTextColor(Utils.color(getContext(), R.color.bradalin_dark_grey));
        }
        return textView;
    }

    public void setSamedayEnable(boolean samedayEnable) {
        this.samedayEnable = samedayEnable;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

}
