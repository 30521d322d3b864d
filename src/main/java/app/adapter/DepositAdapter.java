/*
 * Shows deposit records as cards in a RecyclerView and opens a details screen for the tapped
 * deposit. Items are only ever appended through addItem, which notifies the new last position.
 * onBindViewHolder fills in the amount, payment method and date, and a status label whose
 * background comes from the deposit's status predicates. When the status text is longer than two
 * characters, the label is switched to a wrapping, padded layout. Tapping a card starts
 * DepositDetailsActivity with the deposit's id.
 */
package app.adapter;

import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.mocipay.v2.R;
import com.w38s.DepositDetailsActivity;

import java.util.ArrayList;

import app.model.DepositInfo;

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {

    private final ArrayList<DepositInfo> items = new ArrayList<>();

    /**
     * Starts the details screen from the card's context and passes only the deposit id, under the
     * "id" extra key, which the receiving activity has to read.
     */
    private static void openDetails(DepositViewHolder h, DepositInfo inf, View v) {
        Intent intent = new Intent(h.card.getContext(), DepositDetailsActivity.class);
        intent.putExtra("id", inf.getId());
        h.card.getContext().startActivity(intent);
    }

    public void addItem(DepositInfo info) {
        this.items.add(info);
        // After the add, the new item sits at size minus one, so a list of 3 grows to 4 and
        // position 3 is reported as inserted.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public DepositViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.deposit_list, parent, false);
        return new DepositViewHolder(root);
    }

    @Override
    public void onBindViewHolder(DepositViewHolder h, int pos) {
        DepositInfo inf = items.get(pos);
        h.amount.setText(inf.getAmountStr());
        h.payment.setText(inf.getPayment());
        String status = inf.getStatus();
        // The checks run in this order and the first true predicate wins, so a deposit reporting
        // both waiting and success gets the warning background; one matching none gets the
        // default.
        if (inf.isWaiting()) {
            h.statusView.setBackground(ContextCompat.getDrawable(h.statusView.getContext(), R.drawable.bg_status_warning));
        } else if (inf.isInProcess()) {
            h.statusView.setBackground(ContextCompat.getDrawable(h.statusView.getContext(), R.drawable.bg_status_info));
        } else if (inf.isSuccess()) {
            h.statusView.setBackground(ContextCompat.getDrawable(h.statusView.getContext(), R.drawable.bg_status_success));
        } else if (inf.isCanceled() || inf.isFailed()) {
            h.statusView.setBackground(ContextCompat.getDrawable(h.statusView.getContext(), R.drawable.bg_status_danger));
        } else {
            h.statusView.setBackground(ContextCompat.getDrawable(h.statusView.getContext(), R.drawable.bg_status_default));
        }

        // Longer status texts get a wrapping, padded label
        if (status.length() > 2) {
            // Cuts the displayed status text to at most 20 characters.
            h.statusView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            // The cast requires the status view's parent in deposit_list to be a RelativeLayout;
            // any other parent throws ClassCastException here.
            RelativeLayout.LayoutParams statusLayout = (RelativeLayout.LayoutParams) h.statusView.getLayoutParams();
            statusLayout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            statusLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // The collapse_height dimension is used as horizontal padding only; top and bottom are
            // set to zero.
            int padding = h.statusView.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
            h.statusView.setPadding(padding, 0, padding, 0);
        }
        h.statusView.setText(status);
        h.dateView.setText(inf.getDate());

        // The listener is re-set on every bind and captures the deposit bound now, so a recycled
        // card always opens the item it currently shows.
        h.card.setOnClickListener(v -> openDetails(h, inf, v));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class DepositViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        TextView amount;
        TextView payment;
        TextView statusView;
        TextView dateView;

        public DepositViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.materialCardView);
            amount = v.findViewById(R.id.amount);
            payment = v.findViewById(R.id.payment);
            statusView = v.findViewById(R.id.status);
            dateView = v.findViewById(R.id.date);
        }
    }
}
