/*
 * Draws a horizontal stacked bar. The bar is a rounded dark grey background with one coloured
 * segment per Stacked item, sized by that item's share of the summed current values. add keeps the
 * items sorted largest first and keeps the running total. clear empties the bar. Both trigger a
 * redraw.
 */
package id.bradalin.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import id.bradalin.android.R;
import id.bradalin.android.core.Utils;
import id.bradalin.android.model.Stacked;

import java.util.ArrayList;
import java.util.List;

public class StackedView extends View {
    private List<Stacked> items = new ArrayList<>();
    /**
     * Sum of getCurrent() over the items added since the last clear; onDraw divides by it to size
     * each segment.
     */
    private double total;

    public StackedView(Context context) {
        super(context);
    }

    public StackedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void clear() {
        total = 0;
        items.clear();
        invalidate();
    }

    public void add(Stacked item) {
        items.add(item);
        total += item.getCurrent();
        // keep items sorted by current value, largest first
        for (int i = 0; i < items.size()-1; i++) {
            // Equal values are never swapped, so items with the same value keep their relative
            // order.
            for (int j=i+1; j < items.size(); j++) {
                if (items.get(j).getCurrent() > items.get(i).getCurrent()) {
                    Stacked swap = items.get(i);
                    items.set(i, items.get(j));
                    items.set(j, swap);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before layout has given the view a size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        Paint paint = new Paint();
        paint.setColor(Utils.color(getContext(), R.color.bradalin_dark_grey));
        canvas.drawRoundRect(new RectF(0, 0, width, height), 8, 8, paint);

        if (items.size() > 0) {
            // rounded end caps in the colours of the first and last segment
            try {
                paint.setColor(Color.parseColor(items.get(0).getDocument().getString("categoryColor")));
                // The caps are 20 px wide but segments start at x = 8, so only their outer rounded
                // edges stay visible.
                canvas.drawRoundRect(new RectF(0, 0, 20, height), 8, 8, paint);
            } catch (Exception e) {}

            try {
                paint.setColor(Color.parseColor(items.get(items.size()-1).getDocument().getString("categoryColor")));
                canvas.drawRoundRect(new RectF(width-20, 0, width, height), 8, 8, paint);
            } catch (Exception e) {}

            // Segments share width minus 16: with width 216, total 300 and an item at 100, w =
            // (100/300)*200 = 66. Truncating each width can end the last segment a few pixels
            // short.
            int cur = 8;
            for (Stacked item : items) {
                int w = (int) ((item.getCurrent()/total) * (width-16));
                try {
                    paint.setColor(Color.parseColor(item.getDocument().getString("categoryColor")));
                    canvas.drawRect(cur, 0, cur + w, height, paint);
                } catch (Exception e) {}
                // cur advances even when the colour fails, leaving a background-coloured gap for
                // that item.
                cur = cur + w;
            }
        }
    }
}
