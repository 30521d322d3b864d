/*
 * Loads the signed-in user's profile and fills an edit form with it. The profile comes either from
 * an Account passed in the launching Intent or from the "get" API with an "account_details"
 * request. populateForm splits the stored one-line address back into address, city, province,
 * postal code and country fields. It also wires two debounced text watchers: choosing a country
 * refreshes the province suggestions, and choosing a province refreshes the city suggestions. The
 * province lists, the selected index and one shared Timer are fields read by these callbacks.
 * submitProfile validates every field, rebuilds the address in the same format, posts it to
 * "update-profile" and returns to AccountActivity on success.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.ErrorDialogs;
import app.model.Account;
import app.model.City;
import app.model.Province;
import ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {

    TextInputEditText addressInput;
    Account account;
    TextInputEditText emailInput;
    TextInputEditText fullNameInput;
    private String[] genders;
    AutoCompleteTextView genderInput;
    AutoCompleteTextView provinceInput;
    TextInputEditText phoneInput;
    AutoCompleteTextView cityInput;
    AutoCompleteTextView countryInput;
    TextInputEditText postalCodeInput;
    /**
     * One timer is shared by the country and province watchers. A keystroke in either field
     * cancels whatever task is pending, so only the update for the latest edit runs, after a 500
     * ms pause.
     */
    Timer timer;
    /**
     * provinces and provinceNames are parallel lists built in the same order. An index found in
     * provinceNames therefore selects the matching Province and its cities.
     */
    ArrayList<Province> provinces;
    ArrayList<String> provinceNames;
    /**
     * Index into provinces for the chosen province, or -1 when nothing matches. updateCityAdapter
     * shows no city suggestions while it is negative.
     */
    int selectedProvinceIndex = -1;


    /**
     * Must run only after account is set, since every field is filled from it; both paths in
     * onCreate call it once account holds a value.
     */
    private void populateForm() {

        provinces = session.getRegions();
        provinceNames = new ArrayList<>();
        // Localized labels, with index 0 for male and index 1 for female. Both the mapping of
        // stored gender values and the request building rely on this order.
        genders = new String[] {getString(R.string.male), getString(R.string.female)};

        for (int i=0; i < provinces.size(); i++) {
            provinceNames.add(provinces.get(i).getName());
        }

        fullNameInput = findViewById(R.id.namaLengkap);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.nomorHP);
        genderInput = findViewById(R.id.jenisKelamin);
        countryInput = findViewById(R.id.negara);
        provinceInput = findViewById(R.id.provinsi);
        cityInput = findViewById(R.id.kota);
        postalCodeInput = findViewById(R.id.kodePos);
        addressInput = findViewById(R.id.alamat);

        fullNameInput.setText(account.getFullName());
        fullNameInput.setSelection(account.getFullName().length());
        emailInput.setText(account.getEmail());
        phoneInput.setText(account.getPhone());

        ImageView iconPhone = findViewById(R.id.iconPhone);
        iconPhone.setImageResource(R.drawable.ic_whatsapp);

        // The phone field's grandparent is taken to be its TextInputLayout, the same nesting that
        // the error handling below assumes.
        TextInputLayout phoneInputLayout = (TextInputLayout) phoneInput.getParent().getParent();
        phoneInputLayout.setHint(R.string.wa_number);

        // Full name can't be changed on this site
        if (session.getHost().equals("partner.example")) {
            fullNameInput.setFocusable(false);
            fullNameInput.setEnabled(false);
            fullNameInput.setCursorVisible(false);
        }

        // Stored values "female" and "male" are shown as their localized labels. Any other stored
        // value is shown unchanged and fails the gender check in submitProfile until the user
        // picks a label.
        genderInput.setText(account.getGender().equals("female") ? genders[1] : account.getGender().equals("male") ? genders[0] : account.getGender());

        // Stored as "address, city, province postalcode - country"
        String[] address = account.getAddress().split(",");
        // Only an address with exactly three comma-separated parts is parsed; otherwise those five
        // fields stay empty. Example: "Street 1, CityA, ProvinceB 12345 - Indonesia" splits into
        // "Street 1", " CityA" and " ProvinceB 12345 - Indonesia".
        if (address.length == 3) {
            addressInput.setText(address[0].trim());
            cityInput.setText(address[1].trim());

            String[] provinceAndCountry = address[2].split("-");
            // The first dash-separated part needs at least six characters because its last six are
            // taken as the postal code. For example, " ProvinceB 12345 " ends in "12345 ", which
            // includes the space before the dash.
            if (provinceAndCountry.length == 2 && provinceAndCountry[0].length() >= 6) {
                countryInput.setText(provinceAndCountry[1].trim());

                // Continuing the example, dropping the last six characters leaves " ProvinceB ",
                // which trims to "ProvinceB". indexOf gives -1 if that name is not among the
                // session's regions.
                String p = provinceAndCountry[0].substring(0, provinceAndCountry[0].length() - 6);
                p = p.trim();
                selectedProvinceIndex = provinceNames.indexOf(p);
                // The province and city texts are set before the watchers below are attached.
                // Loading the saved address therefore does not start the debounced clearing of the
                // province and city fields.
                provinceInput.setText(p);
                updateProvinceAdapter();

                // The six characters kept include whitespace, for example "12345 ". submitProfile
                // trims the value before checking that it is exactly five characters.
                postalCodeInput.setText(provinceAndCountry[0].substring(provinceAndCountry[0].length() - 6));
                // Uses the index found above to offer that province's cities; with -1 it only
                // removes the city suggestions.
                updateCityAdapter();
            }
        }

        // All editable fields share one listener, which hides the field's error whenever its focus
        // changes.
        View.OnFocusChangeListener onFocusChangeListener = EditProfileActivity::clearErrorOnFocus;

        fullNameInput.setOnFocusChangeListener(onFocusChangeListener);
        genderInput.setOnFocusChangeListener(onFocusChangeListener);
        countryInput.setOnFocusChangeListener(onFocusChangeListener);
        provinceInput.setOnFocusChangeListener(onFocusChangeListener);
        cityInput.setOnFocusChangeListener(onFocusChangeListener);
        addressInput.setOnFocusChangeListener(onFocusChangeListener);
        postalCodeInput.setOnFocusChangeListener(onFocusChangeListener);

        countryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling here, before afterTextChanged schedules a new task, is what debounces
                // typing. A cancelled Timer cannot schedule again, so a fresh one is created each
                // time.
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable e) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the Timer's background thread, so view updates are
                        // posted back to the UI thread.
                        runOnUiThread(() -> {
                            // Any country change empties the province, which in turn fires the
                            // province watcher and clears the city as well.
                            provinceInput.setText("");

                            // Province suggestions appear only for the exact text "Indonesia", the
                            // one choice the country adapter offers. Any other country leaves
                            // province as free text.
                            if (e.toString().equals("Indonesia")) {
                                updateProvinceAdapter();
                            }
                            else {
                                provinceInput.setAdapter(null);
                            }
                        });
                    }
                }, 500); // ms
            }
        });

        provinceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable e) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            // The city text and its suggestions are cleared first, so a city from
                            // the previous province never survives a province change.
                            cityInput.setText("");
                            cityInput.setAdapter(null);

                            if (countryInput.getText().toString().equals("Indonesia")) {
                                // e is the province field's own text. If it is not an exact
                                // province name, indexOf returns -1 and no city suggestions are
                                // shown.
                                selectedProvinceIndex = provinceNames.indexOf(e.toString());
                                updateCityAdapter();
                            }
                            else {
                                selectedProvinceIndex = -1;
                            }
                        });
                    }
                }, 500); // ms
            }
        });

        // The country dropdown offers only "Indonesia", but the field still accepts typed text.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[] {"Indonesia"});
        countryInput.setAdapter(countryAdapter);

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, genders);
        genderInput.setAdapter(genderAdapter);

        findViewById(R.id.button).setOnClickListener(this::onSaveClicked);
    }

    /**
     * Runs on both gaining and losing focus, since hasFocus is not checked. It assumes the view
     * sits two levels below a TextInputLayout; otherwise the cast throws ClassCastException.
     */
    private static void clearErrorOnFocus(View view, boolean hasFocus) {
        TextInputLayout parent = (TextInputLayout) view.getParent().getParent();
        parent.setErrorEnabled(false);
    }

    private void onSaveClicked(View view) {
        submitProfile();
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    private void submitProfile() {

        // The demo account is refused before any validation or request.
        if (session.getUsername().equals("demo")) {
            ToastHelper.makeToast(context, getString(R.string.demo_account_forbidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return;
        }

        String fullName = Objects.requireNonNull(fullNameInput.getText()).toString();
        String gender = genderInput.getText().toString();
        String country = countryInput.getText().toString().trim();
        // Commas become spaces in province, city, postal code and address because populateForm
        // splits the saved address on commas. A comma inside any part would break its three-part
        // parse.
        String province = provinceInput.getText().toString().trim().replace(",", " ");
        String city = cityInput.getText().toString().trim().replace(",", " ");
        String postalCode = Objects.requireNonNull(postalCodeInput.getText()).toString().trim().replace(",", " ");
        String address = Objects.requireNonNull(addressInput.getText()).toString().trim().replace(",", " ");

        // Every check runs even after one fails, so all invalid fields show their errors together
        // before the method returns.
        boolean isInputError = false;

        // Validate
        if (fullName.length() < 3 || fullName.length() > 32) {
            TextInputLayout textInputLayout = (TextInputLayout) fullNameInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_full_name_length));
            isInputError = true;
        }

        if (!Arrays.asList(genders).contains(gender)) {
            TextInputLayout textInputLayout = (TextInputLayout) genderInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_gender));
            isInputError = true;
        }

        if (country.length() < 3 || country.length() > 32) {
            TextInputLayout textInputLayout = (TextInputLayout) countryInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_country_length));
            isInputError = true;
        }

        if (province.length() < 3 || province.length() > 32) {
            TextInputLayout textInputLayout = (TextInputLayout) provinceInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_province_length));
            isInputError = true;
        }

        if (city.length() < 3 || city.length() > 32) {
            TextInputLayout textInputLayout = (TextInputLayout) cityInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_city_length));
            isInputError = true;
        }

        // The postal code must be exactly five characters after trimming; whether they are digits
        // is not checked.
        if (postalCode.length() != 5) {
            TextInputLayout textInputLayout = (TextInputLayout) postalCodeInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_postal_code_length));
            isInputError = true;
        }

        if (address.length() < 3 || address.length() > 32) {
            TextInputLayout textInputLayout = (TextInputLayout) addressInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_address_length));
            isInputError = true;
        }

        if (isInputError) {
            return;
        }

        Map<String, String> params = session.buildRequestParams();
        params.put("nama", fullName);
        // Validation guarantees that gender equals one of the two labels, so anything other than
        // the male label is sent as "female".
        params.put("jenis_kelamin", gender.equals(getString(R.string.male)) ? "male" : "female");
        // Dashes in province and country become spaces so the loaded address splits on "-" into
        // exactly two parts. Example: "Street 1", "CityA", "ProvinceB", "12345" and "Indonesia"
        // give "Street 1, CityA, ProvinceB 12345 - Indonesia", which populateForm parses back into
        // the same fields.
        params.put("alamat", (address + ", " + city + ", " + province.replace("-", " ") + " " + postalCode + " - " + country.replace("-", " ")).trim());
        // The phone number sent is the account's stored value, not the text in the phone field.
        params.put("nomor_hp", this.account.getPhone());

        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        // Stays visible until either callback dismisses it.
        loadingDialog.show();

        new ApiClient(this).request(session.buildApiUrl("update-profile"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        ToastHelper.makeToast(context, getString(R.string.edit_profile_success), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();

                        Intent intent = new Intent(context, AccountActivity.class);
                        // NEW_TASK together with CLEAR_TOP brings an existing AccountActivity
                        // forward and removes the activities above it. finish then closes this
                        // screen as well.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        finish();
                    }
                    else {
                        // A false "success" shows the server's "message" in a dialog and keeps the
                        // form open.
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                }
                catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                // A null error shows nothing, but the loading dialog has still been dismissed.
                if (error != null) {
                    ErrorDialogs.showError(context, error, false);
                }
            }
        });
    }

    /**
     * Suggestions are cleared first, so an early return leaves no stale city list.
     */
    private void updateCityAdapter() {

        cityInput.setAdapter(null);

        if (selectedProvinceIndex < 0) {
            return;
        }

        String selectedProvince = provinceNames.get(selectedProvinceIndex);

        if (selectedProvince == null) {
            return;
        }

        // The lists are parallel, so the same index picks the Province whose name was matched.
        ArrayList<City> cities = provinces.get(selectedProvinceIndex).getCities();
        ArrayList<String> cityNames = new ArrayList<>();

        for (int i=0; i < cities.size(); ++i) {
            cityNames.add(cities.get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, cityNames);
        cityInput.setAdapter(adapter);
    }

    /**
     * Always lists every region from the session, whatever the current text; AutoCompleteTextView
     * does the filtering.
     */
    private void updateProvinceAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, provinceNames);
        provinceInput.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs with the slide transition that onCreate uses on entry.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without an Account extra, the profile is fetched first and the form is filled only after
        // a successful response. Any failure shows a toast and leaves the screen.
        if (getIntent().getSerializableExtra("account") == null) {
            LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                    .setMessage(getString(R.string.please_wait_))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();

            Map<String, String> params = session.buildRequestParams();
            params.put("requests[0]", "account_details");

            new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);

                        if (json.getBoolean("success")) {
                            // getJSONObject, getString, getInt and getBoolean throw JSONException
                            // when a key is missing, so an incomplete response reaches the catch
                            // below.
                            JSONObject accountDetails = json.getJSONObject("account_details").getJSONObject("results");
                            account = new Account();
                            account.setId(accountDetails.getInt("id"));
                            account.setUsername(accountDetails.getString("username"));
                            account.setName(accountDetails.getString("name"));
                            account.setEmail(accountDetails.getString("email"));
                            account.setGender(accountDetails.getString("gender"));
                            account.setPhone(accountDetails.getString("phone"));
                            account.setAddress(accountDetails.getString("address"));
                            account.setBalance(accountDetails.getInt("balance"));
                            account.setBalanceStr(accountDetails.getString("balance_str"));
                            account.setStatus(accountDetails.getString("status"));
                            account.setType(accountDetails.getString("type"));

                            JSONObject accountVerification = accountDetails.getJSONObject("data");
                            Account.AccountVerification verification = new Account.AccountVerification();
                            verification.setPhoneVerified(accountVerification.getBoolean("phone_verified"));
                            verification.setEmailVerified(accountVerification.getBoolean("email_verified"));
                            verification.setKtpVerified(accountVerification.getBoolean("ktp_verified"));
                            verification.setOtp(accountVerification.getString("otp"));
                            verification.setLoginNotify(accountVerification.getBoolean("login_notify"));
                            verification.setOrderVerifyPassword(accountVerification.getBoolean("order_verify_password"));
                            account.setVerification(verification);

                            account.setTotalTrx(accountDetails.getInt("total_trx"));
                            account.setRegDate(accountDetails.getString("reg_date"));

                            populateForm();
                        }
                        else {
                            ToastHelper.makeToast(context, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                            onBackPressed();
                        }
                    }
                    catch (JSONException e) {
                        ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                        onBackPressed();
                    }
                }

                @Override
                public void onFailure(String error) {
                    loadingDialog.dismiss();
                    ToastHelper.makeToast(context, error, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    onBackPressed();
                }
            });
        }
        else {
            account = (Account) getIntent().getSerializableExtra("account");
            populateForm();
        }
    }
}
