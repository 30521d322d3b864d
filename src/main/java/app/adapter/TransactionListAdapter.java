/*
 * Displays product transactions as rows with a user label, a contact number and a date, appended
 * one at a time through addTransaction. Unregistered users get a black-tinted left panel, a help
 * icon and the guest label, while registered users show their name. Rows have no click handling.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.ArrayList;

import app.model.Transaction;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {
	
	private final ArrayList<Transaction> transactions;
	
	public TransactionListAdapter() {
		this.transactions = new ArrayList<>();
	}
	
	public void addTransaction(Transaction transaction) {
		this.transactions.add(transaction);
		// Runs after the add: with five transactions held before it, the list holds six and
		// position 5 is announced.
		notifyItemInserted(getItemCount() - 1);
	}
	
	@Override
	public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
		Transaction item = this.transactions.get(position);
		// Both branches write tint, icon and name, so a reused holder drops the previous row's
		// look.
		if (!item.isRegistered()) {
			holder.leftPanel.setBackgroundTintList(ColorStateList.valueOf(
					holder.leftPanel.getContext().getResources().getColor(R.color.black)));
			holder.iconView.setImageDrawable(ContextCompat.getDrawable(
					holder.iconView.getContext(), R.drawable.ic_help_outline_black_24dp));
			holder.userNameView.setText(holder.userNameView.getContext().getString(R.string.guest));
		} else {
			holder.leftPanel.setBackgroundTintList(null);
			holder.iconView.setImageDrawable(null);
			holder.userNameView.setText(item.getUserName());
		}
		// The phone number is shown when present, and an empty one falls back to the customer
		// number; the phone number must be non-null, since isEmpty is called on it.
		if (item.getPhoneNumber().isEmpty()) {
			holder.phoneView.setText(item.getCustomerNumber());
		} else {
			holder.phoneView.setText(item.getPhoneNumber());
		}
		holder.dateView.setText(item.getDate());
	}
	
	@NonNull
	@Override
	public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.product_transactions_list, parent, false);
		return new TransactionViewHolder(view);
	}
	
	@Override
	public int getItemCount() {
		return this.transactions.size();
	}
	
	/**
	 * Looks up the child views once per inflated row so binding can set them directly.
	 */
	static class TransactionViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout leftPanel;
		ImageView iconView;
		TextView userNameView;
		TextView phoneView;
		TextView dateView;
		
		TransactionViewHolder(@NonNull View itemView) {
			super(itemView);
			leftPanel = itemView.findViewById(R.id.left);
			iconView = itemView.findViewById(R.id.icon);
			userNameView = itemView.findViewById(R.id.user);
			phoneView = itemView.findViewById(R.id.phoneNumber);
			dateView = itemView.findViewById(R.id.date);
		}
	}
}
