/*
 * Runs a purchase flow inside one bottom sheet, one step at a time. show() picks the step from the
 * voucher's quantity range, whether it ships, and whether the product needs a phone number or
 * customer ID: quantity, input, address list or order details. Each finished step hands what it
 * collected to a fresh instance through showNextStep. For orders that ship, choosing an address
 * fetches shipping costs and opens a courier picker. The buy button builds the order parameters,
 * may ask for a PIN, posts the order and then polls the transaction on a one-second counter. The
 * result goes to an OrderListener when one is set, otherwise to a transaction details screen; the
 * customer-info check on the details step uses the same counter and timer fields.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter.CouponListAdapter;
import app.core.ApiClient;
import app.core.AppDbHelper;
import app.core.ToastHelper;
import app.model.Address;
import app.model.AppPrefs;
import app.model.Courier;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Voucher;
import ui.LoadingDialog;
import app.util.KeyboardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers set up an instance through the public setters, with setVoucher required, and then call
 * show(). After that the instance moves through the steps by itself, creating new instances as it
 * goes.
 */
public class OrderCheckout {
    /**
     * Optional host callback. When it is set, a created order goes to onOrderCreated instead of
     * opening the details screen, and errors go to onError instead of an error dialog. The two
     * pick methods are wired to the end icons of the input fields so the host can fill the given
     * field.
     */
    public interface OrderListener {
        void onOrderCreated(int id, String data);

        void onPickPhoneNumber(TextInputEditText input);

        void onPickCustomerId(TextInputEditText input);

        void onError(String message);
    }

    /**
     * Setting this listener makes the details step show a favorite button. After each toggle
     * writes the favorites table, the listener receives the voucher ID and the new state.
     */
    public interface FavoriteListener {
        void onChanged(int voucherId, boolean isFavorite);
    }

    /**
     * The single sheet of this step. Each show* method replaces its content view and its show
     * listener, and show() then displays it.
     */
    BottomSheetDialog sheet;
    private final Activity activity;

    private final AppPrefs session;
    private final SQLiteDatabase database;
    private Product productInfo;
    private Voucher voucher;
    /**
     * Set by the address picker and copied forward by showNextStep. A non-null value sends
     * shipping vouchers to the details step and adds the shipping keys to the order.
     */
    private Address shippingAddress;
    private Courier courier;
    /**
     * Chosen in the coupon sheet and kept only within this instance; the order request sends its
     * code and ref ID.
     */
    private CouponListAdapter.Coupon coupon;
    private Drawable productImage;

    /**
     * Holds the courier or payment AlertDialog that was opened last, so the adapter click handlers
     * can dismiss it. Opening one list replaces the reference to the other.
     */
    private AlertDialog dialog;
    /**
     * A preset check result, either a JSONArray of rows or an HTML string, passed in by
     * showInquiryResult. When it is non-null, checkCustomer shows it without any request.
     */
    private Object checkerResult;
    private LoadingDialog progressDialog;
    /**
     * Registered by submitOrder only while this field is null. A broadcast carrying a token
     * resubmits the order with that token; one without a token unregisters the receiver.
     */
    private BroadcastReceiver tokenReceiver;
    /**
     * A Timer that raises pollSeconds once a second while a transaction poll or a customer check
     * is running.
     */
    private Timer pollTimer;

    private OrderListener orderListener;
    private FavoriteListener favoriteListener;

    /**
     * 0 means no quantity has been chosen yet, and requests then send 1. show() only moves past
     * the quantity step once the value is inside the voucher's range or the voucher's maximum is 1
     * or less.
     */
    private int quantity = 0;
    private boolean isFavorite;
    private Drawable endIconDrawable;
    private String defaultCustomerId;
    private String defaultPhone;
    /**
     * Payment code sent with the order. showDetailsDialog sets it to balance each time it builds
     * the view, and the payment list replaces it.
     */
    private String paymentMethod;
    private String customerId = "";
    private String phone = "";
    /**
     * Set by openCouponDialog so that the next show() on this instance opens the coupon sheet
     * instead of picking a step. show() clears it before doing so.
     */
    private boolean couponDialogPending = false;
    /**
     * When true, show() skips the phone and customer ID step even if those values are still empty.
     */
    private boolean skipInput = false;

    /**
     * Seconds counter shared by the transaction poll and the customer check. Both start it at 1,
     * and while it is 0, checker responses only show the retry button.
     */
    private int pollSeconds = 0;
    /**
     * Counter value at which pollTransaction stops asking again about an inquiry transaction that
     * is still in process.
     */
    private final int pollTimeoutSeconds = 10;

    /**
     * Each instance gets its own bottom sheet and its own readable database handle. The instances
     * created by showNextStep and showInquiryResult therefore get new ones too.
     */
    public OrderCheckout(Activity activity) {
        this.sheet = new BottomSheetDialog(activity);
        this.activity = activity;
        session = AppPrefs.getInstance(activity);
        database = new AppDbHelper(activity).getReadableDatabase();
    }

    public void setCheckerResult(Object checkerResult) {
        this.checkerResult = checkerResult;
    }

