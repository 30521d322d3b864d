/*
 * Lets the user pick one product option for a transaction in a bottom sheet and submits it. show
 * builds the list and labels from orderData: items, title, an optional HTML message and button
 * texts. It then opens the sheet, whose show listener sets the peek height and wires the buttons.
 * The positive button takes the adapter's selected item, and sendChoice posts it with
 * transaction_id to orderData's url through ApiClient under a progress dialog. The reply opens
 * transaction details, opens a redirect URL, shows a message, or triggers a retry after five
 * seconds. dismissProgress nulls the progress dialog, which makes pending callbacks return without
 * acting.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mocipay.v2.R;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;

import app.core.ApiClient;
import app.core.ToastHelper;

import ui.LoadingDialog;

public class ProductChoicesDialog {

    private final Activity activity;
    private final int transactionId;
    /**
     * Must hold items, title, button.order_negative, button.order_positive and url; message and
     * button.show_list are optional.
     */
    private final JSONObject orderData;

    /**
     * Created in show and used by the negative button and the success paths, so show must run
     * first.
     */
    private BottomSheetDialog sheet;
    /**
     * Built lazily by sendChoice and reused across retries; null means no submission yet or
     * dismissProgress has run, which the callbacks check.
     */
    private LoadingDialog progressDialog;

    public ProductChoicesDialog(Activity activity, int transactionId, JSONObject orderData) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.orderData = orderData;
    }

    private void dismissSheet(View v) {
        sheet.dismiss();
    }

    private void submitSelection(ProductChoicesAdapter adapter, String baseUrl, View v) {
        ProductChoicesAdapter.ProductChoice item = adapter.getSelectedItem();
        // Nothing selected: an error toast is shown and no request is sent.
        if (item == null) {
            ToastHelper.makeToast(activity, "Silakan pilih item terlebih dahulu!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        } else {
            sendChoice(baseUrl, item);
        }
    }

    private void setupButtons(View view, MaterialButton btnNegative, MaterialButton btnPositive, ProductChoicesAdapter adapter, DialogInterface di) {

        // design_bottom_sheet is the sheet container inside the dialog; it is looked up here, once
        // the sheet is shown.
        FrameLayout sheetLayout = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);

        if (sheetLayout != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheetLayout);
            // Peeks at the height of the inflated content view so the sheet opens showing that
            // much.
            behavior.setPeekHeight(view.getHeight());
        }

        btnNegative.setOnClickListener(this::dismissSheet);
        try {
            // If url is missing, the positive button gets no listener and only the error toast
            // appears; the negative button still closes the sheet.
            String baseUrl = orderData.getString("url");
            btnPositive.setOnClickListener(v -> submitSelection(adapter, baseUrl, v));
        } catch (JSONException e) {
            ToastHelper.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        }
    }

    private void sendChoice(final String baseUrl, final ProductChoicesAdapter.ProductChoice item) {

        // Not cancelable, so the user cannot back out of the dialog while the request runs.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        // A retry calls sendChoice with the dialog already up; this check avoids showing it twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        final AppPrefs appPrefs = AppPrefs.getInstance(activity);

        // Starts from the common request parameters and adds the transaction and the chosen item's
        // id.
        Map<String, String> params = appPrefs.buildRequestParams();
        params.put("transaction_id", String.valueOf(transactionId));
        params.put("id", item.getItemId());

        new ApiClient(activity).request(baseUrl, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {

                        // Missing keys get defaults: empty URL, null message, id 0. The branches
                        // below give a nonzero transaction_id priority over redirect_url, which
                        // beats message, e.g. transaction_id 12 with a redirect_url opens details
                        // for 12.
                        String redirectUrl = json.has("redirect_url")? json.getString("redirect_url") : "";
                        JSONArray message = json.has("message")? json.getJSONArray("message") : null;
                        // Shadows the field: this is the id the server returned, not the one sent.
                        int transactionId = json.has("transaction_id")? json.getInt("transaction_id") : 0;

                        // dismissProgress has run, so this result is dropped.
                        if(progressDialog == null) {
                            return;
                        }

                        if(transactionId != 0) {

                            progressDialog.dismiss();
                            // Both dialogs close before the details screen opens.
                            sheet.dismiss();

                            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                            intent.putExtra("id", transactionId);
                            activity.startActivity(intent);

                        } else if(!redirectUrl.isEmpty()) {

                            progressDialog.dismiss();
                            sheet.dismiss();

                            appPrefs.openUrl(redirectUrl);

                        } else if(message == null) {

                            // No result yet: send the choice again after five seconds
                            new Handler(Looper.getMainLooper()).postDelayed(() -> retrySendDelayed(baseUrl, item), 5000);

                        } else {

                            progressDialog.dismiss();
                            sheet.dismiss();

                            // message is read as [text, int]; the int goes in the slot where the
                            // other calls pass ToastHelper.TYPE_ERROR.
                            String msgText = message.getString(0);
                            int duration = message.getInt(1);
                            ToastHelper.makeToast(activity, msgText, Toast.LENGTH_SHORT, duration).show();
                        }

                    } else {
                        // On success false, message is a plain string, unlike the array form
                        // above; the sheet stays open so the user can choose again.
                        if(progressDialog == null) {
                            return;
                        }

                        progressDialog.dismiss();
                        String errorMsg = json.getString("message");
                        ToastHelper.makeToast(activity, errorMsg, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }

                } catch (JSONException e) {
                    // Parse errors, including a field of the wrong type, close only the progress
                    // dialog and show the exception text.
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        ToastHelper.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // Network or client failure: the sheet stays open with an error toast, unless
                // dismissProgress has run.
                if(progressDialog == null) {
                    return;
                }

                progressDialog.dismiss();
                ToastHelper.makeToast(activity, errorMessage, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }

            // The delayed runnable already runs on the main looper, so runOnUiThread runs
            // retrySend at once; each retry is a full new request.
            private void retrySendDelayed(String baseUrl, ProductChoicesAdapter.ProductChoice item) {
                activity.runOnUiThread(() -> retrySend(baseUrl, item));
            }

            private void retrySend(String baseUrl, ProductChoicesAdapter.ProductChoice item) {
                sendChoice(baseUrl, item);
            }
        });
    }

    public String getShowListText() {
        try {
            // Falls back to a fixed label when button or show_list is absent.
            return orderData.getJSONObject("button").getString("show_list");
        } catch (JSONException e) {
            return "TAMPILKAN DAFTAR";
        }
    }

    public boolean isLoading() {
        // True from the first submission until dismissProgress; a plain dismiss of the dialog does
        // not reset it.
        return progressDialog != null;
    }

    public ProductChoicesDialog show() throws JSONException {
        // A missing required key throws JSONException before the sheet is created.
        View view = View.inflate(activity, R.layout.product_choices_dialog, null);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        ProductChoicesAdapter adapter = new ProductChoicesAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Taps go straight to the adapter's own selectItem, so selection lives only in the items'
        // selected flags.
        adapter.setListener(adapter::selectItem);

        JSONArray items = orderData.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.getJSONObject(i);
            ProductChoicesAdapter.ProductChoice item = new ProductChoicesAdapter.ProductChoice();
            // Every row needs id, name, description and price; one missing key makes show throw.
            item.setItemId(row.getString("id"));
            item.setItemName(row.getString("name"));
            item.setItemDescription(row.getString("description"));
            item.setItemPrice(row.getString("price"));
            adapter.addItem(item);
        }

        TextView textTitle = view.findViewById(R.id.title);
        textTitle.setText(orderData.getString("title"));

        // An empty or absent message leaves the message view's visibility as it is in the layout.
        if(orderData.has("message") && !orderData.getString("message").isEmpty()) {
            TextView textMessage = view.findViewById(R.id.message);
            String textHtml = orderData.getString("message");
            // API 24 and up use the flags overload; older versions use the single-argument one.
            Spanned spannedText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(textHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(textHtml);
            textMessage.setText(spannedText);
            textMessage.setVisibility(View.VISIBLE);
        }

        MaterialButton btnNegative = view.findViewById(R.id.sButton2);
        btnNegative.setText(orderData.getJSONObject("button").getString("order_negative"));

        MaterialButton btnPositive = view.findViewById(R.id.sButton1);
        btnPositive.setText(orderData.getJSONObject("button").getString("order_positive"));

        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(view);

        // Done once shown, because setupButtons looks up the sheet container.
        sheet.setOnShowListener(di -> setupButtons(view, btnNegative, btnPositive, adapter, di));
        sheet.show();
        return this;
    }

    public void dismissProgress() {
        // The null makes in-flight callbacks return early, and the next sendChoice builds a fresh
        // dialog.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Draws each option as a card: the selected one gets the primary color and its description,
     * the others gray with the body hidden.
     */
    static class ProductChoicesAdapter extends RecyclerView.Adapter<ProductChoicesAdapter.ProductChoiceHolder> {

        SelectionListener listener;
        /**
         * Order follows orderData items, so adapter positions index this list.
         */
        ArrayList<ProductChoice> items = new ArrayList<>();

        private void onItemClicked(int index, View v) {
            this.listener.onSelected(index);
        }

        public void addItem(ProductChoice item) {
            this.items.add(item);
            // Notifies only the new last position so the item animator can add it.
            notifyItemInserted(items.size() - 1);
        }

        /**
         * Returns the first selected item or null; selectItem keeps at most one selected.
         */
        public ProductChoice getSelectedItem() {
            for(int i = 0; i < items.size(); i++) {
                ProductChoice item = items.get(i);
                if(item.isSelected()) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ProductChoiceHolder holder, int pos) {
            ProductChoice item = items.get(pos);
            holder.nameView.setText(item.getItemName());
            holder.priceView.setText(item.getItemPrice());
            // The item layout's root must be a MaterialCardView or this cast throws.
            MaterialCardView cardView = (MaterialCardView) holder.itemView;
            int strokeColor;
            if(item.isSelected()) {
                strokeColor = holder.itemView.getContext().getResources().getColor(R.color.colorPrimary);
                cardView.setStrokeColor(strokeColor);
                // The description shows only when the item is selected and it is non-empty.
                if(item.getItemDescription() != null && !item.getItemDescription().isEmpty()) {
                    holder.descriptionView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(item.getItemDescription(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(item.getItemDescription()));
                    holder.bodyView.setVisibility(View.VISIBLE);
                } else {
                    holder.descriptionView.setText("");
                    holder.bodyView.setVisibility(View.GONE);
                }
            } else {
                strokeColor = holder.itemView.getContext().getResources().getColor(R.color.gray);
                cardView.setStrokeColor(strokeColor);
                holder.descriptionView.setText("");
                holder.bodyView.setVisibility(View.GONE);
            }
            // Icon tint and divider follow the stroke color so the whole card switches color
            // together.
            holder.iconView.setImageTintList(ColorStateList.valueOf(strokeColor));
            holder.dividerView.setBackgroundColor(strokeColor);
            if(listener != null) {
                // The click reports the position given at bind time.
                holder.itemView.setOnClickListener(v -> onItemClicked(pos, v));
            }
        }

        @Override
        public  ProductChoiceHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_choices_list_item, parent, false);
            return new ProductChoiceHolder(view);
        }

        public void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        // Clears the current selection; tapping the already selected item leaves nothing selected
        public void selectItem(int index) {
            // MAX_VALUE means no earlier selection and never equals a real index. Example: item 2
            // selected, tap 2 clears it and oldIndex 2 equals index, so nothing is selected; tap 4
            // clears 2 and selects 4.
            int oldIndex = Integer.MAX_VALUE;
            for(int i=0; i<items.size(); i++) {
                ProductChoice item = items.get(i);
                if(item.isSelected()) {
                    item.setSelected(false);
                    items.set(i, item);
                    notifyItemChanged(i);
                    oldIndex = i;
                }
            }
            if(oldIndex != index) {
                ProductChoice item = items.get(index);
                item.setSelected(true);
                items.set(index, item);
                notifyItemChanged(index);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        interface SelectionListener {
            void onSelected(int index);
        }

        /**
         * One option's strings plus the flag selectItem toggles; itemId is what sendChoice sends
         * as id.
         */
        static class ProductChoice {
            private String itemId;
            private String itemName;
            private String itemDescription;
            private String itemPrice;
            private boolean selected;

            public String getItemDescription() {
                return itemDescription;
            }

            public String getItemId() {
                return itemId;
            }

            public String getItemName() {
                return itemName;
            }

            public String getItemPrice() {
                return itemPrice;
            }

            public boolean isSelected() {
                return selected;
            }

            public void setItemDescription(String itemDescription) {
                this.itemDescription = itemDescription;
            }

            public void setItemId(String itemId) {
                this.itemId = itemId;
            }

            public void setItemName(String itemName) {
                this.itemName = itemName;
            }

            public void setItemPrice(String itemPrice) {
                this.itemPrice = itemPrice;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }

        static class ProductChoiceHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final TextView priceView;
            private final ImageView iconView;
            private final LinearLayout bodyView;
            private final View dividerView;
            private final TextView descriptionView;

            /**
             * Looks up the child views once per holder so each bind reuses them.
             */
            ProductChoiceHolder(View view) {
                super(view);
                this.nameView = view.findViewById(R.id.name);
                this.priceView = view.findViewById(R.id.price);
                this.iconView = view.findViewById(R.id.icon);
                this.bodyView = view.findViewById(R.id.body);
                this.dividerView = view.findViewById(R.id.divider);
                this.descriptionView = view.findViewById(R.id.description);
            }
        }
    }
}
