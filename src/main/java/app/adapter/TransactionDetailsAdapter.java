/*
 * Shows a transaction's label and value pairs, with the last row styled as a bold, end-aligned
 * total line. Each item is a String array whose first entry is the label and whose second is the
 * value. The value "{HARGA}" is a placeholder that is replaced by the price given to the
 * constructor. Values longer than four lines start collapsed with an expand icon, and tapping
 * toggles between collapsed and full height. Typefaces and the layout's original text colours are
 * captured on the first bind and reused for every later row.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.ArrayList;

import com.google.android.material.color.MaterialColors;

public class TransactionDetailsAdapter extends RecyclerView.Adapter<TransactionDetailsAdapter.DetailsViewHolder> {

    /**
     * Each array needs at least two entries, label then value. The list is kept as passed, not
     * copied.
     */
    private final ArrayList<String[]> items;

    /**
     * Values that report more lines than this start collapsed to this many lines.
     */
    final int collapsedLines = 4;

    /**
     * Set to the value view of the most recently bound placeholder row.
     */
    TextView priceView;

    Typeface boldTypeface;

    Typeface regularTypeface;

    /**
     * Captured on first bind, before any row is recoloured, so non-total rows can be restored
     * after a recycled holder was used for the total row.
     */
    int defaultTextColor;

    int valueTextColor;

    String price;

    public TransactionDetailsAdapter(ArrayList<String[]> items, String price) {
        this.items = items;
        this.price = price;
    }

    @Override
    public DetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_details_list, parent, false);
        return new DetailsViewHolder(view);
    }

    /**
     * Needs the laid-out line count, so it runs from a post after binding. More than four lines:
     * collapse to four, show the expand icon, make the view clickable and not selectable.
     * Otherwise: fit all lines and allow text selection.
     */
    private void updateExpandState(final DetailsViewHolder holder, Context context) {
        if (holder.valueView.getLineCount() > collapsedLines) {
            holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
            holder.valueView.setMaxLines(collapsedLines);
            holder.valueView.setTextIsSelectable(false);
            holder.valueView.setClickable(true);
        } else {
            holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.valueView.setMaxLines(holder.valueView.getLineCount());
            holder.valueView.setTextIsSelectable(true);
            holder.valueView.setClickable(false);
        }
    }

    /**
     * Acts only on values longer than collapsedLines. A max-lines value equal to collapsedLines
     * means the row is collapsed, so it expands. For example, a value reporting 7 lines with max 4
     * loses the icon and gets max 7; the next tap sets max back to 4 and restores the icon.
     */
    private void toggleExpand(final DetailsViewHolder holder, Context context, View v) {
        if (holder.valueView.getLineCount() > collapsedLines) {
            if (holder.valueView.getMaxLines() == collapsedLines) {
                holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.valueView.setTextIsSelectable(true);
                holder.valueView.setClickable(false);
            } else {
                holder.valueView.setTextIsSelectable(false);
                holder.valueView.setClickable(true);
                holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
            }
            // Max lines is read here before being changed, and nothing above alters it, so this
            // picks the same direction as the branch just taken.
            int maxLines = (holder.valueView.getMaxLines() == collapsedLines) ? holder.valueView.getLineCount() : collapsedLines;
            holder.valueView.setMaxLines(maxLines);
        }
    }

    @Override
    public void onBindViewHolder(final DetailsViewHolder holder, int pos) {
        final Context context = holder.itemView.getContext();

        // A null bold typeface marks the first bind, when fonts and default colours have not been
        // captured yet.
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
            regularTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
            defaultTextColor = holder.label.getCurrentTextColor();
            valueTextColor = holder.valueView.getCurrentTextColor();
        }

        int gravity = Gravity.START;

        // The last row is the total row, with a divider, bold text, the theme's colorOnSurface
        // (black as fallback) and end gravity.
        if (pos == (getItemCount() - 1)) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.addView.setVisibility(View.GONE);
            holder.label.setTypeface(boldTypeface);
            holder.label.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
            holder.valueView.setTypeface(boldTypeface);
            holder.valueView.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
            gravity = Gravity.END;
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.addView.setVisibility(View.VISIBLE);
            holder.label.setTypeface(regularTypeface);
            holder.label.setTextColor(defaultTextColor);
            holder.valueView.setTypeface(regularTypeface);
            holder.valueView.setTextColor(valueTextColor);
        }
        // Gravity is set on every bind, so a recycled holder that showed the total does not keep
        // end alignment.
        holder.valueView.setGravity(gravity);

        holder.label.setText(items.get(pos)[0]);

        // The placeholder row shows the price when one was given
        if (items.get(pos)[1].equals("{HARGA}")) {
            priceView = holder.valueView;
            // With no price given, the literal placeholder text itself is shown.
            holder.valueView.setText(price == null ? items.get(pos)[1] : price);
        } else {
            holder.valueView.setText(items.get(pos)[1]);
        }
        // Deferred until after layout so that getLineCount reflects the newly set text.
        holder.valueView.post(() -> updateExpandState(holder, context));
        // Re-set on each bind, so the listener always acts on this holder with the current
        // context.
        holder.valueView.setOnClickListener(v -> toggleExpand(holder, context, v));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView label;
        private final TextView addView;
        private final TextView valueView;

        DetailsViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            label = view.findViewById(R.id.text);
            addView = view.findViewById(R.id.add);
            valueView = view.findViewById(R.id.text2);
        }
    }
}