    public void setCustomerId(String customerId) {
        // Null becomes an empty string because show(), showDetailsDialog and the buy button call
        // customerId.isEmpty() directly.
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setDefaultCustomerId(String defaultCustomerId) {
        this.defaultCustomerId = defaultCustomerId;
    }

    public void setCustomerIdIcon(Drawable endIconDrawable) {
        this.endIconDrawable = endIconDrawable;
    }

    public void setSkipInput(boolean skipInput) {
        this.skipInput = skipInput;
    }

    public void setOnFavoriteListener(FavoriteListener listener) {
        this.favoriteListener = listener;
    }

    public void setProductImage(Drawable productImage) {
        this.productImage = productImage;
    }

    public void setOnCheckoutListener(OrderListener listener) {
        this.orderListener = listener;
    }

    public void setPhone(String phone) {
        // Only values of three or more characters are cleaned. For example, "+62 812-345" becomes
        // "62812345" and then "0812345". Shorter non-null values are kept exactly as given, and
        // null becomes an empty string so that later isEmpty() calls work.
        if (phone != null && phone.length() >= 3) {
            // Keep digits only and turn the 62 country prefix into a local 0 prefix
            phone = phone.replaceAll("[\\D]", "");
            if (phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        } else if (phone == null) {
            phone = "";
        }
        this.phone = phone;
    }

    public void setDefaultPhone(String defaultPhone) {
        this.defaultPhone = defaultPhone;
    }

    /**
     * Must be called before show(). It looks up productInfo by the voucher's product ID, and
     * show() and every step read productInfo without a null check.
     */
    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
        productInfo = session.getProduct(voucher.getProductId());
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    private void setAddress(Address address) {
        this.shippingAddress = address;
    }

    /**
     * Picks the step in a fixed order: a pending coupon sheet; then the empty-address notice if
     * the voucher ships and no address is stored; then the quantity check; then a missing phone or
     * customer ID; then a missing address; and finally details. For example, with minimum 1,
     * maximum 5 and quantity 0, the range test fails and the maximum is above 1, so the quantity
     * sheet opens.
     */
    public void show() {
        if (couponDialogPending) {
            couponDialogPending = false;
            showCouponDialog();
        } else if (voucher.getShipping() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0L) {
            showEmptyAddressDialog();
        } else {
            // Because && binds tighter than ||, a voucher maximum of 1 or less skips the range
            // test entirely. Quantity then stays 0 and is sent as 1.
            if (voucher.getMinQuantity() <= quantity && quantity <= voucher.getMaxQuantity() || voucher.getMaxQuantity() <= 1) {
                // The phone is asked for only if the product requires it, and the customer ID only
                // if the product has a customer ID label. Neither is asked for shipping vouchers
                // or when skipInput is set.
                if ((phone.isEmpty() && productInfo.isPhoneRequired()
                        || productInfo.getCustomerIdLabel() != null && customerId.isEmpty())
                        && voucher.getShipping() == 0 && !skipInput) {
                    showPhoneDialog();
                } else if (voucher.getShipping() != 0 && shippingAddress == null) {
                    showAddressDialog();
                } else {
                    showDetailsDialog();
                }
            } else {
                showQuantityDialog();
            }
        }
        // Runs after the chosen step has set the sheet's content. The show listener that the step
        // registered then sizes the sheet.
        sheet.show();
    }

    /**
     * Runs once the sheet is shown. It keeps the soft keyboard open and resizes the window around
     * it, then sets the peek height to the content's measured height so the whole form is visible
     * without dragging.
     */
    private static void expandPhoneSheet(View view, DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheetDialog.getWindow() != null) {
            bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }

    /**
     * Wired only when orderListener is non-null, as showPhoneDialog does, so the listener exists
     * whenever this runs.
     */
    private void pickCustomerId(TextInputEditText input, View view) {
        orderListener.onPickCustomerId(input);
    }

    private void pickPhoneNumber(TextInputEditText input, View view) {
        orderListener.onPickPhoneNumber(input);
    }

    /**
     * Handles the keyboard Done action the same way onPhoneNext handles a click. The typed phone
     * is saved as last_phone even if validation then fails. Values reach the fields and the next
     * step only when both checks pass. It returns false for every action, so the editor's default
     * handling still runs.
     */
    private boolean onPhoneEditorAction(TextInputEditText customerIdInput, TextInputEditText phoneInput,
            TextInputLayout customerIdLayout, TextInputLayout phoneLayout, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence customerIdText = customerIdInput.getText();
            CharSequence phoneText = phoneInput.getText();
            if (phoneText != null) {
                SharedPreferences.Editor editor = session.getPrefs().edit();
                editor.putString("last_phone", phoneText.toString()).apply();
            }
            // The customer ID is checked first, so each attempt shows an error on at most one
            // field.
            if (productInfo.getCustomerIdLabel() != null && (customerIdText == null || customerIdText.length() == 0)) {
                customerIdLayout.setError(activity.getString(R.string.error_field_empty)
                        .replace("{FIELD}", productInfo.getCustomerIdLabel()));
            } else if (productInfo.isPhoneRequired() && (phoneText == null || phoneText.length() == 0)) {
                phoneLayout.setError(activity.getString(R.string.error_field_empty)
                        .replace("{FIELD}", activity.getString(R.string.phone_number)));
                phoneLayout.setErrorEnabled(true);
            } else {
                if (productInfo.isPhoneRequired()) {
                    // phone is overwritten only when the product needs it; otherwise the value set
                    // earlier stays.
                    phone = phoneText != null ? phoneText.toString() : "";
                }
                if (customerIdText != null) {
                    customerId = customerIdText.toString();
                }
                showNextStep();
            }
        }
        return false;
    }

    /**
     * Accepts the typed value only inside the voucher's inclusive range. With a range of 1 to 5,
     * typing 5 moves to the next step, while 6 or an empty field shows the helper text as an
     * error.
     */
    private boolean onQuantityEditorAction(TextInputEditText quantityInput, TextInputLayout quantityLayout,
            String helperText, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence text = quantityInput.getText();
            if (text != null && text.length() != 0) {
                int value = Integer.parseInt(text.toString());
                if (value >= voucher.getMinQuantity() && value <= voucher.getMaxQuantity()) {
                    quantity = value;
                    showNextStep();
                    return false;
                }
            }
            quantityLayout.setError(helperText);
            quantityLayout.setErrorEnabled(true);
        }
        return false;
    }

