/*
 * Spinner adapter for shipping services returned as JSON objects, with position 0 kept for a
 * loading or select prompt. Each other row combines the service name, the caller-set currency
 * code, the formatted value of the first cost entry and that entry's etd text. createView builds
 * both the closed and the dropdown views and shades the dropdown row that matches the spinner's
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

public class ExpeditionServiceAdapter extends ArrayAdapter<JSONObject> {

    private Spinner spinner;
    private LayoutInflater inflater;
    private boolean loading;
    /**
     * Prefix shown before each price. Set it through setCurrencyCode before rows are drawn, or the
     * row reads null in its place.
     */
    private String currencyCode;

    public ExpeditionServiceAdapter(Spinner spinner, LayoutInflater inflater, @NonNull Context context, int resource) {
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
        JSONObject item = getItem(position);
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item_single, null);
        if(position == 0){
            if(loading) {
                textView.setText(getContext().getString(R.string.text_loading1) + " " + getContext().getString(R.string.text_service));
            }else{
                textView.setText(getContext().getString(R.string.text_select) + " " + getContext().getString(R.string.text_service));
            }
        }else{
            try {
                // Only the first cost entry is shown. If the cost array is missing or empty, this
                // throws, the stack trace is printed, and the row keeps the default layout text.
                JSONObject cost = item.getJSONArray("cost").getJSONObject(0);
                // Worked example: service "REG", currencyCode "IDR", value 9000 and etd "2-3" give
                // "REG - IDR " plus the formatted 9000 plus " - ETA 2-3".
                textView.setText(item.getString("service") + " - " + currencyCode + " " + Utils.formatNumber(cost.getDouble("value")) + " - ETA " + cost.getString("etd"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(isDropDown) {
            boolean isSelected = spinner.getSelectedItemPosition() == position;
            if(isSelected) {
                textView.setBackgroundResource(R.color.bradalin_light_grey);
            }
        }
        return textView;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

}
