package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.model.ContactItem;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> implements Filterable {
	
	private final OnContactClickListener listener;
	private final ArrayList<ContactItem> contacts;
	private ArrayList<ContactItem> filteredContacts;
	
	public ContactListAdapter(ArrayList<ContactItem> contacts, OnContactClickListener listener) {
		this.contacts = contacts;
		this.filteredContacts = contacts;
		this.listener = listener;
	}
	
	private void onContactClick(ContactViewHolder holder, ContactItem item, View v) {
		this.listener.onItemClick(holder.getAdapterPosition(), item);
	}
	
	@Override
	public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
		ContactItem item = this.filteredContacts.get(position);
		if (item.getPhotoUrl() == null || item.getPhotoUrl().isEmpty()) {
			if (item.getIconResId() != 0) {
				holder.secondaryIcon.setImageResource(item.getIconResId());
				holder.secondaryIcon.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.GONE);
			} else {
				holder.icon.setImageResource(R.drawable.user_circle);
				holder.icon.setVisibility(View.VISIBLE);
				holder.secondaryIcon.setVisibility(View.GONE);
			}
		} else {
			Picasso.get().load(item.getPhotoUrl()).into(holder.icon);
			holder.icon.setVisibility(View.VISIBLE);
			holder.secondaryIcon.setVisibility(View.GONE);
		}
		holder.name.setText(item.getName());
		if (item.getPhoneNumber().isEmpty()) {
			holder.phoneNumber.setVisibility(View.GONE);
		} else {
			holder.phoneNumber.setText(item.getPhoneNumber());
			holder.phoneNumber.setVisibility(View.VISIBLE);
		}
		
		holder.itemView.setOnClickListener((v) -> onContactClick(holder, item, v));
	}
	
	@NonNull
	@Override
	public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.contact_list, parent, false);
		return new ContactViewHolder(view);
	}
	
	@Override
	public int getItemCount() {
		return this.filteredContacts.size();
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
				ArrayList<ContactItem> results = new ArrayList<>();
				String keyword = constraint.toString();
				if (keyword.isEmpty()) {
					results = contacts;
				} else {
					for (ContactItem contact : contacts) {
						if (contact.getName().toLowerCase().contains(keyword.toLowerCase()) || contact.getPhoneNumber().contains(keyword)) {
							results.add(contact);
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
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				filteredContacts = (ArrayList<ContactItem>) results.values;
				notifyDataSetChanged();
			}
		};
	}
	
	public interface OnContactClickListener {
		void onItemClick(int position, ContactItem item);
	}
	
	static class ContactViewHolder extends RecyclerView.ViewHolder {
		
		CircleImageView icon;
		ImageView secondaryIcon;
		TextView name;
		TextView phoneNumber;
		
		ContactViewHolder(@NonNull View itemView) {
			super(itemView);
			
			icon = itemView.findViewById(R.id.icon);
			secondaryIcon = itemView.findViewById(R.id.icon2);
			
			name = itemView.findViewById(R.id.name);
			phoneNumber = itemView.findViewById(R.id.phoneNumber);
		}
	}
}
