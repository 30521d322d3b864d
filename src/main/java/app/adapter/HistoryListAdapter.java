/*
 * Lists history rows showing amount, account, bank, date and a status badge, appended one at a
 * time through addItem or removed all at once by clearItems. Taps on a row body go to an optional
 * listener with the tapped view and the row position, which the caller can turn back into data
 * with getItem.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.ArrayList;

import app.model.HistoryItem;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> {
	
	private final ArrayList<HistoryItem> historyItems;
	private OnHistoryClickListener listener;
	
	public HistoryListAdapter() {
		this.historyItems = new ArrayList<>();
	}
	
	/**
	 * The listener is checked at click time, so it can be set or cleared after rows are bound; the
	 * position is also read at click time rather than captured during binding.
	 */
	private void onItemClick(HistoryViewHolder holder, View v) {
		if (this.listener != null) {
			this.listener.onItemClick(v, holder.getAdapterPosition());
		}
	}
	
	public void addItem(HistoryItem item) {
		this.historyItems.add(item);
		// Called after the add, so getItemCount() - 1 is the new item's index: four items held
		// after the add announce position 3.
		notifyItemInserted(getItemCount() - 1);
	}
	
	@SuppressLint("NotifyDataSetChanged")
	public void clearItems() {
		this.historyItems.clear();
		// Every row is removed at once, so a full refresh is sent instead of per-item removals.
		notifyDataSetChanged();
	}
	
	public HistoryItem getItem(int position) {
		return this.historyItems.get(position);
	}
	
	
	@Override
	public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
		HistoryItem item = this.historyItems.get(position);
		holder.amountView.setText(item.getAmount());
		holder.accountView.setText(item.getAccountNumber() + " - " + item.getAccountName());
		holder.bankView.setText(item.getBank());
		holder.dateView.setText(item.getDate());
		holder.statusView.setText(item.getStatus());
		// The status must be non-null, since a switch on a null string throws. Only the three
		// listed values set a badge background; any other value leaves the background as it
		// already is.
		switch (item.getStatus()) {
			case "SUKSES":
				holder.statusView.setBackgroundResource(R.drawable.bg_status_success);
				break;
			case "PROSES":
				holder.statusView.setBackgroundResource(R.drawable.bg_status_info);
				break;
			case "GAGAL":
				holder.statusView.setBackgroundResource(R.drawable.bg_status_danger);
				break;
		}
		
		holder.bodyView.setOnClickListener((v) -> onItemClick(holder, v));
	}
	
	@NonNull
	@Override
	public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.sm_history_list, parent, false);
		return new HistoryViewHolder(view);
	}
	
	public void setOnItemClickListener(OnHistoryClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		return this.historyItems.size();
	}
	
	public interface OnHistoryClickListener {
		void onItemClick(View v, int position);
	}
	
	static class HistoryViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout bodyView;
		TextView amountView;
		TextView accountView;
		TextView bankView;
		TextView dateView;
		TextView statusView;
		
		HistoryViewHolder(@NonNull View itemView) {
			super(itemView);
			bodyView = itemView.findViewById(R.id.body);
			amountView = itemView.findViewById(R.id.amount);
			accountView = itemView.findViewById(R.id.account);
			bankView = itemView.findViewById(R.id.bank);
			dateView = itemView.findViewById(R.id.date);
			statusView = itemView.findViewById(R.id.status);
		}
	}
}
