/*
 * Forwards an item click from a province drop-down to the shipping address screen. It holds the
 * views and both lists, then passes them together with the click details to
 * ShippingAddressActivity.onProvinceSelected, which does the actual handling.
 */
package com.w38s;

import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public final class AddressItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    public final ShippingAddressActivity activity;
    public final AutoCompleteTextView autoCompleteView;
    public final TextInputEditText editText;
    public final ArrayList cityNames;
    public final ArrayList provinces;

    public AddressItemClickListener(ShippingAddressActivity activity, AutoCompleteTextView autoCompleteView, TextInputEditText editText, ArrayList cityNames, ArrayList provinces) {
        this.activity = activity;
        this.autoCompleteView = autoCompleteView;
        this.editText = editText;
        this.cityNames = cityNames;
        this.provinces = provinces;
    }

    @Override
    public final void onItemClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        // All five stored references go with each click, so the activity can handle any drop-down
        // with one shared method.
        activity.onProvinceSelected(autoCompleteView, editText, cityNames, provinces, parent, view, position, id);
    }
}
