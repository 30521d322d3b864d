/*
 * RecyclerView adapter for a list of balance entries that only grows. addItem stores a BalanceItem
 * and announces its row, onCreateViewHolder inflates a balance_list row whose holder finds five
 * TextViews, and onBindViewHolder copies the item's text into them.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.ArrayList;

import app.model.BalanceItem;

public class BalanceAdapter extends RecyclerView.Adapter<BalanceAdapter.BalanceViewHolder> {

    private final ArrayList<BalanceItem> items = new ArrayList<>();

    public void addItem(BalanceItem item) {
        this.items.add(item);
        // The new item sits at the last index, so only that row is inserted and the existing rows
        // are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public BalanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.balance_list, parent, false);
        return new BalanceViewHolder(root);
    }

    @Override
    public void onBindViewHolder(BalanceViewHolder h, int pos) {
        BalanceItem item = items.get(pos);
        h.description.setText(item.getDescription());
        h.date.setText(item.getDate());
        h.debit.setText(item.getDebit());
        h.credit.setText(item.getCredit());
        h.balance.setText(item.getEndingBalance());
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The views are looked up once per inflated row, so rebinding a recycled row only sets text.
     */
    static class BalanceViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        TextView date;
        TextView debit;
        TextView credit;
        TextView balance;

        public BalanceViewHolder(View v) {
            super(v);
            description = v.findViewById(R.id.description);
            date = v.findViewById(R.id.date);
            debit = v.findViewById(R.id.debit);
            credit = v.findViewById(R.id.credit);
            balance = v.findViewById(R.id.balance);
        }
    }
}
