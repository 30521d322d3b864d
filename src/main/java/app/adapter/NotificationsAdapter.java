/*
 * Lists NotificationItem entries with an icon, title, date and a single-line message. Unread
 * entries are set in the bold font. Callers append items, clear them all, replace one at a
 * position with updateItem, and read entries back with getItem. Clicks are forwarded with the row
 * view and the bound position to an optional listener; with no listener set, a click does nothing.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.ArrayList;

import app.model.NotificationItem;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    public interface OnNotificationClickListener {
        void onItemClick(View view, int pos);
    }

    private final ArrayList<NotificationItem> items = new ArrayList<>();
    private OnNotificationClickListener listener;

    private void handleClick(int pos, View v) {
        // With no listener registered, the click is silently dropped.
        if (this.listener != null) this.listener.onItemClick(v, pos);
    }

    public void addItem(NotificationItem item) {
        this.items.add(item);
        this.notifyItemInserted(this.getItemCount() - 1);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearItems() {
        this.items.clear();
        // Every row disappears at once, so a full data-set change is reported; that is also why
        // the lint warning is suppressed.
        this.notifyDataSetChanged();
    }

    public NotificationItem getItem(int pos) {
        return this.items.get(pos);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int pos) {
        NotificationItem item = this.items.get(pos);
        Typeface typeface;
        Context ctx = holder.root.getContext();

        // The security check comes first, so a security notification shows the security icon
        // whether or not it has been read.
        if (item.isSecurity()) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_security_black_24dp));
        } else if (!item.isRead()) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notifications_black_24dp));
        } else {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notifications_none_black_24dp));
        }
        holder.title.setText(item.getTitle());
        holder.date.setText(item.getDate());
        // The alternation tries CRLF before lone CR or LF, so "a\r\nb" becomes "a b" rather than
        // "a  b", keeping the message on one line.
        holder.message.setText(item.getMessage().replaceAll("\\r\\n|\\r|\\n", " "));

        // Unread notifications are shown in bold
        if (!item.isRead()) {
            // The font asset paths come from the font_bold and font string resources, and the
            // typeface is loaded from assets on every bind.
            typeface = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.font_bold));
        } else {
            typeface = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.font));
        }
        holder.title.setTypeface(typeface);
        holder.message.setTypeface(typeface);
        holder.date.setTypeface(typeface);

        // The position is captured at bind time. addItem only appends and clearItems rebinds every
        // row, so with these calls the captured positions of existing rows stay correct.
        holder.root.setOnClickListener(v -> handleClick(pos, v));
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list, parent, false);
        return new NotificationViewHolder(root);
    }

    public void setOnItemClickListener(OnNotificationClickListener l) {
        this.listener = l;
    }

    /**
     * Replaces the entry and rebinds only that row, for example after its read state changes; pos
     * must be an existing index or ArrayList.set throws IndexOutOfBoundsException.
     */
    public void updateItem(NotificationItem item, int pos) {
        items.set(pos, item);
        notifyItemChanged(pos);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView icon;
        TextView title;
        TextView date;
        TextView message;

        NotificationViewHolder(View root) {
            super(root);
            icon = root.findViewById(R.id.icon);
            title = root.findViewById(R.id.title);
            date = root.findViewById(R.id.date);
            message = root.findViewById(R.id.message);
            this.root = root;
        }
    }
}
