/*
 * Renders MenuEntry items as a list or a grid, choosing the row layout from the layout type and
 * grid size fixed at construction. Each bind loads the entry image with Picasso and sets the
 * title, an optional title colour and an optional badge. A click goes to the registered listener
 * with the adapter position. If no listener is registered, the click opens the entry's URL through
 * AppPrefs instead. The first bound title's colour is remembered and used for entries without a
 * colour, and for every entry when ignoreColor is set.
 */
package app.adapter;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import app.model.AppPrefs;
import app.model.MenuEntry;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    /**
     * The value "list" selects the list row; any other value selects one of the grid rows.
     */
    String layoutType;

    /**
     * Compared with 4 to pick the grid row layout; not consulted when layoutType is "list".
     */
    int gridSize;

    /**
     * When true, every title uses defaultColor and the entries' own colours are ignored.
     */
    boolean ignoreColor;

    private OnMenuItemClickListener clickListener;

    private final ArrayList<MenuEntry> items;

    /**
     * Zero means no colour has been captured yet.
     */
    int defaultColor = 0;

    public interface OnMenuItemClickListener {
        void onItemSelected(int pos, MenuEntry item);
    }

    public MenuAdapter(String layoutType, int gridSize, boolean ignoreColor) {
        this.layoutType = layoutType;
        this.gridSize = gridSize;
        this.ignoreColor = ignoreColor;
        this.items = new ArrayList<>();
    }

    public void addItem(MenuEntry item) {
        this.items.add(item);
        this.notifyItemInserted(this.items.size() - 1);
    }

    @Override
    public MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // layoutType must be non-null. For example, ("grid", 4) inflates menu_item_84 and ("grid",
        // 3) inflates menu_item_100.
        if (layoutType.equals("list")) {
            view = inflater.inflate(R.layout.menu_item_list, parent, false);
        } else if (this.gridSize >= 4) {
            view = inflater.inflate(R.layout.menu_item_84, parent, false);
        } else {
            view = inflater.inflate(R.layout.menu_item_100, parent, false);
        }
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int pos) {
        MenuEntry item = items.get(pos);

        RequestCreator thumb = Picasso.get().load(item.getImage());
        thumb.placeholder(R.drawable.preload_circle);
        thumb.into(holder.image);

        holder.text.setText(item.getTitle());

        // The colour is read before this adapter has recoloured any text, so it holds the layout's
        // original colour and is not re-read from recycled, recoloured holders.
        if (defaultColor == 0) {
            this.defaultColor = holder.text.getCurrentTextColor();
        }

        // An empty colour falls back to the default. A non-empty string that Color.parseColor
        // cannot read throws IllegalArgumentException.
        holder.text.setTextColor(
                item.getColor().isEmpty() || ignoreColor ? this.defaultColor : Color.parseColor(item.getColor())
        );

        holder.badge.setText(item.getBadge());
        // An empty badge string hides the badge entirely instead of leaving an empty bubble.
        holder.badge.setVisibility(item.getBadge().isEmpty() ? View.GONE : View.VISIBLE);

        // Tooltips exist only from API 26 (Android O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.itemView.setTooltipText(holder.text.getText());
        }
        holder.itemView.setOnClickListener(v -> handleItemClick(holder, item, v));
    }

    private void handleItemClick(MenuViewHolder h, MenuEntry item, View v) {
        if (this.clickListener != null) {
            // The position is read at click time, not bind time, so it reflects moves since the
            // bind; RecyclerView reports NO_POSITION (-1) if the row is no longer in the adapter.
            this.clickListener.onItemSelected(h.getAdapterPosition(), item);
        } else {
            AppPrefs.getInstance(h.itemView.getContext()).openUrl(item.getUrl());
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        TextView badge;

        MenuViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            text = view.findViewById(R.id.text);
            badge = view.findViewById(R.id.badge);
        }
    }

    /**
     * Passing null restores the default behaviour of opening the entry's URL.
     */
    public void setOnItemClickListener(OnMenuItemClickListener listener) {
        this.clickListener = listener;
    }
}
