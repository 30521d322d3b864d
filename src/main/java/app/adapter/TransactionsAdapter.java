/*
 * Lists Transaction2 records with an optional thumbnail, provider, voucher, phone number, price,
 * date and a coloured status badge. Tapping a row opens TransactionDetailsActivity with the
 * transaction's id. A status of exactly two characters is treated as a code and mapped straight to
 * a badge background. Any other status gets a wrapping, padded label, coloured through the
 * transaction's status predicates. Thumbnails are loaded only when showImages was set at
 * construction.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;

import app.core.RoundedCornersTransform;
import app.model.Transaction2;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder> {

    /**
     * Final, so every row takes the same image branch and a recycled holder never needs its image
     * made visible again.
     */
    private final boolean showImages;

    private final ArrayList<Transaction2> items = new ArrayList<>();

    public TransactionsAdapter(boolean showImages) {
        this.showImages = showImages;
    }

    /**
     * Maps a two-letter code to a badge background; "DF" and any unknown code both give the
     * default one.
     */
    private Drawable statusDrawable(Context context, String stat) {
        int drawableRes;
        switch (stat) {
            case "OK":
                drawableRes = R.drawable.bg_status_success;break;
            case "IP":
                drawableRes = R.drawable.bg_status_info;break;
            case "WP":
                drawableRes = R.drawable.bg_status_warning;break;
            case "CL":
                drawableRes = R.drawable.bg_status_danger;break;
            case "DF":
                drawableRes = R.drawable.bg_status_default;break;
            default:
                drawableRes = R.drawable.bg_status_default;
        }
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * Uses the clicked view's context and passes only the id, under the "id" extra key.
     */
    private static void openDetails(Transaction2 trx, View v) {
        Intent intent = new Intent(v.getContext(), TransactionDetailsActivity.class);
        intent.putExtra("id", trx.getId());
        v.getContext().startActivity(intent);
    }

    public void addItem(Transaction2 item) {
        this.items.add(item);
        this.notifyItemInserted(this.items.size() - 1);
    }

    @Override
    public TransactionsAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transactions_list_item, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int pos) {
        Transaction2 trx = items.get(pos);

        if (showImages) {
            // Shows image_default while loading and image_broken if loading fails, then applies
            // RoundedCornersTransform(15, 0) before display.
            RequestCreator builder = Picasso.get().load(trx.getImage());
            builder.placeholder(R.drawable.image_default);
            builder.error(R.drawable.image_broken);
            builder.transform(new RoundedCornersTransform(15, 0));
            builder.into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        holder.provider.setText(trx.getProvider());
        holder.voucher.setText(trx.getVoucher());
        holder.phoneNumber.setText(trx.getPhoneNumber());
        holder.price.setText(trx.getPrice());
        holder.date.setText(trx.getDate());
        String status = trx.getStatus();

        Context context = holder.status.getContext();
        // All five backgrounds are fetched on every bind so that both branches below can choose
        // from them.
        Drawable WP = this.statusDrawable(context, "WP");
        Drawable IP = this.statusDrawable(context, "IP");
        Drawable OK = this.statusDrawable(context, "OK");
        Drawable CL = this.statusDrawable(context, "CL");
        Drawable DF = this.statusDrawable(context, "DF");

        // Exactly two characters counts as a code, so "OK" gets the success badge and an unknown
        // code such as "XY" gets the default one.
        if (status.length() == 2) {
            switch (status) {
                case "CL":
                    holder.status.setBackground(CL); break;
                case "WP":
                    holder.status.setBackground(WP); break;
                case "OK":
                    holder.status.setBackground(OK); break;
                case "IP":
                    holder.status.setBackground(IP); break;
                default:
                    holder.status.setBackground(DF);
            }
        } else {
            // Longer status texts get a wrapping, padded label
            holder.status.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            // The cast requires the status view's parent in transactions_list_item to be a
            // RelativeLayout.
            RelativeLayout.LayoutParams statusLayout = (RelativeLayout.LayoutParams) holder.status.getLayoutParams();
            statusLayout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            statusLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // The collapse_height dimension is used as left and right padding only.
            int padding = holder.status.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
            holder.status.setPadding(padding, 0, padding, 0);
            // Predicates are checked with success first, then waiting, in-process, and canceled or
            // failed; the first match picks the badge.
            if (trx.isSuccess()) {
                holder.status.setBackground(OK);
            } else if (trx.isWaiting()) {
                holder.status.setBackground(WP);
            } else if (trx.isInProcess()) {
                holder.status.setBackground(IP);
            } else if (trx.isCanceled() || trx.isFailed()) {
                holder.status.setBackground(CL);
            } else {
                holder.status.setBackground(DF);
            }
        }
        // Both branches show the status text as given, so a code such as "OK" appears as-is.
        holder.status.setText(status);

        // The listener captures the transaction bound now, so a recycled row opens the record it
        // currently shows.
        holder.itemView.setOnClickListener(v -> openDetails(trx, v));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The fields are private, but the enclosing adapter can still read them because this class is
     * nested.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView provider;
        private final TextView voucher;
        private final TextView phoneNumber;
        private final TextView price;
        private final TextView date;
        private final TextView status;

        TransactionViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            provider = view.findViewById(R.id.provider);
            voucher = view.findViewById(R.id.voucher);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            price = view.findViewById(R.id.price);
            date = view.findViewById(R.id.date);
            status = view.findViewById(R.id.status);
        }
    }
}
