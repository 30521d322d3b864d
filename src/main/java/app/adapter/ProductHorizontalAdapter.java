/*
 * Extends ProductListAdapter with a horizontal row layout that adds two extras. The first row
 * carries a total-count label. When the total exceeds the threshold, the row at threshold minus
 * one carries a "more" button. The caller supplies the total with setItemCount, independent of how
 * many rows are bound, along with the threshold (default 10), an optional fixed item width and an
 * OnMoreClickListener. Binding sets these extras first and then hands the product content to the
 * base class.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mocipay.v2.R;

public class ProductHorizontalAdapter extends ProductListAdapter {

    static class HorizontalViewHolder extends ProductViewHolder {
        /**
         * Position 0 shows leftLayout, holding the count; the "more" row shows rightLayout,
         * holding viewMoreButton.
         */
        LinearLayout leftLayout, itemLayout, rightLayout;
        TextView countView;
        FloatingActionButton viewMoreButton;

        HorizontalViewHolder(View v) {
            super(v);
            leftLayout = v.findViewById(R.id.leftLayout);
            countView = v.findViewById(R.id.count);
            itemLayout = v.findViewById(R.id.itemLayout);
            rightLayout = v.findViewById(R.id.rightLayout);
            viewMoreButton = v.findViewById(R.id.viewMore);
        }
    }

    /**
     * Because this extends ProductActionListener, one object registered as the action listener
     * handles both product actions and "more" clicks.
     */
    public interface OnMoreClickListener extends ProductActionListener {
        void onMoreClick(int pos);
    }

    /**
     * The total reported by the caller, shown in the first row and compared with threshold; it is
     * not the adapter's row count.
     */
    private int itemCount = 0;
    private int threshold = 10;
    private LinearLayout.LayoutParams itemLayoutParams;

    /**
     * The registered action listener must implement OnMoreClickListener. setListener guarantees
     * this, but a plain listener set through setActionListener makes this cast throw
     * ClassCastException.
     */
    private void handleMoreClick(int pos, View v) {
        ((OnMoreClickListener) this.getActionListener()).onMoreClick(pos);
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public void setItemWidth(int width) {
        // The width is in pixels and the height wraps its content; every row reuses this same
        // params object.
        this.itemLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        // These casts rely on onCreateViewHolder below always creating a HorizontalViewHolder.
        // With itemCount 25 and threshold 10, row 9 gets the button; with itemCount 10 it does
        // not, since 10 > 10 is false. Row 0 is checked first, so it shows the count even when
        // threshold is 1.
        if (this.itemLayoutParams != null) {
            ((HorizontalViewHolder) h).itemLayout.setLayoutParams(this.itemLayoutParams);
        }

        // The first item shows the total count, the last shown item a "more" button
        if (pos == 0) {
            ((HorizontalViewHolder) h).countView.setText(String.valueOf(this.itemCount));
            ((HorizontalViewHolder) h).leftLayout.setVisibility(View.VISIBLE);
            ((HorizontalViewHolder) h).rightLayout.setVisibility(View.GONE);
        } else if (itemCount > threshold && pos == threshold - 1) {
            ((HorizontalViewHolder) h).viewMoreButton.setColorFilter(Color.WHITE);
            ((HorizontalViewHolder) h).viewMoreButton.setOnClickListener((v) -> handleMoreClick(pos, v));
            ((HorizontalViewHolder) h).rightLayout.setVisibility(View.VISIBLE);
            ((HorizontalViewHolder) h).leftLayout.setVisibility(View.GONE);
        } else {
            ((HorizontalViewHolder) h).leftLayout.setVisibility(View.GONE);
            ((HorizontalViewHolder) h).rightLayout.setVisibility(View.GONE);
        }
        // The base binding runs after the extras have been set.
        super.onBindViewHolder(h, pos);
    }

    public ProductHorizontalAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Accepting only OnMoreClickListener here keeps the cast in handleMoreClick valid.
     */
    public void setListener(OnMoreClickListener l) {
        super.setActionListener(l);
    }

    /**
     * The "more" button goes on the row at threshold minus one.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.product_list_horizontal, parent, false);
        return new HorizontalViewHolder(view);
    }
}
