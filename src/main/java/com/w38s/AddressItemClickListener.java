package com.w38s;

import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public final class AddressItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    public final ShippingAddressActivity activity;
    public final AutoCompleteTextView autoCompleteView;
    public final TextInputEditText editText;
    public final ArrayList options;
    public final ArrayList codes;

    public AddressItemClickListener(ShippingAddressActivity activity, AutoCompleteTextView autoCompleteView, TextInputEditText editText, ArrayList options, ArrayList codes) {
        this.activity = activity;
        this.autoCompleteView = autoCompleteView;
        this.editText = editText;
        this.options = options;
        this.codes = codes;
    }

    @Override
    public final void onItemClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        activity.onProvinceSelected(autoCompleteView, editText, options, this.codes, parent, view, position, id);
    }
}
