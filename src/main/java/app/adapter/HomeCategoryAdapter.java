/*
 * Shows a grid or list of category tiles, each with an image and a name, and can stop early with a
 * final "other" tile. Rows are read from filteredItems. Filtering by name swaps that list, and the
 * row count caps it at otherIndex + 1. Images load through Picasso, either into a circular view or
 * into a plain view with rounded corners. A single typeface is created on the first bind and
 * cached. Taps go to the CategoryClickListener: normal tiles call the primary action and the
 * "other" tile calls the secondary action, so setListener must be called before any tile is
 * tapped.
 */
package app.adapter;

import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.core.RoundedCornersTransform;
import app.model.Product;

public class HomeCategoryAdapter extends RecyclerView.Adapter<HomeCategoryAdapter.CategoryViewHolder> implements Filterable {
    /**
     * Rows are read from this list. It starts as the same object as allItems and is replaced by
     * each filter result.
     */
    private ArrayList<Product> filteredItems;
    private final ArrayList<Product> allItems;
    /**
     * Zero turns the "other" tile off, and any other value is the row where that tile sits and
     * where the list stops.
     */
    private final int otherIndex;
    private final boolean circleMode;
    private CategoryClickListener listener;
    private final boolean subcategoryMode;
    private Typeface typeface;

    /**
     * The chevron is looked up only for the subcategory layout and stays null otherwise, so
     * binding touches it only in that mode.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        CircleImageView image;
        ImageView image2, chevron;
        TextView label;
        CategoryViewHolder(View v, boolean subcategoryMode) {
            super(v);
            image = v.findViewById(R.id.imageView);
            image2 = v.findViewById(R.id.imageView2);

            label = v.findViewById(R.id.product);
            if (subcategoryMode)
                chevron = v.findViewById(R.id.chevron);
        }
    }

    public interface CategoryClickListener {
        void onPrimaryAction(int position);
        void onSecondaryAction(int position);
    }

    public HomeCategoryAdapter(ArrayList<Product> items, int otherIndex, boolean circleMode, boolean subcategory) {
        allItems = items;
        filteredItems = allItems;
        // An index past the end of the list cannot be reached, so it becomes 0, which disables the
        // "other" tile. For example, otherIndex 12 with 10 items gives 0.
        if (otherIndex < items.size()) this.otherIndex = otherIndex;
        else this.otherIndex = 0;
        this.circleMode = circleMode;
        this.subcategoryMode = subcategory;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = subcategoryMode
                ? inflater.inflate(R.layout.subcategory_listview, parent, false)
                : inflater.inflate(R.layout.home_list_item_product, parent, false);

        return new CategoryViewHolder(v, subcategoryMode);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        RequestCreator builder;

        // The font asset path comes from a string resource. The Typeface is built once, on the
        // first bind, and reused by every later row.
        if (typeface == null)
            typeface = Typeface.createFromAsset(holder.label.getContext().getAssets(), holder.label.getContext().getString(R.string.font));

        if (subcategoryMode) {
            holder.label.setTypeface(typeface, Typeface.NORMAL);
            // The chevron is shown only when the category has a subtitle or a description to open.
            if (filteredItems.get(holder.getAdapterPosition()).getSubtitle() == null && filteredItems.get(holder.getAdapterPosition()).getDescription()  == null)
                holder.chevron.setVisibility(View.GONE);

            else
                holder.chevron.setVisibility(View.VISIBLE);
        } else holder.label.setTypeface(typeface, Typeface.BOLD);

        // Position 0 can never become the "other" tile, because 0 is reserved to mean "no other
        // tile".
        if (otherIndex != 0 && holder.getAdapterPosition() == otherIndex) {
            // layanan lain...
            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.GONE);
            holder.image.setImageDrawable(ContextCompat.getDrawable(holder.image.getContext(), R.drawable.ic_more_horiz_black_24dp));

            holder.label.setText(R.string.other);
            // Both click handlers read the adapter position when the tap happens rather than when
            // the row was bound, so they report the row's current place.
            holder.itemView.setOnClickListener(v -> onOtherClick(holder, v));

        } else {
            // If building the request for the item's URL throws, the bundled placeholder asset is
            // loaded instead, and the row still gets an image request.
            try {builder = Picasso.get().load(filteredItems.get(holder.getAdapterPosition()).getImageUrl());
            } catch (Exception e) {builder = Picasso.get().load("file:///android_asset/products/preload_circle.png");}

            builder.placeholder(R.drawable.preload_circle);
            builder.error(R.drawable.image_broken);

            // set image view, label and tooltip
            if (circleMode) {
                // Only one of the two image views is visible at a time: the circular one in circle
                // mode and the plain one with a rounded-corner transform otherwise.
                holder.image.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.GONE);
                builder.into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
                holder.image2.setVisibility(View.VISIBLE);
                builder.transform(new RoundedCornersTransform(15, 0));
                builder.into(holder.image2);
            }

            // On API 26 and later, the tooltip repeats the label text so that long names stay
            // readable.
            holder.label.setText(filteredItems.get(holder.getAdapterPosition()).getName());
            if (Build.VERSION.SDK_INT >= 26)
                holder.itemView.setTooltipText(holder.label.getText());

            holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
        }
    }

    private void onOtherClick(CategoryViewHolder holder, View v) {
        listener.onSecondaryAction(holder.getAdapterPosition());
    }

    private void onItemClick(CategoryViewHolder holder, View v) {
        listener.onPrimaryAction(holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        if (filteredItems == null) return 0;
        // For example, with otherIndex 7 and 20 items there are 8 rows: items 0 to 6, then the
        // "other" tile at 7. If a filter leaves only 3 items, the count is min(8, 3) = 3, so the
        // "other" tile does not appear.
        return otherIndex == 0 ? filteredItems.size() : Math.min(otherIndex + 1, filteredItems.size());
    }

    // return item at position
    public Product getItem(int i) {
        return filteredItems.get(i);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Product> filtered = new ArrayList<>();
                String keyword = constraint.toString();
                // An empty keyword brings back the full list itself, not a copy. Otherwise names
                // are matched case-insensitively as substrings, in their original order.
                if (keyword.isEmpty()) filtered = allItems;
                else {
                    for (Product product: allItems)
                        if (product.getName().toLowerCase().contains(keyword.toLowerCase()))
                            filtered.add(product);
                }

                FilterResults results = new FilterResults();
                results.values = filtered;

                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The new list replaces the rows and a full refresh follows. otherIndex still
                // applies to the filtered list.
                filteredItems = (ArrayList<Product>) results.values;
                HomeCategoryAdapter.this.notifyDataSetChanged();
            }
        };
    }

    public void setListener(CategoryClickListener listener) {
        this.listener = listener;
    }
}
