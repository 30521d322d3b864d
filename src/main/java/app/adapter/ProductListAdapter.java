/*
 * Shows vouchers as product cards in a grid or list layout, with buy and detail actions. An
 * expandable row variant can also toggle favorites itself. The adapter keeps two lists: products
 * holds every voucher added, and visibleProducts holds the rows on screen. The filter removes
 * duplicate voucher ids from products and then narrows visibleProducts by name, while addItem,
 * insertItem and removeItem change both lists together. Whether images show and which layout is
 * used come from AppPrefs at construction and from setGridMode. Taps are passed to
 * ProductActionListener or FavoriteClickListener by the current adapter position.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import app.core.AppDbHelper;
import app.core.RoundedCornersTransform;
import app.core.ToastHelper;
import app.model.AppPrefs;
import app.model.Voucher;

@SuppressLint("NotifyDataSetChanged")
public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Square sizing for the image area is measured once from the first grid card laid out, then
     * reused for every later grid card.
     */
    private LinearLayout.LayoutParams gridParams;
    /**
     * products holds every voucher added, and visibleProducts holds the current filter result.
     * Outside of filtering, both hold the same Voucher objects.
     */
    private ArrayList<Voucher> products;
    private ArrayList<Voucher> visibleProducts;
    private boolean showPrice = false;
    private final Activity activity;
    SQLiteDatabase database;
    private final AppPrefs session;
    private FavoriteClickListener favoriteListener;
    private ProductActionListener actionListener;
    /**
     * gridMode says whether images are shown. layoutMode is "list" whenever images are off, and
     * otherwise takes the layout from prefs, so images can appear inside the list layout too.
     */
    private boolean gridMode;
    private String layoutMode;
    /**
     * selectedPosition is the row most recently toggled open or closed, and -1 means none. The
     * toggle logic uses it to collapse the row that was open before.
     */
    int selectedPosition;

    /**
     * One inflated card holds both a grid variant and a list variant, so each label, price and
     * image has a twin. Binding fills both and then hides one layout.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView voucher, voucher2;
        TextView providerName, provider2, productName;
        TextView price, price2;
        ImageView image, image2;
        ImageView shipping, shipping2;
        MaterialButton buyButton3;
        MaterialCardView card;
        MaterialButton buyButton;
        ImageButton buyButton2;
        RelativeLayout listLayout, imageLayout;
        LinearLayout gridLayout;
        ImageButton favoriteButton;
        TextView status, status2;
        Target imageTarget;

        ProductViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.materialCardView);

            gridLayout = v.findViewById(R.id.grid);
            listLayout = v.findViewById(R.id.list);

            imageLayout = v.findViewById(R.id.imageLayout);
            image = v.findViewById(R.id.image);
            image2 = v.findViewById(R.id.image2);

            shipping = v.findViewById(R.id.shipping);
            shipping2 = v.findViewById(R.id.shipping2);
            voucher = v.findViewById(R.id.voucher);
            providerName = v.findViewById(R.id.provider);
            productName = v.findViewById(R.id.product);
            price = v.findViewById(R.id.price);
            voucher2 = v.findViewById(R.id.voucher2);
            provider2 = v.findViewById(R.id.provider2);
            price2 = v.findViewById(R.id.price2);
            buyButton = v.findViewById(R.id.buttonBuy);
            buyButton2 = v.findViewById(R.id.buttonBuy2);
            buyButton3 = v.findViewById(R.id.buttonBuy3);
            favoriteButton = v.findViewById(R.id.buttonFavorite);

            status = v.findViewById(R.id.status);
            status2 = v.findViewById(R.id.status2);
        }
    }

    /**
     * This holder backs the accordion row variant: a title, a price, a favorite button, and an
     * expand arrow that shows a panel with an HTML description.
     */
    public static class ExpandableViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout root;
        TextView provider;
        MaterialButton buyButton;
        MaterialButton favoriteButton;
        TextView title, subtitle, price;
        ImageView image;
        ImageButton expandButton;
        LinearLayout expandedPanel;
        LinearLayout webContainer;
        WebView descriptionWebView;
        protected ExpandableViewHolder() {
            super(null);
        }
    }

    public interface FavoriteClickListener {
        void onFavoriteClick(int position);
    }

    public interface ProductActionListener {
        void onBuy(int position);
        void onDetails(int position);
    }

    public ProductActionListener getActionListener() {
        return actionListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ExpandableViewHolder) {
            bindExpandableHolder((ExpandableViewHolder)holder, position);
        } else {
            bindProductHolder((ProductViewHolder)holder, position);
        }
    }

    public int getItemCount() {
        return visibleProducts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ProductViewHolder(inflater.inflate(R.layout.product_list, parent, false));
    }

    public ProductListAdapter(Activity a) {
        products = new ArrayList<>();
        visibleProducts = new ArrayList<>();

        activity = a;
        session = AppPrefs.getInstance(a);
        gridMode = session.isProductImageShown();
        // Turning images off forces the list layout, whatever layout is saved in prefs.
        layoutMode = gridMode ? session.getProductLayout() : "list";
        selectedPosition = -1;
    }

    private void bindExpandableHolder(ExpandableViewHolder holder, int i) {
        Voucher item = visibleProducts.get(i);
        // Each bind resets the image to the default drawable before the load starts, so a recycled
        // row does not show the previous voucher's picture while it waits.
        if (gridMode) {
            holder.image.setImageResource(R.drawable.image_default);
            holder.image.setVisibility(View.VISIBLE);
            RequestCreator builder = Picasso.get().load(item.getImageUrl());
            builder.placeholder(R.drawable.image_default);
            builder.error(R.drawable.image_broken);
            builder.transform(new RoundedCornersTransform(8, 0));
            builder.into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        holder.subtitle.setText(item.getProviderName());
        // The showPrice flag controls whether the provider-name subtitle appears.
        holder.subtitle.setVisibility(showPrice ? View.VISIBLE : View.GONE);

        holder.price.setText(item.getPriceString());

        // The arrow and panel are reset first, so a recycled row starts collapsed before the
        // expanded state is applied below.
        holder.expandButton.setRotation(0);
        holder.expandedPanel.setVisibility(View.GONE);
        // set overridden webViewClient to handle links
        String htmlContent = session.getVoucherDescription(item.getProductId(), item.getVoucherId());
        if (htmlContent != null && !htmlContent.isEmpty()) {
            // Links tapped inside the description are handed to the session to open. Returning
            // true keeps the WebView itself from navigating away from the content.
            holder.descriptionWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    session.openUrl(url);
                    return true; // Mark the URL as handled
                }
            });
            session.loadHtmlContent(activity, holder.descriptionWebView, htmlContent);
            holder.webContainer.setVisibility(View.VISIBLE);
        } else {
            holder.webContainer.setVisibility(View.GONE);
        }

        // An expanded row lets the title run to six lines, turns the arrow half a turn and slides
        // the panel in. A collapsed row keeps one line and slides the panel out.
        if (item.isExpanded()) {
            holder.title.setMaxLines(6);
            holder.expandButton.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator());
            holder.expandedPanel.setVisibility(View.VISIBLE);
            holder.expandedPanel.startAnimation(AnimationUtils.loadAnimation(holder.expandedPanel.getContext(), R.anim.slide_up));
        } else {
            holder.title.setMaxLines(1);
            holder.expandButton.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
            holder.expandedPanel.setVisibility(View.GONE);
            holder.expandedPanel.startAnimation(AnimationUtils.loadAnimation(holder.expandedPanel.getContext(), R.anim.slide_down));
        }

        holder.title.setText(item.getVoucherName());
        // Tapping the row and tapping the arrow lead to the same toggle, because the arrow handler
        // simply clicks the root.
        holder.root.setOnClickListener(v -> onItemToggled(holder, v));
        holder.expandButton.setOnClickListener(v -> onExpandIconClick(holder, v));

        if (item.isFavorite()) {
            holder.favoriteButton.setIconResource(R.drawable.ic_favorite_primary_24dp);
        } else {
            holder.favoriteButton.setIconResource(R.drawable.ic_favorite_border_black_24dp);
        }

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A registered favorite listener takes over entirely. Without one, the row writes
                // the favorite change to the local "favorites" table itself.
                if (favoriteListener != null)
                    favoriteListener.onFavoriteClick(holder.getAdapterPosition());
                else {
                    // The database is opened lazily and reopened if it has been closed since the
                    // last use.
                    if (database == null || !database.isOpen())
                        database = (new AppDbHelper(activity)).getReadableDatabase();

                    Voucher favoriteItem = getItem(holder.getAdapterPosition());
                    // toggle favorite in database

                    if (favoriteItem.isFavorite()) {
                        favoriteItem.setFavorite(false);
                        // When an item is removed from favorites, every favorites row with this
                        // voucher id is deleted. When it is added, one row is stored with its
                        // product, provider and voucher ids.
                        String whereClause = "voucher_id=" + favoriteItem.getVoucherId();
                        database.delete("favorites", whereClause, null);

                        ToastHelper.makeToast(activity, activity.getResources().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                    } else {
                        favoriteItem.setFavorite(true);
                        ContentValues favorite = new ContentValues();
                        favorite.put("product_id", favoriteItem.getProductId());
                        favorite.put("provider_id", favoriteItem.getProviderId());
                        favorite.put("voucher_id", favoriteItem.getVoucherId());

                        database.insert("favorites", null, favorite);

                        ToastHelper.makeToast(activity, activity.getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                    }
                    // After the change, the visible row is updated, the same voucher id is synced
                    // in the full list so the state survives refiltering, and only this row is
                    // redrawn.
                    visibleProducts.set(holder.getAdapterPosition(), favoriteItem);
                    updateFavoriteState(favoriteItem.getVoucherId(), favoriteItem.isFavorite());
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });

        // A status of 1 marks an active item: the buy button is enabled and the text uses normal
        // colors. Any other status greys the text and disables buying.
        if (item.getStatus() == 1) {
            holder.provider.setVisibility(View.GONE);
            holder.buyButton.setEnabled(true);
            holder.price.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            holder.title.setTextColor(MaterialColors.getColor(activity, R.attr.colorOnSurface, Color.BLACK));
        } else {
            holder.provider.setVisibility(View.VISIBLE);
            holder.buyButton.setEnabled(false);
            holder.price.setTextColor(Color.parseColor("#888888"));
            holder.title.setTextColor(Color.parseColor("#888888"));
        }

        // Product-id prefixes are checked before voucher-name prefixes, and the first match wins.
        // For example, an id beginning "sewa" shows the rent label even when the voucher name
        // begins "bayar".
        if (item.getProductId().startsWith("rental") || item.getProductId().startsWith("sewa"))
            holder.buyButton.setText(R.string.rent);
        else if (item.getProductId().startsWith("donasi"))
            holder.buyButton.setText(R.string.donation);
        else if (item.getVoucherName().toLowerCase().startsWith("cek"))
            holder.buyButton.setText(R.string.cek);
        else if (item.getVoucherName().toLowerCase().startsWith("bayar"))
            holder.buyButton.setText(R.string.bayar);
        else
            holder.buyButton.setText(R.string.buy);

        holder.buyButton.setOnClickListener(v -> onDetailsClick(holder, v));
    }

    private void bindProductHolder(ProductViewHolder holder, int i) {
        // The same lazy open happens here, so a later favorite write from this adapter finds the
        // connection ready.
        if (database == null || !database.isOpen())
            database = (new AppDbHelper(activity)).getReadableDatabase();

        Voucher item = visibleProducts.get(i);

        // init layout for grid or list
        if (layoutMode.equals("grid")) {
            // width-square image layout
            if (gridParams == null) {
                // Before the first card is laid out, its width is unknown. Posting the call defers
                // the measurement until after layout, and that card's width then becomes the
                // height for every grid image.
                holder.card.post(() -> applyGridWidth(holder));
            } else {
                holder.imageLayout.setLayoutParams(gridParams);
            }
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.listLayout.setVisibility(View.GONE);
        } else {
            holder.listLayout.setVisibility(View.VISIBLE);
            holder.gridLayout.setVisibility(View.GONE);
        }

        // set status
        if (item.getStatus() == 1) {
            holder.status.setVisibility(View.GONE);
            holder.status2.setVisibility(View.GONE);
            holder.voucher.setTextColor(activity.getResources().getColor(R.color.dark));
            holder.price.setTextColor(activity.getResources().getColor(R.color.dark));

        } else {
            holder.status.setBackgroundResource(R.drawable.bg_status_close_label);
            holder.status2.setBackgroundResource(R.drawable.bg_status_close_label2);
            holder.status.setText(R.string.gg);
            holder.status2.setText(R.string.gg);
            holder.status.setVisibility(View.VISIBLE);
            holder.status2.setVisibility(View.VISIBLE);
            holder.voucher.setTextColor(Color.parseColor("#bbbbbb"));
            holder.price.setTextColor(Color.parseColor("#bbbbbb"));
        }

        // set button label
        if (item.getProductId().startsWith("rental") || item.getProductId().startsWith("sewa"))
            holder.buyButton.setText(R.string.rent);
        else if (item.getProductId().startsWith("donasi"))
            holder.buyButton.setText(R.string.donation);
        else if (item.getVoucherName().toLowerCase().startsWith("cek"))
            holder.buyButton.setText(R.string.cek);
        else if (item.getVoucherName().toLowerCase().startsWith("bayar"))
            holder.buyButton.setText(R.string.bayar);
        else
            holder.buyButton.setText(R.string.buy);

        // The third buy button reuses whatever label the chain above chose, so it does not repeat
        // the prefix checks.
        holder.buyButton3.setText(holder.buyButton.getText());

        if (gridMode) {
            // Both image views get the default drawable right away. The loaded bitmap, or the
            // broken-image drawable on failure, later replaces it in both views.
            holder.image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));
            holder.image2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));
            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.VISIBLE);
            String imageUrl = item.getImageUrl();
            // one target per holder: Picasso holds it weakly and a new load for it drops the old one
            if (holder.imageTarget == null) holder.imageTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    holder.image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_broken));
                    holder.image2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_broken));
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.image.setImageBitmap(bitmap);
                    holder.image2.setImageBitmap(bitmap);
                }
            };
            Picasso.get().load(imageUrl).into(holder.imageTarget);

            // show buyButton2 only for active items
            if (item.getStatus() == 1) {
                holder.buyButton2.setVisibility(View.VISIBLE);

            } else {
                holder.buyButton2.setVisibility(View.GONE);
            }
            holder.buyButton3.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.buyButton2.setVisibility(View.GONE);
            if (item.getStatus() == 1)
                holder.buyButton3.setVisibility(View.VISIBLE);
            else
                holder.buyButton3.setVisibility(View.GONE);
        }

        // For one configured host, voucher names may wrap to five lines in both layouts instead of
        // the layout's own limit.
        if (session.getHost().equals("shopfront.example")) {
            holder.voucher.setMaxLines(5);
            holder.voucher2.setMaxLines(5);
        }
        
        holder.providerName.setText(item.getProviderName());
        // The product name is looked up in the session by product id, not taken from the voucher.
        holder.productName.setText(session.getProduct(item.getProductId()).getName());

        holder.voucher.setText(item.getVoucherName());
        holder.price.setText(item.getPriceString());

        holder.provider2.setText(item.getProviderName());
        holder.voucher2.setText(item.getVoucherName());
        holder.price2.setText(item.getPriceString());

        // Any non-zero shipping value shows the shipping marker in both layouts.
        if (item.getShipping() != 0) {
            holder.shipping.setVisibility(View.VISIBLE);
            holder.shipping2.setVisibility(View.VISIBLE);
        } else {
            holder.shipping.setVisibility(View.GONE);
            holder.shipping2.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= 26)
            holder.card.setTooltipText(item.getVoucherName());

        // Listeners are changed only while an action listener is set, so setActionListener should
        // be called before rows bind. Inactive rows have their handlers cleared, so a recycled
        // card does not keep a buy action.
        if (actionListener != null) {
            if (item.getStatus() == 1) {
                // The card tap calls onBuy. Each of the three buttons calls onDetails. All of them
                // read the position when the tap happens.
                holder.card.setOnClickListener(v -> onBuyClick(holder.getAdapterPosition(), v));
                holder.buyButton.setOnClickListener(v -> onBuyButtonClick(holder, v));
                holder.buyButton2.setOnClickListener(v -> onBuyButton2Click(holder, v));
                holder.buyButton3.setOnClickListener(v -> onBuyButton3Click(holder, v));
            } else {
                holder.card.setOnClickListener(null);
                holder.buyButton.setOnClickListener(null);
                holder.buyButton2.setOnClickListener(null);
                holder.buyButton3.setOnClickListener(null);
            }
        }
    }

    private void onItemToggled(ExpandableViewHolder holder, View view) {
        // The row expanded before is collapsed first, giving accordion behaviour. For example, if
        // row 2 is open and row 5 is tapped, row 2 closes, selectedPosition becomes 5 and row 5
        // opens. Tapping 5 again only closes it.
        if (selectedPosition >= 0 && selectedPosition != holder.getAdapterPosition() && holder.getAdapterPosition() <= getItemCount() - 1) {
            try {
                Voucher prevItem = getItem(selectedPosition);
                prevItem.setExpanded(false);
                visibleProducts.set(selectedPosition, prevItem);
                notifyItemChanged(selectedPosition);

            } catch (IndexOutOfBoundsException e) {e.printStackTrace();}
        }

        Voucher item = getItem(holder.getAdapterPosition());
        selectedPosition = holder.getAdapterPosition();
        item.setExpanded(!item.isExpanded());
        visibleProducts.set(holder.getAdapterPosition(), item);
        notifyItemChanged(holder.getAdapterPosition());
    }

    private static void onExpandIconClick(ExpandableViewHolder holder, View view) {
        holder.root.performClick();
    }

    private void applyGridWidth(ProductViewHolder holder) {
        // The height is set to the measured width, which makes the image area square. For example,
        // a width of 180 px gives MATCH_PARENT by 180 px.
        gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                holder.imageLayout.getWidth()
        );
        holder.imageLayout.setLayoutParams(gridParams);
    }

    private void onBuyClick(int i, View view) {
        actionListener.onBuy(i);
    }

    private void onBuyButtonClick(ProductViewHolder holder, View view) {
        actionListener.onDetails(holder.getAdapterPosition());
    }

    private void onBuyButton2Click(ProductViewHolder holder, View view) {
        actionListener.onDetails(holder.getAdapterPosition());
    }

    private void onBuyButton3Click(ProductViewHolder holder, View view) {
        actionListener.onDetails(holder.getAdapterPosition());
    }

    private void onDetailsClick(ExpandableViewHolder holder, View view) {
        actionListener.onDetails(holder.getAdapterPosition());
    }

    // set favorite state
    private void updateFavoriteState(int id, boolean isFavorite) {
        // Every entry with the matching voucher id is updated, not just the first one, in case the
        // full list still holds duplicates from before filtering.
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getVoucherId() == id) {
                Voucher item = products.get(i);
                item.setFavorite(isFavorite);
                products.set(i, item);
            }
        }
    }

    public void addItem(Voucher item) {
        products.add(item);
        visibleProducts.add(item);

        // The new item is the last visible row, so the insertion is announced at size minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clear() {
        if (!products.isEmpty()) {
            products.clear();
            visibleProducts.clear();

            // A full refresh is sent only when there was something to remove, but the selection is
            // reset either way.
            notifyDataSetChanged();
        }
        selectedPosition = -1;
    }

    public Voucher getItem(int i) {
        return visibleProducts.get(i);
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Voucher> filtered = new ArrayList<>();
                String keyword = constraint.toString();

                ArrayList<Voucher> uniqueProducts = new ArrayList<>();
                List<String> seenVoucherIds = new ArrayList<>();

                // Duplicates are removed by voucher id, keeping the first occurrence. For example,
                // ids 4, 7, 4, 9 become 4, 7, 9. The result replaces products for good, not only
                // for this filter.
                for (int i = 0; i < products.size(); i++) {
                    if (!seenVoucherIds.contains(String.valueOf(products.get(i).getVoucherId()))) {
                        seenVoucherIds.add(String.valueOf(products.get(i).getVoucherId()));
                        uniqueProducts.add(products.get(i));
                    }
                }

                products = uniqueProducts;
                // An empty keyword shows a copy of the whole list with duplicates removed.
                // Otherwise voucher names are matched case-insensitively as substrings.
                if (keyword.isEmpty()) filtered = new ArrayList<>(products);
                else {
                    for (Voucher voucher: products)
                        if (voucher.getVoucherName().toLowerCase().contains(keyword.toLowerCase()))
                            filtered.add(voucher);
                }

                FilterResults results = new FilterResults();
                results.values = filtered;

                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The filter result becomes the visible list, and every row is redrawn.
                visibleProducts = (ArrayList<Voucher>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public void removeItem(int position) {
        // The removed object is found in the full list by indexOf. If it is not there, indexOf
        // gives -1 and remove throws, so the exception is caught and only the visible row goes.
        Voucher item = visibleProducts.remove(position);
        try {products.remove(products.indexOf(item));}
        catch (IndexOutOfBoundsException e) {e.printStackTrace();}

        notifyItemRemoved(position);
        // Rows after the removed one are rebound so that the positions captured by their click
        // handlers stay current.
        notifyItemRangeChanged(position, visibleProducts.size());
    }

    public void insertItem(int position, Voucher item) {
        visibleProducts.add(position, item);
        // in the full list it goes before the product that follows it on screen
        int next = position + 1 < visibleProducts.size() ? products.indexOf(visibleProducts.get(position + 1)) : products.size();
        // If the next visible item is missing from the full list, next is -1 and add throws. The
        // exception is caught, and the item stays only in the visible list.
        try {products.add(next, item);}
        catch (IndexOutOfBoundsException e) {e.printStackTrace();}

        notifyItemInserted(position);
    }

    public void setFavoriteListener(FavoriteClickListener listener) {
        favoriteListener = listener;
    }

    public void setActionListener(ProductActionListener listener) {
        actionListener = listener;
    }

    public void setShowPrice(boolean flag) {
        showPrice = flag;
    }

    public void setGridMode(boolean b) {
        // The layout is read again from prefs on each call, and all rows are rebound. The measured
        // grid sizing from before is kept.
        layoutMode = b ? session.getProductLayout() : "list";
        gridMode = b;
        notifyDataSetChanged();
    }
}
