/*
 * Shows coupons as cards with a title, description, optional code and an action button that
 * appears only for active coupons. Callers build Coupon objects with the chained setters, append
 * them through addCoupon, and read them back by position with getCoupon, for example when the
 * button listener reports a position. The listener is read while rows are bound, so it should be
 * set before items are bound for their buttons to respond.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.mocipay.v2.R;

import java.util.ArrayList;

import yyydjk.com.library.CouponView;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.CouponViewHolder> {
	
	ArrayList<Coupon> coupons;
	OnCouponButtonClickListener listener;
	
	public CouponListAdapter() {
		this.coupons = new ArrayList<>();
	}
	
	/**
	 * Reports the holder's position at click time, not the position it was bound at, so it stays
	 * correct after later insertions.
	 */
	private void onButtonClick(CouponViewHolder holder, View view) {
		this.listener.onButtonClick(holder.getAdapterPosition());
	}
	
	public void addCoupon(Coupon item) {
		this.coupons.add(item);
		// Runs after the add, so this is the new last index: with two coupons already held, the
		// add makes three and position 2 is announced.
		notifyItemInserted(coupons.size() - 1);
	}
	
	public Coupon getCoupon(int position) {
		return this.coupons.get(position);
	}
	
	@Override
	public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
		Coupon item = this.coupons.get(position);
		CouponView cardView = (CouponView) holder.itemView;
		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) cardView.getLayoutParams();
		// Only the first card gets a top margin equal to its bottom margin, so the list opens with
		// the same gap that separates cards; a bottom margin of 16 gives the first card 16 above
		// and each later card 0 above, leaving 16 between neighbours. The else branch resets the
		// margin because a holder used at position 0 can be rebound at another position.
		if (position == 0) {
			layoutParams.topMargin = layoutParams.bottomMargin;
		} else {
			layoutParams.topMargin = 0;
		}
		// Active coupons get the accent background, white text, a black code and a visible button;
		// inactive ones turn gray and hide the button.
		if (item.isActive()) {
			cardView.setBackgroundResource(R.color.colorAccent);
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.nameView.setTextColor(Color.WHITE);
			holder.descriptionView.setTextColor(Color.WHITE);
			holder.codeView.setTextColor(Color.BLACK);
		} else {
			cardView.setBackgroundResource(R.color.gray);
			holder.actionButton.setVisibility(View.GONE);
			holder.nameView.setTextColor(Color.GRAY);
			holder.descriptionView.setTextColor(Color.GRAY);
			holder.codeView.setTextColor(Color.GRAY);
		}
		// The code must be non-null, since isEmpty is called on it; an empty code hides the code
		// view.
		holder.codeView.setVisibility(item.getCode().isEmpty() ? View.GONE : View.VISIBLE);
		holder.nameView.setText(item.getTitle());
		holder.descriptionView.setText(item.getDescription());
		holder.codeView.setText(item.getCode());
		
		if (this.listener != null) {
			holder.actionButton.setOnClickListener((v) -> onButtonClick(holder, v));
		}
	}
	
	@NonNull
	@Override
	public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.order_coupon_list_item, parent, false);
		return new CouponViewHolder(view);
	}
	
	public void setOnCouponButtonClickListener(OnCouponButtonClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		return this.coupons.size();
	}
	
	public interface OnCouponButtonClickListener {
		void onButtonClick(int position);
	}
	
	/**
	 * Setters return the same object so calls can be chained; note and refId are stored but not
	 * shown by this adapter.
	 */
	public static class Coupon {
		private String code;
		private String title;
		private String description;
		private String note;
		private String refId;
		private boolean active;
		
		public Coupon() {
		}
		
		public String getCode() {
			return code;
		}
		
		public Coupon setCode(String code) {
			this.code = code;
			return this;
		}
		
		public String getDescription() {
			return description;
		}
		
		public Coupon setDescription(String description) {
			this.description = description;
			return this;
		}
		
		public String getTitle() {
			return title;
		}
		
		public Coupon setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public String getNote() {
			return note;
		}
		
		public Coupon setNote(String note) {
			this.note = note;
			return this;
		}
		
		public String getRefId() {
			return refId;
		}
		
		public Coupon setRefId(String refId) {
			this.refId = refId;
			return this;
		}
		
		public boolean isActive() {
			return active;
		}
		
		public Coupon setActive(boolean active) {
			this.active = active;
			return this;
		}
	}
	
	static class CouponViewHolder extends RecyclerView.ViewHolder {
		
		private final TextView nameView;
		private final TextView codeView;
		private final TextView descriptionView;
		private final MaterialButton actionButton;
		
		CouponViewHolder(@NonNull View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.name);
			codeView = itemView.findViewById(R.id.code);
			descriptionView = itemView.findViewById(R.id.description);
			actionButton = itemView.findViewById(R.id.button);
		}
	}
}