    /**
     * Hides the floating next button while the keyboard is up, where the Done action does the same
     * job.
     */
    private static void toggleQuantityNextButton(FloatingActionButton button, boolean keyboardVisible) {
        button.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Click path for the same range check as onQuantityEditorAction. A valid value is stored and
     * the next step opens.
     */
    private void onQuantityNext(TextInputEditText quantityInput, TextInputLayout quantityLayout, String helperText,
            View view) {
        CharSequence text = quantityInput.getText();
        if (text != null && text.length() != 0) {
            int value = Integer.parseInt(text.toString());
            if (value >= voucher.getMinQuantity() && value <= voucher.getMaxQuantity()) {
                quantity = value;
                showNextStep();
                return;
            }
        }
        quantityLayout.setError(helperText);
        quantityLayout.setErrorEnabled(true);
    }

    /**
     * Same sizing as expandPhoneSheet. It keeps the keyboard visible for the quantity field and
     * sets the peek height to the full content height.
     */
    private static void expandQuantitySheet(View view, DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheetDialog.getWindow() != null) {
            bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }

    private void closeAddressDialog(View view) {
        sheet.dismiss();
    }

    /**
     * Closes the checkout and opens the address screen with the add extra set.
     */
    private void addAddress(View view) {
        sheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * Only sets the peek height, because this sheet has no text field and the keyboard mode is
     * left as it is.
     */
    private static void expandAddressSheet(View view, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }

    /**
     * Common end of the order poll, reached on success, failure or timeout. It stops the counter
     * timer and the progress dialog. It then either hands the ID and the raw details response
     * (null when there is none) to the listener, or opens the transaction details screen with them
     * and finishes the current activity.
     */
    private void onOrderFinished(int id, String data) {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (orderListener == null) {
            sheet.dismiss();
            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", id);
            if (data != null) {
                intent.putExtra("data", data);
            }
            activity.startActivity(intent);
            activity.finish();
        } else {
            sheet.dismiss();
            orderListener.onOrderCreated(id, data);
        }
    }

    // Opens a fresh sheet carrying over the values collected so far
    private void showNextStep() {
        // The current sheet closes first so only one step is on screen. The new instance receives
        // quantity, voucher, customer ID, phone, image, courier, address and both listeners.
        // Coupon, payment method, checker result and input defaults start over. The phone passes
        // through setPhone again and is cleaned a second time.
        if (sheet.isShowing()) {
            sheet.dismiss();
        }
        OrderCheckout next = new OrderCheckout(activity);
        next.setQuantity(quantity);
        next.setVoucher(voucher);
        next.setCustomerId(customerId);
        next.setPhone(phone);
        next.setProductImage(productImage);
        next.setCourier(courier);
        next.setAddress(shippingAddress);
        next.setOnCheckoutListener(orderListener);
        next.setOnFavoriteListener(favoriteListener);
        next.show();
    }

    /**
     * Builds one Courier per result object. The loop sits inside the try, so a missing key ends
     * parsing at that item while the couriers read before it are still listed. Each estimation is
     * the _estimation_ string with {EST} replaced by the item's etd value.
     */
    private void showCourierDialog(JSONArray results) {
        String estimationTemplate = activity.getResources().getString(R.string._estimation_);
        ArrayList<Courier> couriers = new ArrayList<>();
        try {
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                Courier courierItem = new Courier();
                courierItem.setId(item.getString("id"));
                courierItem.setName(item.getString("name"));
                courierItem.setCost(item.getInt("cost"));
                courierItem.setCostString(item.getString("cost_str"));
                courierItem.setEstimation(estimationTemplate.replace("{EST}", item.getString("etd")));
                courierItem.setPaymentAmount(item.getInt("payment_amount"));
                courierItem.setPaymentAmountString(item.getString("payment_amount_str"));
                couriers.add(courierItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View view = View.inflate(activity, R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<CourierViewHolder>() {
            // Choosing a courier runs showNextStep. The new instance has both an address and a
            // courier, so show() lands on details.
            private void selectCourier(ArrayList<Courier> list, int position, View itemView) {
                dialog.dismiss();
                courier = list.get(position);
                showNextStep();
            }

            @Override
            public void onBindViewHolder(CourierViewHolder holder, int position) {
                // Only the first row shows its divider.
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(couriers.get(position).getName());
                holder.estimation.setText(couriers.get(position).getEstimation());
                holder.cost.setText(couriers.get(position).getCostString());
                holder.itemView.setOnClickListener(v -> selectCourier(couriers, position, v));
            }

            @Override
            public CourierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(activity).inflate(R.layout.order_courier_list, parent, false);
                return new CourierViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return couriers.size();
            }
        });
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Disabled methods show the icon, are disabled and get no click listener. Picking an enabled
     * method stores its code and writes its name into the details view; the step stays open.
     */
    private void showPaymentDialog(ArrayList<PaymentMethod> methods, TextView selectedPaymentView) {
        View view = View.inflate(activity, R.layout.order_payment_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<PaymentViewHolder>() {
            private void selectPayment(ArrayList<PaymentMethod> list, int position, TextView nameView, View itemView) {
                dialog.dismiss();
                paymentMethod = list.get(position).getCode();
                nameView.setText(list.get(position).getName());
            }

            @Override
            public void onBindViewHolder(PaymentViewHolder holder, int position) {
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(methods.get(position).getName());
                if (methods.get(position).isDisabled()) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.itemView.setEnabled(false);
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(v -> selectPayment(methods, position, selectedPaymentView, v));
                }
            }

            @Override
            public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(activity).inflate(R.layout.order_payment_list, parent, false);
                return new PaymentViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return methods.size();
            }
        });
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Adds the order fields to the session's base parameters. A voucherId of 0 falls back to the
     * current voucher, a quantity of 0 is sent as 1, and coupon fields are added only when a
     * coupon is set. With a shipping address, the address phone overwrites the phone entered
     * earlier, and the shipping[...] keys follow.
     */
    private void createOrder(int voucherId, String smsNotification) {
        Map<String, String> params = session.buildRequestParams();
        params.put("voucher_id", String.valueOf(voucherId == 0 ? voucher.getId() : voucherId));
        params.put("id_plgn", customerId != null && !customerId.isEmpty() ? customerId : "");
        params.put("phone", phone == null ? "" : phone);
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("sms_notification", smsNotification);
        if (coupon != null) {
            params.put("coupon_code", coupon.getCode());
            params.put("coupon_ref_id", coupon.getRefId());
        }
        if (shippingAddress != null) {
            params.put("phone", shippingAddress.getPhone());
            params.put("shipping[name]", shippingAddress.getName());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }
        if (courier != null) {
            params.put("shipping[courier_id]", courier.getId());
        }
        params.put("payment", paymentMethod != null ? paymentMethod : "");
        // On Android 6 and later, a missing fine-location grant sends the order directly.
        // Otherwise, including older versions, submitWithProgress shows the progress dialog first.
        // Both paths end in submitOrder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            submitOrder(params);
        } else {
            submitWithProgress(params);
        }
    }

    /**
     * Re-entered with the same map: the PIN dialog adds pin and the token broadcast adds token
     * before calling again. Once pin is in the map the PIN check passes, and the receiver is
     * registered again only after it has been cleared.
     */
    private void submitOrder(Map<String, String> params) {
        if (session.isPinEnabled() && !params.containsKey("pin")) {
            showPinDialog(params);
            return;
        }
        String phoneParam = params.get("phone");
        // An empty phone value is replaced by the stored user_phone preference. The key is always
        // present here because createOrder puts it.
        if (phoneParam != null && phoneParam.isEmpty()) {
            params.put("phone", session.getPrefs().getString("user_phone", ""));
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(activity).setMessage(activity.getString(R.string.processing))
                    .setCancelable(false).build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // The receiver captures this params map, so a token broadcast resubmits exactly this order
        // with the token added.
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getStringExtra("token") != null) {
                        params.put("token", intent.getStringExtra("token"));
                        submitOrder(params);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        progressDialog.dismiss();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.w38s.TOKEN_RECEIVER");
            ContextCompat.registerReceiver(activity, tokenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        ApiClient client = new ApiClient(activity);
        client.request(session.buildApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String message;
                    // success means the server handled the request, and status means the order
                    // itself was accepted. Only then is the phone remembered, the sheet closed,
                    // and polling started with the new transaction ID from results.id. Every other
                    // case closes the progress dialog and shows the server's message.
                    if (object.getBoolean("success")) {
                        if (object.getBoolean("status")) {
                            session.getPrefs().edit().putString("last_phone", phone != null ? phone : "").apply();
                            sheet.dismiss();
                            // Count the seconds spent waiting for the transaction result
                            pollSeconds = 1;
                            pollTimer = new Timer();
                            // The zero initial delay runs the task at once, so the counter is 2
                            // almost immediately. pollTransaction's limit of 10 is then reached
                            // about eight seconds later.
                            pollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    pollSeconds += 1;
                                }
                            }, 0L, 1000L);
                            pollTransaction(client, object.getJSONObject("results").getInt("id"));
                            return;
                        }
                        progressDialog.dismiss();
                        message = object.getString("message");
                    } else {
                        progressDialog.dismiss();
                        message = object.getString("message");
                    }
                    showError(message);
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showError(e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                // Unregistering here means a failed request leaves no receiver registered.
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
                progressDialog.dismiss();
                showError(message);
            }
        });
    }

    /**
     * Errors go to the listener when there is one; otherwise an error dialog is shown over the
     * activity.
     */
    private void showError(String message) {
        if (orderListener == null) {
            ErrorDialogs.showError(activity, message, false);
        } else {
            orderListener.onError(message);
        }
    }

