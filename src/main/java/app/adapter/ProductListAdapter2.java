package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.mocipay.v2.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AppDbHelper;
import app.core.ToastHelper;
import app.model.Voucher;

public class ProductListAdapter2 extends RecyclerView.Adapter<ProductListAdapter2.ProductViewHolder> implements Filterable {
	
	ColorStateList defaultCardColor;
	SQLiteDatabase database;
    private final Activity activity;
	private ArrayList<Voucher> allProducts = new ArrayList<>();
	private ArrayList<Voucher> displayedProducts = new ArrayList<>();
	private OnProductClickListener clickListener;
	
	public ProductListAdapter2(Activity activity) {
		this.activity = activity;
	}
	
	private void onProductClick(ProductViewHolder holder, Voucher product, View v) {
		this.clickListener.onProductClick(this, holder.getAdapterPosition(), product);
	}
	
	private boolean toggleFavorite(ProductViewHolder holder, Voucher product, View v) {
        if (this.database == null || !this.database.isOpen()) {
            this.database = new AppDbHelper(this.activity).getReadableDatabase();
        }
        if (holder.favoriteIcon.getVisibility() == View.VISIBLE) {
            product.setFavorite(false);
            String where = "voucher_id=" + product.getVoucherId();
            this.database.delete("favorites", where, null);

            ToastHelper.makeToast(this.activity,
                    this.activity.getResources().getString(R.string.deleted_from_favorites),
                    Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
            holder.favoriteIcon.setVisibility(View.GONE);
        } else {
            product.setFavorite(true);
            ContentValues values = new ContentValues();
            values.put("product_id", product.getProductId());
            values.put("provider_id", product.getProviderId());
            values.put("voucher_id", product.getVoucherId());
            this.database.insert("favorites", null, values);

            holder.favoriteIcon.setVisibility(View.VISIBLE);
            ToastHelper.makeToast(this.activity,
                    this.activity.getResources().getString(R.string.added_to_favorites),
                    Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        }
		return true;
	}
	
	public void addProduct(Voucher product) {
		this.allProducts.add(product);
		this.displayedProducts.add(product);
		notifyItemInserted(getItemCount() - 1);
	}
	
	@SuppressLint("NotifyDataSetChanged")
	public void clearProducts() {
		this.allProducts.clear();
		this.displayedProducts.clear();
		notifyDataSetChanged();
	}
	
	public Voucher getProduct(int position) {
		return displayedProducts.get(position);
	}
	
	@Override
	public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
		final Voucher item = this.displayedProducts.get(position);
		
		holder.name.setText(item.getName());
		holder.price.setText(item.getPriceString());
		
		MaterialCardView cardView = (MaterialCardView) holder.itemView;
		
		if (defaultCardColor == null) {
			defaultCardColor = cardView.getCardBackgroundColor();
		}
		
		if (item.getStatus() == 1) {
			holder.status.setVisibility(View.GONE);
			cardView.setCardBackgroundColor(defaultCardColor);
			
			cardView.setStrokeColor(this.activity.getResources().getColor(R.color.gray));
		} else {
			holder.status.setVisibility(View.VISIBLE);
			cardView.setCardBackgroundColor(this.activity.getResources().getColor(R.color.productUnavailable));
			
			cardView.setStrokeColor(this.activity.getResources().getColor(android.R.color.holo_red_dark));
		}
		
		if (item.isFavorite()) {
			holder.favoriteIcon.setVisibility(View.VISIBLE);
		} else {
			holder.favoriteIcon.setVisibility(View.GONE);
		}
		
		if (this.clickListener != null) {
			holder.itemView.setOnClickListener((v) -> onProductClick(holder, item, v));
		}
		
		holder.itemView.setOnLongClickListener((v) -> toggleFavorite(holder, item, v));
	}
	
	@NonNull
	@Override
	public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.product_list_v2, parent, false);
		return new ProductViewHolder(view);
	}
	
	public void setOnProductClickListener(OnProductClickListener listener) {
		this.clickListener = listener;
	}
	
	public void updateProduct(int position, Voucher product) {
		this.displayedProducts.set(position, product);
		for (int i = 0; i < this.allProducts.size(); i++) {
			if (this.allProducts.get(i).getVoucherId() == product.getVoucherId()) {
				this.allProducts.set(i, product);
			}
		}
		notifyItemChanged(position);
	}
	
	@Override
	public int getItemCount() {
		return this.displayedProducts.size();
	}
	
	/**
	 * Returns a filter that can be used to constrain data with a filtering
	 * pattern.
	 * <p>
	 * This method is usually implemented by {@link Adapter}
	 * classes.
	 *
	 * @return a filter used to constrain data
	 */
	@Override
	public Filter getFilter() {
		return new Filter() {
			
			/**
			 * <p>Invoked in a worker thread to filter the data according to the
			 * constraint. Subclasses must implement this method to perform the
			 * filtering operation. Results computed by the filtering operation
			 * must be returned as a {@link FilterResults} that
			 * will then be published in the UI thread through
			 * {@link #publishResults(CharSequence,
			 * FilterResults)}.</p>
			 *
			 * @param constraint the constraint used to filter the data
			 * @return the results of the filtering operation
			 * @see #filter(CharSequence, FilterListener)
			 * @see FilterResults
			 * @see #publishResults(CharSequence, FilterResults)
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<Voucher> results = new ArrayList<>();
				String keyword = constraint.toString();
				ArrayList<Voucher> uniqueProducts = new ArrayList<>();
				List<String> seenVoucherIds = new ArrayList<>();
				for (int i = 0; i < allProducts.size(); i++) {
					if (!seenVoucherIds.contains(String.valueOf(allProducts.get(i).getVoucherId()))) {
						seenVoucherIds.add(String.valueOf(allProducts.get(i).getVoucherId()));
						uniqueProducts.add(allProducts.get(i));
					}
				}
				allProducts = uniqueProducts;
				if (keyword.isEmpty()) {
					results = new ArrayList<>(allProducts);
				} else {
					for (Voucher product : allProducts) {
						if (product.getName().toLowerCase().contains(keyword.toLowerCase())) {
							results.add(product);
						}
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = results;
				return filterResults;
			}
			
			/**
			 * <p>Invoked in the UI thread to publish the filtering results in the
			 * user interface. Subclasses must implement this method to display the
			 * results computed in {@link #performFiltering}.</p>
			 *
			 * @param constraint the constraint used to filter the data
			 * @param results    the results of the filtering operation
			 * @see #filter(CharSequence, FilterListener)
			 * @see FilterResults
			 * @see #performFiltering(CharSequence)
			 */
			@SuppressLint("NotifyDataSetChanged")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				displayedProducts = (ArrayList<Voucher>) results.values;
				notifyDataSetChanged();
			}
		};
	}
	
	public interface OnProductClickListener {
		void onProductClick(ProductListAdapter2 adapter, int position, Voucher product);
	}
	
	public static class ProductViewHolder extends RecyclerView.ViewHolder {
		
		TextView name;
		TextView price;
		TextView status;
		ImageView favoriteIcon;
		
		public ProductViewHolder(@NonNull View itemView) {
			super(itemView);
			
			name = itemView.findViewById(R.id.name);
			price = itemView.findViewById(R.id.price);
			status = itemView.findViewById(R.id.status);
			favoriteIcon = itemView.findViewById(R.id.favorite);
		}
	}
}
