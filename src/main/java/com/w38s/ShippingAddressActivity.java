/*
 * Shows the saved shipping addresses from the local SQLite table "shipping_address", lets the user
 * add one through a bottom-sheet form, and lets them delete addresses one at a time (by swipe or
 * popup menu) or all at once. onCreate loads the rows newest-first into the inner adapter. The add
 * form takes its province and city choices from the session's region list and records the picks in
 * selectedProvince and selectedCity, which saveAddress then checks and stores. A single delete
 * removes the row from the list at once, but removes it from the table only when its snackbar is
 * dismissed, keyed by selectedId. If the table was empty when the screen was created, no adapter
 * exists, so adding an address or deleting all restarts the activity to rebuild the screen.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import java.util.ArrayList;

import app.core.AppDbHelper;
import app.core.SwipeActionDecorator;
import app.core.ToastHelper;
import app.dialogs.AlertDialogBuilder;
import app.model.Address;
import app.model.City;
import app.model.Province;

public class ShippingAddressActivity extends BaseActivity {
    /**
     * Opened once in onCreate and used for every count, query, insert and delete on this screen.
     */
    SQLiteDatabase database;
    /**
     * Stays null when the table had no rows in onCreate; saveAddress checks for null to choose
     * between appending to the list and restarting the activity.
     */
    ShippingAddressAdapter adapter;
    /**
     * Id of the row waiting to be deleted when its snackbar is dismissed. 0 means no row is
     * pending, and undo resets it to 0.
     */
    int selectedId;
    /**
     * Index into the session's province list, not a province id; onProvinceSelected sets it and
     * saveAddress reads it.
     */
    private int selectedProvince;
    /**
     * Index into the cities of the province at selectedProvince; it is reset to 0 whenever a new
     * province is chosen.
     */
    private int selectedCity;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both entries go to the overflow menu, one to delete all addresses and one to show the
        // info dialog.
        MenuItem menuItem;
        (menuItem = menu.add(R.string.delete_all)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setOnMenuItemClickListener(item -> {
            confirmDeleteAll();
            return true;
        });
        (menuItem = menu.add(R.string.informations)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setIcon(R.drawable.ic_delete_forever_white_24dp);
        menuItem.setOnMenuItemClickListener(item -> {
            showInfoDialog();
            return true;
        });
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("Range")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Fades the screen in; onBackPressed uses the same fade on the way out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.shipping_address_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.database = new AppDbHelper(context).getReadableDatabase();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setColorFilter(Color.WHITE);
        fab.setOnClickListener(view1 -> {
            // The limit is checked on every tap, so with 50 stored rows an error toast appears
            // instead of the form. The {MAX} placeholder in the message is replaced with 50.
            long count = DatabaseUtils.queryNumEntries(database, "shipping_address");
            if (count >= 50) {
                ToastHelper.makeToast(
                        ShippingAddressActivity.this.context,
                        getString(R.string.shipping_address_error_max).replace("{MAX}", String.valueOf(50)),
                        Toast.LENGTH_SHORT,
                        ToastHelper.TYPE_ERROR
                ).show();
            } else {
                showAddDialog();
            }
        });

        // The row count at creation decides the layout: the empty view when it is 0, otherwise the
        // list and its adapter.
        long count = DatabaseUtils.queryNumEntries(database, "shipping_address");

        if (count == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            RecyclerView recyclerView = findViewById(R.id.recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            adapter = new ShippingAddressAdapter();
            recyclerView.setAdapter(adapter);

            // Swipe handling is attached only here, because it needs the adapter that exists only
            // when rows are present.
            setupSwipeToDelete(recyclerView);

            // Newest rows come first because addItem appends, so display order follows the query
            // order.
            Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);

            // The loop runs exactly getCount() times after moveToFirst, so each row is read once
            // and the cursor never moves past the last row.
            int rows = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < rows; i++) {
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

                adapter.addItem(address);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // An intent extra "add" opens the form straight away. saveAddress relaunches with this
        // extra set to false, so the form does not open again.
        if (getIntent().getBooleanExtra("add", false)) {
            showAddDialog();
        }
    }

    private void showInfoDialog()
    {
        // An information dialog whose only button just closes it.
        new AlertDialogBuilder(context)
                .withTitleRes(R.string.informations)
                .setMessage(getString(R.string.shipping_address_info))
                .withPositiveButton(R.string.close, (dialog, which) -> {

                })
                .show();
    }

    private void showAddDialog()
    {
        // The form lives in a bottom sheet; its field, dropdown and button listeners are all wired
        // before it is shown.
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.shipping_address_add_dialog, null);

        final TextInputEditText    nameInput = view.findViewById(R.id.name);
        final TextInputEditText     phoneNumberInput = view.findViewById(R.id.phoneNumber);
        final AutoCompleteTextView provinceInput = view.findViewById(R.id.provinsi);
        final AutoCompleteTextView  cityInput = view.findViewById(R.id.kota);
        final TextInputEditText     postalCodeInput = view.findViewById(R.id.kodePos);
        final TextInputEditText     addressLine1 = view.findViewById(R.id.alamat);
        // provinceNames is filled in the same order as provinces, so an index in one list points
        // to the same province in the other.
        ArrayList<Province> provinces = session.getRegions();
        ArrayList<String>  provinceNames = new ArrayList<>();
        ArrayList<String>        cityNames = new ArrayList<>();

        for (int i = 0; i < provinces.size(); i++) {
            provinceNames.add(provinces.get(i).getName());
        }

        ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, provinceNames);
        provinceInput.setAdapter(adapter);
        // The index comes from the chosen text in the full provinceNames list, not from the click
        // position. The dropdown filters as the user types, so the click position counts only the
        // filtered entries. For example, picking the only match for a typed prefix gives position
        // 0, while indexOf gives its real place in the full list.
        provinceInput.setOnItemClickListener((parent, view1, position, id) -> {
            onProvinceSelected(cityInput, postalCodeInput, cityNames, provinces, parent, view1, provinceNames.indexOf(provinceInput.getText().toString()), id);
        });

        // cityNames is filled again in place by onProvinceSelected, so this lambda always searches
        // the current province's cities.
        cityInput.setOnItemClickListener((parent, view1, position, id) -> {
            onCitySelected(postalCodeInput, parent, view1, cityNames.indexOf(cityInput.getText().toString()), id);
        });

        view.findViewById(R.id.saveAddress).setOnClickListener(v -> saveAddress(
                nameInput,
                phoneNumberInput,
                provinceInput,
                cityInput,
                postalCodeInput,
                addressLine1,
                provinces,
                v
        ));

        dialog.setContentView(view);
        // Peek height and the close button are set up in the show listener, once the sheet
        // container exists inside the shown dialog.
        dialog.setOnShowListener(d -> {
            setupBottomSheet(view, d);
        });
        dialog.show();
    }

    /**
     * Finds the dialog's bottom-sheet container. If it is present, sets its peek height to the
     * form view's height so the sheet first opens showing the whole form. The form's close button
     * then dismisses the dialog.
     */
    private static void setupBottomSheet(View view, DialogInterface dialog)
    {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                .findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }

        view.findViewById(R.id.close).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Clears the city and postal code, because they belonged to the previous province. It then
     * fills cityNames again from the chosen province and gives the city field a new adapter.
     */
    void onProvinceSelected(AutoCompleteTextView cityInput, TextInputEditText postalCodeInput, ArrayList<String> cityNames, ArrayList<Province> provinces, AdapterView<?> parent, View view, int position, long id)
    {
        cityInput.setText("");
        postalCodeInput.setText("");
        // The list is cleared in place, not replaced, because the city click listener in
        // showAddDialog captured this same list object.
        cityNames.clear();

        Province province = provinces.get(position);
        selectedProvince = position;
        // The city index goes back to the first city, so it can never point past the end of a
        // shorter city list.
        selectedCity = 0;

        ArrayList<City> cities = province.getCities();

        for (int i = 0; i < cities.size(); i++) {
            City city = cities.get(i);
            cityNames.add(city.getName());
        }

        ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, cityNames);
        cityInput.setAdapter(adapter);
    }

    private void onCitySelected(final TextInputEditText postalCodeInput, AdapterView<?> parent, View view, int position, long id)
    {
        // Stores the city's index in the full cityNames list and clears any postal code typed for
        // the previous city.
        selectedCity = position;
        postalCodeInput.setText("");
    }

    /**
     * Every check runs even after one fails, so all bad fields are marked in one pass. Each error
     * is set on the TextInputLayout two parents above the input. Nothing is written to the table
     * unless all checks pass.
     */
    private void saveAddress(
            final TextInputEditText nameInput,
            final TextInputEditText phoneNumberInput,
            final AutoCompleteTextView provinceInput,
            final AutoCompleteTextView cityInput,
            final TextInputEditText postalCodeInput,
            final TextInputEditText addressLine1,
            ArrayList<Province> provinces,
            View view
    ) {
        CharSequence name = nameInput.getText();
        CharSequence phone = phoneNumberInput.getText();
        String province = provinceInput.getText().toString();
        String city = cityInput.getText().toString();
        CharSequence code = postalCodeInput.getText();
        CharSequence address = addressLine1.getText();
        boolean error = false;

        if (name == null || name.length() == 0) {
            error = true;
            ((TextInputLayout) nameInput.getParent().getParent()).setError(getString(R.string.error_recipient_name_empty));
        }

        if (phone == null || phone.length() == 0) {
            error = true;
            ((TextInputLayout) phoneNumberInput.getParent().getParent()).setError(getString(R.string.error_shipping_phone));
        }

        // The text must equal the name at selectedProvince. Text typed by hand that does not match
        // the last province picked from the dropdown is rejected, even if it is a real province
        // name.
        if (province.isEmpty() || !province.equals(provinces.get(selectedProvince).getName())) {
            error = true;
            ((TextInputLayout) provinceInput.getParent().getParent()).setError(getString(R.string.error_shipping_province));
        }

        // The city text must match the city at selectedCity inside the province at
        // selectedProvince, so a city left over from another province fails.
        if (city.isEmpty() || !city.equals(provinces.get(selectedProvince).getCities().get(selectedCity).getName())) {
            error = true;
            ((TextInputLayout) cityInput.getParent().getParent()).setError(getString(R.string.error_shipping_city));
        }

        // The postal code must be exactly 5 characters: "12345" passes, while "1234" and "123456"
        // both fail.
        if (code == null || code.length() != 5) {
            error = true;
            ((TextInputLayout) postalCodeInput.getParent().getParent()).setError(getString(R.string.error_postal_code_length));
        }

        if (address == null || address.length() == 0) {
            error = true;
            ((TextInputLayout) addressLine1.getParent().getParent()).setError(getString(R.string.error_shipping_address));
        }

        if (!error) {
            String value = phone.toString();
            // Removes every character that is not a digit or a dot. For example, "+62 812-345"
            // becomes "62812345", and the prefix rule below then turns it into "0812345".
            value = value.replaceAll("[^\\d.]", "");

            // Turn the international "628..." prefix into the local "08..." form
            if (value.length() >= 3 && value.startsWith("628")) {
                value = "08" + value.substring(3);
            }

            phone = value;

            // The province and city ids are stored together with their display names. The names
            // come from the fields, which have already been checked to match the picked entries.
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name.toString());
            contentValues.put("phone", phone.toString());
            contentValues.put("province_id", provinces.get(selectedProvince).getId());
            contentValues.put("province", province);
            contentValues.put("city_id", provinces.get(selectedProvince).getCities().get(selectedCity).getId());
            contentValues.put("city", city);
            contentValues.put("postal_code", code.toString());
            contentValues.put("address", address.toString());

            // The row id returned by insert becomes the id of the new list item, so a later swipe
            // deletes that exact row.
            long rowId = database.insert("shipping_address", null, contentValues);

            ToastHelper.makeToast(
                    context,
                    getString(R.string.shipping_address_added),
                    Toast.LENGTH_SHORT,
                    ToastHelper.TYPE_SUCCESS
            ).show();

            // If the list is on screen, the new address is appended to its end from the values
            // just stored, without reading the table again.
            if (adapter != null) {
                Address addressModel = new Address();
                addressModel.setId((int) rowId);
                addressModel.setName(contentValues.getAsString("name"));
                addressModel.setPhone(contentValues.getAsString("phone"));
                addressModel.setProvinceId(contentValues.getAsInteger("province_id"));
                addressModel.setProvince(contentValues.getAsString("province"));
                addressModel.setCityId(contentValues.getAsInteger("city_id"));
                addressModel.setCity(contentValues.getAsString("city"));
                addressModel.setPostalCode(contentValues.getAsString("postal_code"));
                addressModel.setAddress(contentValues.getAsString("address"));

                adapter.addItem(addressModel);
            } else {
                // If there was no list because the table was empty at creation, the activity
                // relaunches with "add" set to false. onCreate then builds the list from the table
                // without opening the form again.
                startActivity(getIntent().putExtra("add", false));
                finish();
            }
        }
    }

    private void setupSwipeToDelete(RecyclerView recyclerView)
    {
        // No drag directions and both horizontal swipe directions, so rows can be swiped away but
        // never reordered.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // Clears the pending id so the dismissal callback deletes nothing, then puts the item
            // back at its old position.
            private void undoDelete(int index, Address item, View view) {
                selectedId = 0;
                adapter.insertItem(index, item);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                // The position is read before removal; the undo action uses it to put the item
                // back where it was.
                int index = holder.getAdapterPosition();
                Address item = adapter.getItem(index);
                adapter.removeItem(index);

                Snackbar snackbar = Snackbar
                        .make(holder.itemView, R.string.shipping_address_deleted, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel, view1 -> undoDelete(index, item, view1));
                // The row is deleted from the database only once the snackbar is dismissed without undo
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        // selectedId was set when this snackbar was shown and reset to 0 if undo
                        // was tapped, so only a dismissal without undo deletes the row.
                        if (selectedId != 0) {
                            database.delete("shipping_address", "id=" + selectedId, null);
                            long count = DatabaseUtils.queryNumEntries(database, "shipping_address");

                            // When the last row is deleted, the empty view is shown above the
                            // now-empty list.
                            if (count == 0) {
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        // The pending id is set when the snackbar appears, not when the swipe
                        // happens.
                        selectedId = item.getId();
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger-colored background and the delete icon behind the row as it
                // slides. The default drawing that follows then moves the row itself.
                new SwipeActionDecorator.Builder(context, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.danger))
                        .setIcon(R.drawable.ic_delete_forever_white_24dp)
                        .build()
                        .draw();
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // Swiping stays active for the whole life of the list.
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Deleting all happens only after the user confirms with Yes; No does nothing.
     */
    private void confirmDeleteAll()
    {
        new AlertDialogBuilder(context)
                .withTitleRes(R.string.delete_all)
                .setMessage(getString(R.string.confirm_message_1))
                .withPositiveButton(R.string.yes, (dialog, which) -> deleteAllAddresses(dialog, which))
                .withNegativeButton(R.string.no, (dialog, which) -> onCancelDelete(dialog, which))
                .show();
    }

    private void deleteAllAddresses(DialogInterface dialog, int which)
    {
        // A null where clause deletes every row in the table.
        database.delete("shipping_address", null, null);

        ToastHelper.makeToast(
                context,
                getString(R.string.shipping_address_deleted),
                Toast.LENGTH_SHORT,
                ToastHelper.TYPE_SUCCESS
        ).show();

        // Restarting with the same intent runs onCreate again, which now finds 0 rows and shows
        // the empty view.
        startActivity(getIntent());
        finish();
    }

    /**
     * Declining the dialog leaves the table and the list unchanged.
     */
    private static void onCancelDelete(DialogInterface dialog, int which)
    {

    }

    private static void dismissDialog(DialogInterface dialog, View view)
    {
        dialog.dismiss();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Uses the same fade as on entry for leaving the screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Keeps the addresses in display order and notifies the RecyclerView of each change, so rows
     * animate without a full reload.
     */
    class ShippingAddressAdapter extends RecyclerView.Adapter<ShippingAddressAdapter.AddressViewHolder>
    {
        /**
         * Item indices here match adapter positions; removeItem and insertItem rely on that.
         */
        ArrayList<Address> items = new ArrayList<>();

        public void addItem(Address item) {
            items.add(item);
            // The new item's position is the last index, so with 3 items after appending it
            // reports position 2.
            notifyItemInserted(getItemCount() - 1);
        }

        public Address getItem(int index) {
            return items.get(index);
        }

        @Override
        public void onBindViewHolder(final AddressViewHolder holder, int position) {
            final Address address = items.get(position);

            holder.receiverView.setText(address.getName());
            holder.phoneView.setText(address.getPhone());

            // Shows the address on one line, for example "Province, City, 12345 street".
            String shippingAddress = address.getProvince()
                    + ", " + address.getCity()
                    + ", " + address.getPostalCode()
                    + " " + address.getAddress();

            holder.addressView.setText(shippingAddress);
            // The delete button opens a one-item popup menu. Choosing Delete follows the same
            // remove-now, delete-on-dismiss flow as swiping.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    popup.getMenu().add(R.string.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read when the item is clicked, not when the row was
                            // bound, so it stays correct after earlier rows have been removed or
                            // inserted.
                            int index = holder.getAdapterPosition();
                            removeItem(index);

                            Snackbar snackbar = Snackbar
                                    .make(holder.itemView, R.string.shipping_address_deleted, Snackbar.LENGTH_LONG);
                            // Undo clears the pending id and puts the address back at the index it
                            // was removed from.
                            snackbar.setAction(R.string.cancel, view1 -> {
                                selectedId = 0;
                                adapter.insertItem(index, address);
                            });
                            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                @Override
                                public void onDismissed(Snackbar transientBottomBar, int event)
                                {
                                    super.onDismissed(transientBottomBar, event);

                                    if (selectedId != 0) {
                                        database.delete("shipping_address", "id=" + selectedId, null);
                                        long count = DatabaseUtils.queryNumEntries(database, "shipping_address");

                                        if (count == 0) {
                                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                @Override
                                public void onShown(Snackbar snackbar)
                                {
                                    super.onShown(snackbar);
                                    // As with swiping, the pending id is set when the snackbar
                                    // appears, and it is read when the snackbar is dismissed.
                                    selectedId = address.getId();
                                }
                            });
                            snackbar.setActionTextColor(Color.YELLOW);
                            snackbar.show();
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated without attaching it to the parent; the RecyclerView attaches
            // it itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shipping_address_list2, parent, false);
            return new AddressViewHolder(v);
        }

        public void removeItem(int index) {
            items.remove(index);
            notifyItemRemoved(index);
            // Every row after the removed one moves up by one position, so those rows are bound
            // again to refresh the positions held by their click listeners.
            notifyItemRangeChanged(index, items.size());
        }

        public void insertItem(int index, Address item) {
            items.add(index, item);
            notifyItemInserted(index);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once when it is created, so binding only sets text and
         * listeners.
         */
        class AddressViewHolder extends RecyclerView.ViewHolder {
            private final TextView receiverView;
            private final TextView phoneView;
            private final TextView addressView;
            private final ImageButton deleteButton;

            AddressViewHolder(View itemView) {
                super(itemView);

                receiverView = itemView.findViewById(R.id.shippingReceiver);
                phoneView = itemView.findViewById(R.id.shippingPhone);
                addressView = itemView.findViewById(R.id.shippingAddress);
                deleteButton = itemView.findViewById(R.id.button);
            }
        }
    }
}