    /**
     * Shows the shared progress dialog before submitting. submitOrder reuses the same dialog
     * because it only builds one when progressDialog is null.
     */
    @SuppressLint("MissingPermission")
    private void submitWithProgress(Map<String, String> params) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(activity).setMessage(activity.getString(R.string.processing))
                    .setCancelable(false).build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        submitOrder(params);
    }

    /**
     * Fills the check area under a field. A preset checkerResult is shown at once. Otherwise it
     * sends customer_info to the get endpoint with provider, voucher, customer ID and phone. It
     * calls itself again while the result comes back empty, until pollSeconds reaches the server's
     * timeout. Failures, unsuccessful flags and parse errors end with the retry button.
     */
    private void checkCustomer(MaterialButton retryButton, ProgressBar progressBar, LinearLayout resultLayout,
            String label) {
        retryButton.setVisibility(View.GONE);
        if (checkerResult != null) {
            progressBar.setVisibility(View.GONE);
            showCheckerResult(this.checkerResult, resultLayout, label);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            Map<String, String> params = session.buildRequestParams();
            params.put("requests[customer_info][provider_id]", String.valueOf(voucher.getProviderId()));
            params.put("requests[customer_info][voucher_id]", String.valueOf(voucher.getId()));
            params.put("requests[customer_info][customer_id]", customerId == null ? "" : customerId);
            params.put("requests[customer_info][phone_number]", phone);
            new ApiClient(activity).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    if (pollSeconds != 0) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("success")) {
                                JSONObject customerInfo = object.getJSONObject("customer_info");
                                if (customerInfo.getBoolean("success")) {
                                    Object info;
                                    // A results array is shown as label and value rows. Otherwise
                                    // the single result string is shown as HTML text.
                                    if (customerInfo.has("results") && customerInfo.get("results") instanceof JSONArray) {
                                        progressBar.setVisibility(View.GONE);
                                        info = customerInfo.getJSONArray("results");
                                    } else {
                                        if (customerInfo.getString("result").isEmpty()) {
                                            // No result yet: ask again until the server's timeout is reached
                                            int timeout = customerInfo.has("timeout") ? customerInfo.getInt("timeout") : 10;
                                            // With the default timeout of 10, a counter that
                                            // starts at 1 and is raised at once stops the repeats
                                            // about eight seconds after the check began. The timer
                                            // is then cancelled.
                                            if (pollSeconds >= timeout) {
                                                progressBar.setVisibility(View.GONE);
                                                retryButton.setVisibility(View.VISIBLE);
                                                if (pollTimer != null) {
                                                    pollTimer.cancel();
                                                    pollTimer.purge();
                                                    pollTimer = null;
                                                }
                                                return;
                                            }
                                            checkCustomer(retryButton, progressBar, resultLayout, label);
                                            return;
                                        }
                                        progressBar.setVisibility(View.GONE);
                                        info = customerInfo.getString("result");
                                    }
                                    showCheckerResult(info, resultLayout, label);
                                    return;
                                }
                                progressBar.setVisibility(View.GONE);
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                            retryButton.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            progressBar.setVisibility(View.GONE);
                            retryButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (pollSeconds != 0) {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens its own blocking progress dialog and sends shipping_costs to the get endpoint for the
     * voucher, the chosen address and the quantity (0 sent as 1). A successful answer opens the
     * courier list. A server message, a failure or a parse error goes to showError.
     */
    private void loadShippingCosts() {
        LoadingDialog loading = new LoadingDialog.ProgressDialogBuilder(activity).setMessage(activity.getString(R.string.processing))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(voucher.getId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        new ApiClient(activity).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        JSONObject shippingCosts = object.getJSONObject("shipping_costs");
                        if (shippingCosts.getBoolean("success")) {
                            showCourierDialog(shippingCosts.getJSONArray("results"));
                        } else {
                            showError(shippingCosts.getString("message"));
                        }
                    } else {
                        showError(object.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                loading.dismiss();
                showError(message);
            }
        });
    }

    // Asks for the transaction details until it is no longer in process or the wait runs out
    private void pollTransaction(ApiClient client, int id) {
        // Only inquiry or is_ppob_cek transactions are looked at further. A ppob_product opens a
        // new checkout for that product, and non-empty product_choices open the choices dialog.
        // is_in_process asks again until the counter reaches pollTimeoutSeconds. Every other
        // outcome, including timing out, finishes with the raw response; a failed request, a parse
        // error or a zero counter finish with null data.
        session.requestTransactionDetails(client, id, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String message) {
                onOrderFinished(id, null);
            }

            @Override
            public void onSuccess(String response) {
                if (pollSeconds != 0) {
                    try {
                        JSONObject details = new JSONObject(response).getJSONObject("transaction_details");
                        if (details.getBoolean("success")) {
                            JSONObject results = details.getJSONObject("results");
                            if (results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product")
                                    || results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek")) {
                                if (results.has("ppob_product")) {
                                    // These two branches do not reach onOrderFinished. The flow
                                    // continues in the new checkout or in the choices dialog
                                    // instead.
                                    progressDialog.dismiss();
                                    showInquiryResult(results,
                                            Voucher.fromJson(activity, results.getJSONObject("ppob_product")));
                                    return;
                                }
                                if (results.has("product_choices") && results.getJSONObject("product_choices")
                                        .getJSONArray("items").length() > 0) {
                                    progressDialog.dismiss();
                                    new ProductChoicesDialog(activity, results.getInt("id"),
                                            results.getJSONObject("product_choices")).show();
                                    return;
                                }
                                if (results.getBoolean("is_in_process")) {
                                    if (pollSeconds < pollTimeoutSeconds) {
                                        pollTransaction(client, id);
                                        return;
                                    }
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer.purge();
                                        pollTimer = null;
                                    }
                                }
                            }
                        }
                        onOrderFinished(id, response);
                        return;
                    } catch (JSONException ignored) {
                    }
                }
                onOrderFinished(id, null);
            }
        });
    }

    /**
     * Clears itself first so that later dismissals do not reopen the step. It then rebuilds the
     * step: couponDialogPending is already false, so show() runs the normal step selection and the
     * details view shows the new coupon.
     */
    private void onCouponDialogDismiss(DialogInterface dialogInterface) {
        sheet.setOnDismissListener(null);
        show();
    }

    /**
     * Prefills the code field with the current coupon. The coupon request and button wiring wait
     * for loadCoupons, which runs once the sheet is shown. Closing the sheet in any way (back,
     * selecting a coupon or applying a code) returns to the step through the dismiss listener.
     */
    private void showCouponDialog() {
        View view = View.inflate(activity, R.layout.order_coupon_dialog, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }
        EditText codeInput = view.findViewById(R.id.code);
        if (coupon != null) {
            codeInput.setText(coupon.getCode());
        }
        MaterialButton applyButton = view.findViewById(R.id.button);
        TextView titleView = view.findViewById(R.id.title);
        LinearLayout progressLayout = view.findViewById(R.id.progressLayout);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        CouponListAdapter adapter = new CouponListAdapter();
        recyclerView.setAdapter(adapter);
        sheet.setCancelable(true);
        sheet.setContentView(view);
        sheet.setOnDismissListener(dialogInterface -> onCouponDialogDismiss(dialogInterface));
        sheet.setOnShowListener(dialogInterface -> loadCoupons(view, toolbar, adapter, applyButton, codeInput,
                progressLayout, titleView, dialogInterface));
    }

    /**
     * show() reuses this same sheet and instance, so the coupon kept in this instance survives the
     * round trip. The details view is rebuilt afterwards, which also sets the payment method back
     * to balance.
     */
    private void openCouponDialog(View view) {
        couponDialogPending = true;
        sheet.dismiss();
        show();
    }

    private void closeCouponDialog(View view) {
        sheet.dismiss();
    }

    /**
     * The label picks the check area: the phone-number label fills the second set of views, any
     * other label the first. A non-empty array becomes one inflated row per inner [label, value]
     * pair, and a non-empty string becomes HTML text. Anything else, including an empty array or
     * string, hides the layout.
     */
    private void showCheckerResult(Object result, LinearLayout layout, String label) {
        if (!(result instanceof JSONArray) || ((JSONArray) result).length() <= 0) {
            if (!(result instanceof String)) {
                layout.setVisibility(View.GONE);
                return;
            }
            String text = (String) result;
            if (text.isEmpty()) {
                layout.setVisibility(View.GONE);
                return;
            }
            TextView textView = layout.findViewById(label.equals(activity.getString(R.string.phone_number))
                    ? R.id.checkerResult2Text : R.id.checkerResultText);
            // Html.fromHtml with a flags argument needs Android 7.0 (API 24), so older versions
            // use the one-argument form.
            textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
            textView.setVisibility(View.VISIBLE);
        } else {
            LinearLayout rowsLayout = layout.findViewById(label.equals(activity.getString(R.string.phone_number))
                    ? R.id.checkerResult2View : R.id.checkerResultView);
            try {
                for (int i = 0; i < ((JSONArray) result).length(); i++) {
                    JSONArray row = ((JSONArray) result).getJSONArray(i);
                    View item = View.inflate(activity, R.layout.order_details_billing_detail_item, null);
                    ((TextView) item.findViewById(R.id.text)).setText(row.getString(0));
                    ((TextView) item.findViewById(R.id.text2)).setText(row.getString(1));
                    rowsLayout.addView(item);
                }
                rowsLayout.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                rowsLayout.setVisibility(View.GONE);
            }
        }
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Dismissing the sheet triggers onCouponDialogDismiss, which returns to the step with the
     * chosen coupon.
     */
    private void onCouponSelected(CouponListAdapter adapter, int position) {
        coupon = adapter.getCoupon(position);
        sheet.dismiss();
    }

    /**
     * Reuses the address list layout with its empty state shown and the list hidden. The button
     * leads to the address screen in add mode.
     */
    private void showEmptyAddressDialog() {
        View view = View.inflate(activity, R.layout.order_shipping_dialog, null);
        view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        view.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        view.findViewById(R.id.close).setOnClickListener(v -> closeEmptyAddressDialog(v));
        view.findViewById(R.id.button).setOnClickListener(v -> addFirstAddress(v));
        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> expandEmptyAddressSheet(view, dialogInterface));
    }

    /**
     * An empty field clears the coupon. A code equal to the current coupon's code keeps that
     * coupon and its ref ID; a different code becomes a bare coupon with empty ref ID, title and
     * description. For example, choosing listed coupon A and then applying A keeps A's ref ID,
     * while typing B replaces it.
     */
    private void applyCouponCode(EditText codeInput, View view) {
        String code = codeInput.getText().toString();
        if (!code.isEmpty()) {
            if (coupon == null || !coupon.getCode().equals(code)) {
                coupon = new CouponListAdapter.Coupon().setCode(codeInput.getText().toString()).setRefId("")
                        .setTitle("").setDescription("").setActive(true);
            }
        } else {
            coupon = null;
        }
        sheet.dismiss();
    }

    /**
     * Opens a new checkout for the product that the inquiry returned, carrying over phone,
     * customer ID and the order listener, with the billing result preset as the check result. A
     * billing_details key decides the source: a non-empty array is used, and an empty one leaves
     * the result null without trying sn. Without that key, a non-empty sn string is used.
     */
    private void showInquiryResult(JSONObject transaction, Voucher inquiryVoucher) throws JSONException {
        OrderCheckout next = new OrderCheckout(activity);
        next.setVoucher(inquiryVoucher);
        Object result = null;
        if (transaction.has("billing_details")) {
            if (transaction.getJSONArray("billing_details").length() > 0) {
                result = transaction.getJSONArray("billing_details");
            }
        } else if (!transaction.getString("sn").isEmpty()) {
            result = transaction.getString("sn");
        }
        next.setCheckerResult(result);
        next.setPhone(phone);
        if (customerId != null) {
            next.setCustomerId(customerId);
        }
        if (orderListener != null) {
            next.setOnCheckoutListener(orderListener);
        }
        next.show();
    }

    /**
     * Runs from the coupon sheet's show listener, so the callbacks first check that the sheet is
     * still showing. It wires the back, list and apply buttons, then asks for coupons for the
     * voucher, phone, customer ID, quantity (0 as 1), courier and payment. Each result is added to
     * the adapter, and the title appears only when there is at least one.
     */
    private void loadCoupons(View view, Toolbar toolbar, CouponListAdapter adapter, MaterialButton applyButton,
            EditText codeInput, LinearLayout progressLayout, TextView titleView, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        toolbar.setNavigationOnClickListener(v -> closeCouponDialog(v));
        adapter.setOnCouponButtonClickListener(position -> onCouponSelected(adapter, position));
        applyButton.setOnClickListener(v -> applyCouponCode(codeInput, v));
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[coupon][product]", String.valueOf(voucher.getProductId()));
        params.put("requests[coupon][provider_id]", String.valueOf(voucher.getProviderId()));
        params.put("requests[coupon][voucher_id]", String.valueOf(voucher.getId()));
        params.put("requests[coupon][phone_number]", phone == null ? "" : phone);
        params.put("requests[coupon][customer_id]", customerId != null && !customerId.isEmpty() ? customerId : "");
        params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("requests[coupon][courier]", courier != null ? courier.getId() : "");
        params.put("requests[coupon][payment]", paymentMethod != null ? paymentMethod : "");
        new ApiClient(activity).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (((BottomSheetDialog) dialogInterface).isShowing()) {
                    try {
                        JSONObject object = new JSONObject(response);
                        progressLayout.setVisibility(View.GONE);
                        if (object.getBoolean("success")) {
                            if (object.has("coupon")) {
                                JSONObject couponInfo = object.getJSONObject("coupon");
                                if (couponInfo.getBoolean("success")) {
                                    JSONArray results = couponInfo.getJSONArray("results");
                                    if (results.length() > 0) {
                                        titleView.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < results.length(); i++) {
                                            JSONObject item = results.getJSONObject(i);
                                            adapter.addCoupon(new CouponListAdapter.Coupon().setCode(item.getString("code"))
                                                    .setRefId(item.getString("ref_id")).setTitle(item.getString("name"))
                                                    .setDescription(item.getString("description"))
                                                    .setActive(item.getBoolean("enabled")));
                                        }
                                    }
                                }
                            } else if (((BottomSheetDialog) dialogInterface).isShowing()) {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (((BottomSheetDialog) dialogInterface).isShowing()) {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the confirmation view from the product, voucher, shipping and check state. Each time
     * it runs it also sets paymentMethod back to balance.
     */
    private void showDetailsDialog() {
        View view = View.inflate(activity, R.layout.order_details_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.order_details);
        view.findViewById(R.id.dialogCloseButton).setOnClickListener(v -> closeDetailsDialog(v));
        if (favoriteListener != null) {
            ImageButton favoriteButton = view.findViewById(R.id.buttonFavorite);
            // The favorite state is read from the favorites table each time details are built.
            // toggleFavorite then keeps isFavorite in step with its own writes.
            isFavorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + voucher.getId(), null) != 0L;
            if (isFavorite) {
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
            }
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.setOnClickListener(v -> toggleFavorite(favoriteButton, v));
        }
        ImageView imageView = view.findViewById(R.id.imageView);
        if (productImage != null) {
            imageView.setImageDrawable(productImage);
        } else {
            imageView.setVisibility(View.GONE);
        }
        TextView productNameView = view.findViewById(R.id.productName);
        TextView providerNameView = view.findViewById(R.id.providerName);
        TextView voucherView = view.findViewById(R.id.voucher);
        TextView priceView = view.findViewById(R.id.price);
        TextView customerIdView = view.findViewById(R.id.customerId);
        TextView phoneView = view.findViewById(R.id.phoneNumber);
        productNameView.setText(productInfo.getName());
        ((TextView) view.findViewById(R.id.labelProviderName)).setText(productInfo.getProviderLabel());
        providerNameView.setText(voucher.getProviderName());
        ((TextView) view.findViewById(R.id.labelVoucher)).setText(productInfo.getVoucherLabel());
        voucherView.setText(voucher.getName());
        String description = session.getVoucherDescription(voucher.getProductId(), voucher.getId());
        if (description != null && !description.isEmpty()) {
            WebView webView = view.findViewById(R.id.webView);
            // Every link tap closes the sheet and hands the URL to the session's openUrl.
            // Returning true stops the WebView from loading it itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    sheet.dismiss();
                    session.openUrl(url);
                    return true;
                }
            });
            session.loadHtmlContent(activity, webView, description);
            view.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }
        TextView paymentAmountView;
        String paymentAmount;
        // courier is read here without a null check, so this branch assumes the courier was chosen
        // together with the address.
        if (shippingAddress != null) {
            ((TextView) view.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());
            ((TextView) view.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());
            String addressText = shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - "
                    + shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
            ((TextView) view.findViewById(R.id.shippingAddress)).setText(addressText);
            ((TextView) view.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) view.findViewById(R.id.courierCost)).setText(courier.getCostString());
            ((TextView) view.findViewById(R.id.etd)).setText(courier.getEstimation().substring(5));
            paymentAmountView = view.findViewById(R.id.paymentAmount);
            // With shipping, the amount shown is the courier's payment amount; without it, the
            // voucher's price string.
            paymentAmount = courier.getPaymentAmountString();
        } else {
            view.findViewById(R.id.shipment).setVisibility(View.GONE);
            paymentAmountView = view.findViewById(R.id.paymentAmount);
            paymentAmount = voucher.getPriceString();
        }
        paymentAmountView.setText(paymentAmount);
        if (voucher.getShipping() == 0) {
            boolean checkerStarted;
            if (productInfo.getCustomerIdLabel() != null) {
                customerIdView.setText(customerId);
                ((TextView) view.findViewById(R.id.labelCustomerId)).setText(productInfo.getCustomerIdLabel());
                MaterialButton checkerButton = view.findViewById(R.id.checkerButton);
                ProgressBar progressBar = view.findViewById(R.id.progressBar);
                LinearLayout resultLayout = view.findViewById(R.id.checkerResult);
                // A checker label starts the customer ID check at once through performClick, which
                // starts the counter and sends the request.
                if (voucher.getCheckerLabel() != null) {
                    checkerButton.setVisibility(View.VISIBLE);
                    checkerButton.setText(voucher.getCheckerLabel());
                    checkerButton.setOnClickListener(v -> startCustomerCheck(checkerButton, progressBar, resultLayout, v));
                    checkerButton.performClick();
                    checkerStarted = true;
                } else {
                    // Without a checker label, a preset result from an inquiry is still shown in
                    // the first check area.
                    if (checkerResult != null) {
                        checkCustomer(checkerButton, progressBar, resultLayout, productInfo.getCustomerIdLabel());
                    }
                    checkerStarted = false;
                }
            } else {
                ((LinearLayout) customerIdView.getParent().getParent()).setVisibility(View.GONE);
                checkerStarted = false;
            }
            if (productInfo.isPhoneRequired()) {
                phoneView.setText(this.phone);
                // The phone check starts by itself only when the customer ID check did not, so the
                // two are never both started here.
                if (!checkerStarted && voucher.getCheckerLabel() != null) {
                    MaterialButton checkerButton = view.findViewById(R.id.checkerButton2);
                    ProgressBar progressBar = view.findViewById(R.id.progressBar2);
                    LinearLayout resultLayout = view.findViewById(R.id.checkerResult2);
                    checkerButton.setVisibility(View.VISIBLE);
                    checkerButton.setText(voucher.getCheckerLabel());
                    checkerButton.setOnClickListener(v -> startPhoneCheck(checkerButton, progressBar, resultLayout, v));
                    checkerButton.performClick();
                }
            } else {
                ((LinearLayout) phoneView.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) customerIdView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) phoneView.getParent().getParent()).setVisibility(View.GONE);
        }
        // For quantity 3 at price 10000, the text reads the formatted 10000, then " x 3 = ", then
        // the formatted 30000. At quantity 0 or 1, the voucher's own price string is used.
        priceView.setText(quantity > 1 ? session.formatRupiah(voucher.getPrice()) + " x " + quantity + " = "
                + session.formatRupiah(voucher.getPrice() * quantity) : voucher.getPriceString());
        ArrayList<PaymentMethod> paymentMethods = session.getPayments();
        // With no payment methods configured, the order is paid from balance and no picker is
        // shown.
        if (paymentMethods.size() == 0) {
            paymentMethod = "balance";
            view.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
        } else {
            // Lookup in both directions: code to name and name to code
            Map<String, String> names = new HashMap<>();
            ArrayList<String> enabledNames = new ArrayList<>();
            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod method = paymentMethods.get(i);
                names.put(method.getCode(), method.getName());
                names.put(method.getName(), method.getCode());
                if (!method.isDisabled()) {
                    enabledNames.add(method.getName());
                }
            }
            paymentMethod = "balance";
            TextView selectedPaymentView = view.findViewById(R.id.selectedPaymentName);
            // Starts from the balance method's display name, found by looking up the balance code
            // in the two-way map.
            selectedPaymentView.setText(names.get("balance"));
            // The picker row stays inactive when balance is the only enabled method. Otherwise,
            // tapping the row opens the payment list.
            if (enabledNames.size() == 1 && enabledNames.get(0).equals(names.get("balance"))) {
                view.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.selectedPaymentLayout)
                        .setOnClickListener(v -> openPaymentDialog(paymentMethods, selectedPaymentView, v));
            }
        }
        TextView couponView = view.findViewById(R.id.coupon);
        if (coupon != null) {
            couponView.setText(coupon.getCode());
        }
        couponView.setOnClickListener(v -> openCouponDialog(v));
        MaterialCheckBox notificationCheckBox = view.findViewById(R.id.checkbox);
        TextInputEditText notificationInput = view.findViewById(R.id.notification);
        TextInputLayout notificationLayout = (TextInputLayout) notificationInput.getParent().getParent();
        // For one specific host, the product, provider and price rows are hidden, and an optional
        // notification number field is offered instead.
        if (session.getHost().equals("reseller.example")) {
            ((LinearLayout) productNameView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) providerNameView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) priceView.getParent().getParent()).setVisibility(View.GONE);
            view.findViewById(R.id.notificationDivider).setVisibility(View.VISIBLE);
            ((LinearLayout) notificationCheckBox.getParent()).setVisibility(View.VISIBLE);
            notificationInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    notificationLayout.setErrorEnabled(false);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            notificationLayout.setEndIconOnClickListener(v -> pickNotificationNumber(notificationInput, v));
            notificationCheckBox.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> toggleNotificationField(notificationLayout, buttonView, isChecked));
        }
        MaterialButton buyButton = view.findViewById(R.id.buttonBuy);
        // Read this as: (phone present or not required) and (no customer ID label or ID present),
        // or else the voucher ships. For example, a required phone left empty disables the button
        // unless the voucher ships.
        buyButton.setEnabled((!this.phone.isEmpty() || !productInfo.isPhoneRequired())
                && (productInfo.getCustomerIdLabel() == null || !customerId.isEmpty()) || voucher.getShipping() != 0);
        // Product IDs starting with rental or sewa get the rent label. Otherwise, a donasi product
        // ID, or a voucher name starting with cek or bayar (in any case), picks its own label;
        // anything else keeps the layout's default text.
        if (!voucher.getProductId().startsWith("rental") && !voucher.getProductId().startsWith("sewa")) {
            if (voucher.getProductId().startsWith("donasi")) {
                buyButton.setText(R.string.donation_now);
            } else if (voucher.getName().toLowerCase().startsWith("cek")) {
                buyButton.setText(R.string.cek_now);
            } else if (voucher.getName().toLowerCase().startsWith("bayar")) {
                buyButton.setText(R.string.bayar_now);
            }
        } else {
            buyButton.setText(R.string.rent_now);
        }
        buyButton.setOnClickListener(v -> onBuyClicked(notificationCheckBox, notificationInput, notificationLayout, v));
        // Any status other than 1 overrides the label chosen above and disables buying.
        if (voucher.getStatus() != 1) {
            buyButton.setText(activity.getString(R.string.not_available));
            buyButton.setEnabled(false);
        }
        this.sheet.setContentView(view);
        this.sheet.setOnShowListener(dialogInterface -> expandDetailsSheet(view, dialogInterface));
    }

    private void closeEmptyAddressDialog(View view) {
        sheet.dismiss();
    }

    /**
     * Shows the customer ID field only when the product has a label for it, and the phone field
     * only when the product requires it. When the phone field is hidden, the customer ID field's
     * Done action is used instead. The pick icons work only with a listener. The next button and
     * the phone field's Done action share one validation.
     */
    private void showPhoneDialog() {
        View view = View.inflate(activity, R.layout.order_phone_number_dialog, null);
        TextInputEditText customerIdInput = view.findViewById(R.id.customerId);
        TextInputLayout customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
        if (productInfo.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(productInfo.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            Drawable icon = this.endIconDrawable;
            if (icon != null) {
                customerIdLayout.setEndIconDrawable(icon);
            }
            customerIdLayout.setEndIconTintList(AppCompatResources.getColorStateList(activity, R.color.colorPrimary));
            customerIdInput.requestFocus();
        }
        TextInputEditText phoneInput = view.findViewById(R.id.phoneNumber);
        TextInputLayout phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        if (!productInfo.isPhoneRequired()) {
            phoneLayout.setVisibility(View.GONE);
            if (productInfo.getCustomerIdLabel() != null) {
                customerIdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (!customerIdInput.isFocused()) {
            // Focus goes to the phone field only when the customer ID field did not already take
            // it.
            phoneInput.requestFocus();
        }
        if (orderListener != null) {
            customerIdLayout.setEndIconOnClickListener(v -> pickCustomerId(customerIdInput, v));
            phoneLayout.setEndIconOnClickListener(v -> pickPhoneNumber(phoneInput, v));
        }
        // Prefill order: defaultPhone wins over the saved last_phone, and both put the cursor at
        // the end of the text.
        String lastPhone = session.getPrefs().getString("last_phone", null);
        if (defaultCustomerId != null) {
            customerIdInput.setText(defaultCustomerId);
            customerIdInput.setSelection(defaultCustomerId.length());
        }
        if (defaultPhone != null) {
            phoneInput.setText(defaultPhone);
            lastPhone = defaultPhone;
            phoneInput.setSelection(lastPhone.length());
        } else if (lastPhone != null) {
            phoneInput.setText(lastPhone);
            phoneInput.setSelection(lastPhone.length());
        }
        phoneInput.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(customerIdInput, phoneInput,
                customerIdLayout, phoneLayout, v, actionId, event));
        FloatingActionButton nextButton = view.findViewById(R.id.next);
        nextButton.setColorFilter(Color.WHITE);
        // While the keyboard is visible, the floating next button is hidden and the Done action
        // takes its place.
        KeyboardUtils.addVisibilityListener(activity, visible -> togglePhoneNextButton(nextButton, visible));
        nextButton.setOnClickListener(v -> onPhoneNext(customerIdInput, phoneInput, customerIdLayout, phoneLayout, v));
        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> expandPhoneSheet(view, dialogInterface));
    }

    private void addFirstAddress(View view) {
        sheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * Submitting adds the PIN to the same map and re-enters submitOrder, which now passes the PIN
     * check. Cancelling only closes the dialog, and no order is sent.
     */
    private void showPinDialog(Map<String, String> params) {
        new PinDialog(activity).setListener(new PinDialog.PinListener() {
            @Override
            public void onCancel(PinDialog pinDialog) {
                pinDialog.dismiss();
            }

            @Override
            public void onSubmit(PinDialog pinDialog, String pin) {
                pinDialog.dismiss();
                params.put("pin", pin);
                submitOrder(params);
            }
        }).show();
    }

    private static void expandEmptyAddressSheet(View view, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }

    /**
     * Prefills the voucher's minimum and puts the cursor after the first character. The
     * quantity_helper text, with {MIN} and {MAX} replaced by the voucher's limits, is shown as the
     * error for values outside the range.
     */
    private void showQuantityDialog() {
        View view = View.inflate(activity, R.layout.order_quantity_dialog, null);
        TextInputEditText quantityInput = view.findViewById(R.id.quantity);
        quantityInput.setText(String.valueOf(voucher.getMinQuantity()));
        quantityInput.setSelection(1);
        TextInputLayout quantityLayout = (TextInputLayout) quantityInput.getParent().getParent();
        String helperText = activity.getString(R.string.quantity_helper)
                .replace("{MIN}", String.valueOf(voucher.getMinQuantity()))
                .replace("{MAX}", String.valueOf(voucher.getMaxQuantity()));
        quantityInput.setOnEditorActionListener(
                (v, actionId, event) -> onQuantityEditorAction(quantityInput, quantityLayout, helperText, v, actionId, event));
        FloatingActionButton nextButton = view.findViewById(R.id.next);
        nextButton.setColorFilter(Color.WHITE);
        KeyboardUtils.addVisibilityListener(activity, visible -> toggleQuantityNextButton(nextButton, visible));
        nextButton.setOnClickListener(v -> onQuantityNext(quantityInput, quantityLayout, helperText, v));
        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> expandQuantitySheet(view, dialogInterface));
    }

    private void closeDetailsDialog(View view) {
        sheet.dismiss();
    }

    /**
     * Loads every stored address into memory, highest ID first, before closing the cursor. The
     * lint suppression covers getColumnIndex, which can return -1 when a column is missing.
     */
    @SuppressLint("Range")
    private void showAddressDialog() {
        View view = View.inflate(activity, R.layout.order_shipping_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ArrayList<Address> addresses = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        int count = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            Address address = new Address();
            address.setId(cursor.getInt(cursor.getColumnIndex("id")));
            address.setName(cursor.getString(cursor.getColumnIndex("name")));
            address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
            address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
            address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
            address.setCity(cursor.getString(cursor.getColumnIndex("city")));
            address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
            address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            addresses.add(address);
            cursor.moveToNext();
        }
        cursor.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<AddressViewHolder>() {
            // Stores the address on this instance, closes the sheet and asks for shipping costs.
            // The courier picker then carries both values on to details.
            private void selectAddress(Address address, View itemView) {
                shippingAddress = address;
                sheet.dismiss();
                loadShippingCosts();
            }

            @Override
            public void onBindViewHolder(AddressViewHolder holder, int position) {
                Address address = addresses.get(position);
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.receiver.setText(address.getName());
                holder.phone.setText(address.getPhone());
                String text = address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " "
                        + address.getPostalCode();
                holder.address.setText(text);
                holder.itemView.setOnClickListener(v -> selectAddress(address, v));
            }

            @Override
            public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.shipping_address_list, parent, false);
                return new AddressViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return addresses.size();
            }
        });
        view.findViewById(R.id.close).setOnClickListener(v -> closeAddressDialog(v));
        view.findViewById(R.id.button).setOnClickListener(v -> addAddress(v));
        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> expandAddressSheet(view, dialogInterface));
    }

    /**
     * Deletes or inserts the favorites row for this voucher ID, swaps the icon and shows a toast,
     * then notifies the listener. The listener is non-null because the button is only shown when
     * one is set.
     */
    private void toggleFavorite(ImageButton favoriteButton, View view) {
        int messageId;
        if (isFavorite) {
            isFavorite = false;
            database.delete("favorites", "voucher_id=" + voucher.getId(), null);
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_border_black_24dp));
            messageId = R.string.deleted_from_favorites;
        } else {
            isFavorite = true;
            ContentValues values = new ContentValues();
            values.put("product_id", voucher.getProductId());
            values.put("provider_id", voucher.getProviderId());
            values.put("voucher_id", voucher.getId());
            database.insert("favorites", null, values);
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
            messageId = R.string.added_to_favorites;
        }
        ToastHelper.makeToast(activity, activity.getString(messageId), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        favoriteListener.onChanged(voucher.getId(), isFavorite);
    }

    /**
     * Each click sets the counter back to 1 and assigns a new Timer over any earlier one, then
     * runs the check with the customer ID label.
     */
    private void startCustomerCheck(MaterialButton button, ProgressBar progressBar, LinearLayout resultLayout,
            View view) {
        pollSeconds = 1;
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollSeconds += 1;
            }
        }, 0L, 1000L);
        checkCustomer(button, progressBar, resultLayout, productInfo.getCustomerIdLabel());
    }

    /**
     * Same as startCustomerCheck, but it passes the phone-number label, which makes
     * showCheckerResult fill the second check area.
     */
    private void startPhoneCheck(MaterialButton button, ProgressBar progressBar, LinearLayout resultLayout,
            View view) {
        pollSeconds = 1;
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollSeconds += 1;
            }
        }, 0L, 1000L);
        checkCustomer(button, progressBar, resultLayout, activity.getString(R.string.phone_number));
    }

    private void openPaymentDialog(ArrayList<PaymentMethod> methods, TextView selectedPaymentView, View view) {
        showPaymentDialog(methods, selectedPaymentView);
    }

    /**
     * Lets the host fill the notification number; nothing happens when no listener is set.
     */
    private void pickNotificationNumber(TextInputEditText input, View view) {
        if (orderListener != null) {
            orderListener.onPickPhoneNumber(input);
        }
    }

    /**
     * The notification number field is visible only while its box is checked.
     */
    private static void toggleNotificationField(TextInputLayout layout, CompoundButton button, boolean checked) {
        layout.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    /**
     * When the notification box is checked, the number must have at least 8 characters; for
     * example, "0812345" (7 characters) is rejected with an error. When the box is unchecked, an
     * empty string is sent.
     */
    private void onBuyClicked(MaterialCheckBox notificationCheckBox, TextInputEditText notificationInput,
            TextInputLayout notificationLayout, View view) {
        String smsNotification;
        if (notificationCheckBox.isChecked()) {
            if (notificationInput.getText() == null || notificationInput.getText().toString().length() < 8) {
                notificationLayout.setError(activity.getString(R.string.error_wa));
                notificationLayout.setErrorEnabled(true);
                return;
            }
            smsNotification = notificationInput.getText().toString();
        } else {
            smsNotification = "";
        }
        createOrder(voucher.getId(), smsNotification);
    }

    /**
     * Sets the peek height to the full content height so the whole details view opens without
     * dragging.
     */
    private static void expandDetailsSheet(View view, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }

    private static void togglePhoneNextButton(FloatingActionButton button, boolean keyboardVisible) {
        button.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Click path for the same checks and field updates as onPhoneEditorAction's Done handling.
     */
    private void onPhoneNext(TextInputEditText customerIdInput, TextInputEditText phoneInput,
            TextInputLayout customerIdLayout, TextInputLayout phoneLayout, View view) {
        CharSequence customerIdText = customerIdInput.getText();
        CharSequence phoneText = phoneInput.getText();
        if (phoneText != null) {
            SharedPreferences.Editor editor = session.getPrefs().edit();
            editor.putString("last_phone", phoneText.toString()).apply();
        }
        if (productInfo.getCustomerIdLabel() != null && (customerIdText == null || customerIdText.length() == 0)) {
            customerIdLayout.setError(activity.getString(R.string.error_field_empty)
                    .replace("{FIELD}", productInfo.getCustomerIdLabel()));
        } else if (productInfo.isPhoneRequired() && (phoneText == null || phoneText.length() == 0)) {
            phoneLayout.setError(activity.getString(R.string.error_field_empty)
                    .replace("{FIELD}", activity.getString(R.string.phone_number)));
            phoneLayout.setErrorEnabled(true);
        } else {
            if (productInfo.isPhoneRequired()) {
                phone = phoneText != null ? phoneText.toString() : "";
            }
            if (customerIdText != null) {
                customerId = customerIdText.toString();
            }
            showNextStep();
        }
    }

    /**
     * Row views for one stored shipping address: divider, receiver, phone and address text.
     */
    static class AddressViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView receiver;
        private final TextView phone;
        private final TextView address;

        AddressViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            receiver = view.findViewById(R.id.shippingReceiver);
            phone = view.findViewById(R.id.shippingPhone);
            address = view.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Row views for one payment method. The icon is shown only for disabled methods.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final ImageView icon;

        PaymentViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            name = view.findViewById(R.id.name);
            icon = view.findViewById(R.id.icon);
        }
    }

    /**
     * Row views for one courier option: name, estimation and cost.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final TextView estimation;
        private final TextView cost;

        CourierViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            name = view.findViewById(R.id.name);
            estimation = view.findViewById(R.id.estimation);
            cost = view.findViewById(R.id.cost);
        }
    }
}
