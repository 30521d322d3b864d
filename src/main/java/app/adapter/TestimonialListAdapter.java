/*
 * Displays testimonials, each with a user label, phone number, message and date, appended one at a
 * time through addTestimonial. Unregistered authors appear as guests with a black-tinted left
 * panel and a help icon, while registered authors show their own name with no tint and no icon.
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

import app.model.Testimonial;

public class TestimonialListAdapter extends RecyclerView.Adapter<TestimonialListAdapter.TestimonialViewHolder> {
	
	private final ArrayList<Testimonial> testimonials;
	
	public TestimonialListAdapter() {
		this.testimonials = new ArrayList<>();
	}
	
	public void addTestimonial(Testimonial testimonial) {
		this.testimonials.add(testimonial);
		// Runs after the add, so the index passed is that of the new last item, for example 0 for
		// the first testimonial.
		notifyItemInserted(getItemCount() - 1);
	}
	
	@Override
	public void onBindViewHolder(@NonNull TestimonialViewHolder holder, int position) {
		Testimonial item = this.testimonials.get(position);
		// Both branches set the tint, icon and name, so a recycled holder never keeps the guest
		// styling or the name of a row it showed before.
		if (!item.isRegistered()) {
			holder.leftPanel.setBackgroundTintList(ColorStateList.valueOf(
					holder.leftPanel.getContext().getResources().getColor(R.color.black)));
			holder.iconView.setImageDrawable(ContextCompat.getDrawable(
					holder.iconView.getContext(), R.drawable.ic_help_outline_black_24dp));
			holder.userView.setText(holder.userView.getContext().getString(R.string.guest));
		} else {
			holder.leftPanel.setBackgroundTintList(null);
			holder.iconView.setImageDrawable(null);
			holder.userView.setText(item.getUserName());
		}
		holder.phoneView.setText(item.getPhoneNumber());
		holder.messageView.setText(item.getMessage());
		holder.dateView.setText(item.getDate());
	}
	
	@NonNull
	@Override
	public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.testimonial_list, parent, false);
		return new TestimonialViewHolder(view);
	}
	
	@Override
	public int getItemCount() {
		return this.testimonials.size();
	}
	
	/**
	 * Looks up the row's child views once when the row is inflated, so binding can reuse them
	 * without repeated findViewById calls.
	 */
	static class TestimonialViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout leftPanel;
		ImageView iconView;
		TextView userView;
		TextView messageView;
		TextView phoneView;
		TextView dateView;
		
		TestimonialViewHolder(@NonNull View itemView) {
			super(itemView);
			leftPanel = itemView.findViewById(R.id.left);
			iconView = itemView.findViewById(R.id.icon);
			userView = itemView.findViewById(R.id.user);
			messageView = itemView.findViewById(R.id.message);
			phoneView = itemView.findViewById(R.id.phoneNumber);
			dateView = itemView.findViewById(R.id.date);
		}
	}
}
