/*
 * Builds the order screen for one product. It reads the product and an optional provider selection
 * from the launching intent, fills the header, and then builds the form either from cached
 * vouchers and validators or from an API fetch. While the phone number is typed, each validator's
 * regex is tested against the normalized number, and the matching providers become tabs that hold
 * their vouchers. Picking a voucher opens a checkout sheet carrying the typed phone and customer
 * id; a created order opens its details and closes this screen. Scans, speech, dates and contact
 * picks fill the fields, and activeInput records which field a scan or speech result goes to.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapter.ProductListAdapter2;
import app.adapter.TabPagerAdapter;

import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;
import app.dialogs.OrderCheckout;

import app.screens.OrderFragment;

import app.model.Product;
import app.model.Voucher;

import app.core.ApiClient;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import androidx.activity.result.contract.ActivityResultContracts;

import ui.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.Result;

/**
 * Implements the scanner's ResultHandler so decoded codes arrive in handleResult; session,
 * context, contact picking and the text helpers used below are inherited.
 */
public class OrderActivityV2 extends ContactPickerActivity implements ZXingScannerView.ResultHandler
{
	/**
	 * Zero means no provider is preselected; refreshForm clears both fields when no loaded voucher
	 * belongs to that provider, which hands tab choice back to phone matching.
	 */
	boolean hasPreselectedProvider = false;
	int preselectedProviderId      = 0;
	/**
	 * Keys are provider ids in intent order and values are optional tab titles; it stays null
	 * unless the intent carries "provider_ids" and no nonzero "provider_id".
	 */
	LinkedHashMap<String, String> providerIds;
	/**
	 * Maps a provider id string to the first provider name seen among items; refreshForm rebuilds
	 * it, and matchProviders keeps only providers present here.
	 */
	HashMap<String, String> providerNames;
	Product product;
	/**
	 * Each entry holds a "regex" string and a "providers" array of int ids, as matchProviders
	 * reads them.
	 */
	JSONArray validators;
	TextInputEditText customerIdInput;
	TextInputEditText phoneInput;
	TextInputLayout customerIdLabel;
	TextInputLayout phoneLabel;
	/**
	 * Kept in a field so refreshForm can detach it once a preselected provider fixes the tabs.
	 */
	TextWatcher phoneWatcher;
	/**
	 * Target for scan and speech results; set before either is launched so the result reaches the
	 * field that asked for it.
	 */
	EditText activeInput;
	/**
	 * Set in refreshForm from the customer id label and never cleared; they choose the icon and
	 * the picker used in the checkout sheet.
	 */
	boolean barcodeMode;
	boolean dateMode;
	TabLayout tabs;
	ViewPager2 pager;
	/**
	 * Last normalized phone input that hit any validator; matchProviders skips inputs that extend
	 * it, and null forces a fresh match.
	 */
	String lastMatchedInput;
	ActivityResultLauncher<Intent> speechLauncher;
	/**
	 * Non-null only while the scanner sheet is open, which is how onResume and onPause know
	 * whether to touch the camera.
	 */
	ZXingScannerView scanner;
	BottomSheetDialog scannerSheet;
	ArrayList<Voucher> items;

	/**
	 * Uses the system display density and truncates; at density 2.75, 16 dp gives 44 px and 6 dp
	 * gives 16 px (16.5 cut down).
	 */
	public int dpToPx(int dp)
	{
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public void onBackPressed()
	{
		// The default back handling runs first, then the slide-out animation replaces the default
		// transition.
		super.onBackPressed();

		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The tabs' fragments take data from this activity; on a recreate (rotation, theme change) the screen is built and loaded
		// afresh: neither the fragments nor the pager's keys for them are restored
		super.onCreate(null);

		// Registered during creation, before the activity starts, as the activity result API
		// requires; results go to onPickResult.
		speechLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::onPickResult);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		setContentView(R.layout.order_activity_v2);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(this::onBackClicked);
		}

		// Takes the first non-null extra among "product_id", "key" and "id"; with none of them the
		// screen closes at once.
		String productId;
		if (getIntent().getStringExtra("product_id")  != null) productId  = getIntent().getStringExtra("product_id");
		else if (getIntent().getStringExtra("key")    != null) productId  = getIntent().getStringExtra("key");
		else if (getIntent().getStringExtra("id")     != null) productId  = getIntent().getStringExtra("id");
		else                                                  productId  = null;

		if (productId == null)
		{
			onBackPressed();
			return;
		}

		// A nonzero "provider_id" wins; otherwise "provider_ids" is parsed and its first entry
		// becomes the preselection. For "5|Alpha;7" this gives providerIds {"5":"Alpha","7":""}
		// and preselectedProviderId 5. Ids must be numeric, or parseInt throws.
		if (getIntent().getIntExtra("provider_id", 0) != 0)
		{
			hasPreselectedProvider = true;
			preselectedProviderId  = getIntent().getIntExtra("provider_id", 0);
		}
		else if (getIntent().hasExtra("provider_ids"))
		{
			String providerIdString = getIntent().getStringExtra("provider_ids");
			String[] parts = providerIdString.split(";");

			providerIds = new LinkedHashMap<>();
			for (String part : parts)
			{
				// Limit 2 keeps any further "|" inside the title part.
				String[] subParts = part.split("\\|", 2);
				providerIds.put(subParts[0], subParts.length > 1 ? subParts[1] : "");
				if (preselectedProviderId == 0)
				{
					hasPreselectedProvider = true;
					preselectedProviderId  = Integer.parseInt(subParts[0]);
				}
			}
		}

		product = session.getProduct(productId);
		if (product == null)
		{
			onBackPressed();
			return;
		}

		// With providerIds null, the session filter receives null for the provider set.
		items      = session.getFilteredVouchers(product.getCode(), providerIds);
		validators = session.getValidators();

		customerIdInput = findViewById(R.id.customerID);
		phoneInput      = findViewById(R.id.phoneNumber);
		customerIdLabel = findViewById(R.id.customerIdLabel);
		phoneLabel      = findViewById(R.id.phoneNumberLabel);
		tabs            = findViewById(R.id.tabs);
		pager           = findViewById(R.id.pager);
		pager.setSaveEnabled(false);

		phoneWatcher = new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged    (CharSequence s, int start, int before, int count) {}
			// The listener is removed while matching runs and re-added afterwards, so text changes
			// made during matchProviders cannot re-enter it.
			@Override public void afterTextChanged (Editable s)
			{
				phoneInput.removeTextChangedListener(this);
				matchProviders(normalizePhoneNumber(s.toString()));
				phoneInput.addTextChangedListener(this);
			}
		};
		phoneInput.addTextChangedListener(phoneWatcher);

		if (product.getCustomerIdLabel() != null && !product.getCustomerIdLabel().isEmpty())
		{
			customerIdLabel.setHint(product.getCustomerIdLabel());
		}

		if (product.getPhoneLabel() != null && !product.getPhoneLabel().isEmpty())
		{
			phoneLabel.setHint(product.getPhoneLabel());
		}

		// The caller's colour applies only in the light theme and must be a string
		// Color.parseColor accepts, such as "#RRGGBB".
		if (!session.isDarkTheme())
		{
			// Custom background color passed by the caller
			if ((getIntent().hasExtra("attr_background_color")) && (!getIntent().getStringExtra("attr_background_color").isEmpty()))
			{
				int backgroundColor = Color.parseColor(getIntent().getStringExtra("attr_background_color"));

				this.getWindow().setStatusBarColor(backgroundColor);
				toolbar.setBackgroundColor(backgroundColor);
				((LinearLayout)findViewById(R.id.header)).setBackgroundColor(backgroundColor);
			}
		}
		ImageView icon;
		// Only one of the two icon views is shown; the other is hidden so the header never shows
		// both.
		if (getIntent().getBooleanExtra("attr_circle_icon", false))
		{
			icon = findViewById(R.id.iconCircle);
			icon.setVisibility(View.VISIBLE);
			findViewById(R.id.icon).setVisibility(View.GONE);
		}
		else
		{
			icon = findViewById(R.id.icon);
			icon.setVisibility(View.VISIBLE);
			findViewById(R.id.iconCircle).setVisibility(View.GONE);
		}

		// Caller title and icon are used only when both are present and non-empty; otherwise the
		// product name and an asset path built from the product code are used.
		if ((getIntent().hasExtra("attr_title")) && (!getIntent().getStringExtra("attr_title").isEmpty())
				&& (getIntent().hasExtra("attr_icon"))  && (!getIntent().getStringExtra("attr_icon").isEmpty()))
		{
			((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("attr_title"));
			Picasso.get().load(getIntent().getStringExtra("attr_icon")).error(R.drawable.image_broken).into(icon);
		}
		else
		{
			((TextView) findViewById(R.id.title)).setText(product.getName());
			Picasso.get().load(session.resolveUrl("/assets/" + product.getCode() + ".png")).error(R.drawable.image_broken).into(icon);
		}

		findViewById(R.id.c1).setOnClickListener(this::onCustomerIdContactClicked);
		findViewById(R.id.c2).setOnClickListener(this::onPhoneContactClicked);

		findViewById(R.id.s1).setOnClickListener(this::scanCustomerId);
		findViewById(R.id.s2).setOnClickListener(this::scanPhone);

		findViewById(R.id.f1).setOnClickListener(this::speakCustomerId);
		findViewById(R.id.f2).setOnClickListener(this::speakPhone);

		// With cached vouchers and validators the form is built at once; otherwise loadData(false)
		// fetches them and builds the form in its callback.
		if (items.size() > 0 && validators.length() > 0)
		{
			refreshForm();
		}
		else
		{
			loadData(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The refresh action always shows in the toolbar and reloads with phone matching rerun.
		MenuItem refresh = menu.add(R.string.refresh);
		refresh.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refresh.setIcon(R.drawable.ic_baseline_refresh_white_24);
		refresh.setOnMenuItemClickListener(this::onRefreshClicked);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The scanner exists only while its sheet is open, so the camera restarts only in that
		// case.
		if (scanner != null)
		{
			scanner.setResultHandler(this);
			scanner.startCamera();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (scanner != null)
		{
			scanner.stopCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 101 is the request code startScan uses; only a granted camera permission launches the
		// scanner, and a denial does nothing.
		if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			launchScanner();
		}
	}

	@Override
	public void handleResult(Result result)
	{
		// Writes into the field recorded by startScan; dismissing the sheet then stops the camera
		// through onScannerDismissed.
		activeInput.setText(result.getText());
		if (scannerSheet != null)
		{
			scannerSheet.dismiss();
		}
	}

	private void onBackClicked(View view)
	{
		onBackPressed();
	}

	private void scanCustomerId(View view)
	{
		startScan(customerIdInput);
	}

	private void scanPhone(View view)
	{
		startScan(phoneInput);
	}

	private void speakCustomerId(View view)
	{
		startSpeech(customerIdInput);
	}

	private void speakPhone(View view)
	{
		startSpeech(phoneInput);
	}

	private void startScan(EditText input)
	{
		// activeInput is set before the permission prompt so the result still reaches this field
		// after a grant. Below API 23 permissions come at install, so the scanner launches
		// directly.
		activeInput = input;
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
		{
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
		}
		else
		{
			launchScanner();
		}
	}

	/**
	 * A new scanner view is built for each sheet; its camera starts only once the sheet is shown.
	 */
	private void launchScanner()
	{
		@SuppressLint("InflateParams") View content = View.inflate(context, R.layout.barcode_scanner, null);
		scanner = new ZXingScannerView(this);
		ViewGroup contentFrame = content.findViewById(R.id.content_frame);
		contentFrame.addView(scanner);

		scannerSheet = new BottomSheetDialog(context);
		scannerSheet.setContentView(content);
		scannerSheet.setOnShowListener(this::onScannerShown);
		scannerSheet.setOnDismissListener(this::onScannerDismissed);
		scannerSheet.show();
	}

	private void onScannerShown(DialogInterface dialog)
	{
		FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
		if (sheet != null)
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// Peek height equal to the screen height makes the sheet open fully expanded.
			BottomSheetBehavior.from(sheet).setPeekHeight(displayMetrics.heightPixels);

			scanner.setResultHandler(this);
			scanner.startCamera();
		}
	}

	/**
	 * Nulling the scanner keeps onResume and onPause from touching a closed camera.
	 */
	private void onScannerDismissed(@SuppressWarnings("unused") DialogInterface dialog)
	{
		if (scanner != null)
		{
			scanner.stopCamera();
			scanner = null;
		}
	}

	private void showDatePicker(EditText input)
	{
		CalendarView calendar = new CalendarView(context);
		Dialog dialog = new AlertDialogBuilder(context).setView(calendar).create();
		// The date listener is attached after the dialog shows so the handler can dismiss that
		// dialog.
		dialog.setOnShowListener(shownDialog -> setDateChangeListener(calendar, input, shownDialog));
		dialog.show();
	}

	private static void setDateChangeListener(CalendarView calendar, EditText input, DialogInterface dialog)
	{
		calendar.setOnDateChangeListener((
				(view, year, month, dayOfMonth) ->
				{
					onDatePicked(input, dialog, view, year, month, dayOfMonth);
				}));
	}

	private static void onDatePicked(
			EditText input, DialogInterface dialog,
			@SuppressWarnings("unused") CalendarView view, int year, int month, int dayOfMonth)
	{
		// CalendarView months start at 0, so one is added, and day and month are padded to two
		// digits; month 0 and day 7 give "07/01/" followed by the year.
		String day = String.valueOf(dayOfMonth);
		String mon = String.valueOf(month + 1);
		String yea = String.valueOf(year);
		input.setText(
				((day.length() == 1)? "0" + day: day) + "/" +
						((mon.length() == 1)? "0" + mon: mon) + "/" +
						yea);
		dialog.dismiss();
	}

	private void startSpeech(EditText input)
	{
		activeInput = input;

		// The free-form model is requested; the recognized text comes back through speechLauncher
		// to onPickResult.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		speechLauncher.launch(intent);
	}

	private void onPickResult(ActivityResult result)
	{
		// Cancelled recognition is ignored; otherwise the first result is used with all whitespace
		// removed, so "0812 3456" becomes "08123456".
		if (result.getResultCode() == RESULT_OK)
		{
			Intent data = result.getData();
			if (activeInput != null)
			{
				ArrayList<String> dataList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				activeInput.setText(dataList.get(0).replaceAll("\\s+", ""));
			}
		}
	}

	private boolean onRefreshClicked(@SuppressWarnings("unused") MenuItem item) {
		loadData(true);
		// Returns false, so the click is not reported as consumed.
		return false;
	}

	/**
	 * Requests balance and validators plus the vouchers for this product code in one call. A
	 * success saves validators and vouchers to the session, re-filters items, resets
	 * lastMatchedInput and rebuilds the form; failures show an error. The loading dialog is
	 * dismissed first on every path.
	 */
	private void loadData(boolean matchPhoneNumber) {
		LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
				.setMessage(getString(R.string.please_wait_))
				.setCancelable(false)
				.build();

		loadingDialog.show();

		Map<String, String> map = session.buildRequestParams();
		map.put("requests[0]", "balance");
		map.put("requests[2]", "validators");
		map.put("requests[vouchers][product]", product.getCode());

		ApiClient client = new ApiClient(this);
		client.request(session.buildApiUrl("get"),
				map, new ApiClient.ApiCallback() {
					@Override
					public void onSuccess(String result)
					{
						loadingDialog.dismiss();
						try
						{
							JSONObject json = new JSONObject(result);
							if (json.getBoolean("success"))
							{
								if (json.has("validators"))
								{
									validators = json
											.getJSONObject("validators")
											.getJSONArray("results");
									session.saveValidators(validators);
								}

								if (json.has("vouchers"))
								{
									session.saveVouchers(product.getCode(), json
											.getJSONObject("vouchers")
											.getJSONArray("results"));
									items = session.getFilteredVouchers(product.getCode(), providerIds);
								}

								// Cleared so the next phone change is matched against the fresh
								// validators instead of being skipped as an extension.
								lastMatchedInput = null;
								refreshForm();

								// Setting the same text fires phoneWatcher when it is still
								// attached, rerunning provider matching on the reloaded data.
								if (matchPhoneNumber && phoneInput.getText() != null)
								{
									phoneInput.setText(phoneInput.getText().toString());
								}
							}
							else
							{
								ErrorDialogs.showError(
										context, json.getString("message"),
										false);
							}
						}
						catch (JSONException exc)
						{
							ErrorDialogs.showError(
									context,
									Objects.requireNonNull(exc.getMessage()),
									false);
						}
					}

					@Override
					public void onFailure(String error)
					{
						loadingDialog.dismiss();

						ErrorDialogs.showError(
								context, error, false);
					}
				});
	}

	/**
	 * Rebuilds providerNames from items and checks whether the preselected provider has vouchers.
	 * If so, tabs come from providerIds or that single id and phone matching is turned off;
	 * otherwise the preselection is cleared and typing drives the tabs. It then sets up the
	 * customer id and phone fields, focus, margins and intent prefills.
	 */
	private void refreshForm()
	{
		boolean preselectedProviderExists = false;

		providerNames = new HashMap<>();
		for (int i = 0; i < items.size(); i ++)
		{
			Voucher voucher = items.get(i);

			if (voucher.getProviderId() == preselectedProviderId)
			{
				preselectedProviderExists = true;
			}

			String providerId = String.valueOf(voucher.getProviderId());
			if (! providerNames.containsKey(providerId))
			{
				providerNames.put(providerId, voucher.getProviderName());
			}
		}

		if (preselectedProviderExists)
		{
			phoneInput.removeTextChangedListener(phoneWatcher); // Disable matching for pre-selected provider
			ArrayList<String> arrayProviderIds = new ArrayList<>();
			if (providerIds != null)
			{
				for (String providerId: providerIds.keySet())
				{
					arrayProviderIds.add(String.valueOf(providerId));
				}
			}
			else
			{
				arrayProviderIds.add(String.valueOf(preselectedProviderId));
			}
			setupTabs(arrayProviderIds);
		}
		else
		{
			hasPreselectedProvider = false;
			preselectedProviderId  = 0;
		}

		LinearLayout customerIdLayout = findViewById(R.id.customerIdLayout);
		LinearLayout phoneLayout = findViewById(R.id.phoneLayout);

		// The customer id field shows whenever the label is non-null, even when it is empty; the
		// label text also selects barcode mode ("barcode" or "qrcode") or date mode ("tanggal").
		if (product.getCustomerIdLabel() != null)
		{
			customerIdLabel.setHint(product.getCustomerIdLabel());
			customerIdLayout.setVisibility(View.VISIBLE);

			if (product.getCustomerIdLabel().toLowerCase().contains("barcode") || product.getCustomerIdLabel().toLowerCase().contains("qrcode"))
			{
				barcodeMode = true;
			}
			else if (product.getCustomerIdLabel().toLowerCase().contains("tanggal"))
			{
				dateMode = true;
			}

			if (! hasPreselectedProvider) customerIdInput.requestFocus();
		}

		// When the phone is not required and empty, the stored "user_phone" (empty by default) is
		// filled in; the field is hidden just below, so that value reaches checkout without being
		// shown.
		if ((! product.isPhoneRequired()) && (phoneInput.getText() != null) && (phoneInput.getText().toString().isEmpty()))
		{
			String userPhone = session.getPrefs().getString("user_phone", "");
			phoneInput.setText(userPhone);
		}

		phoneLayout.setVisibility((product.isPhoneRequired())? View.VISIBLE: View.GONE);
		// With the phone row hidden, the customer id row loses its bottom margin.
		if (customerIdLayout.getVisibility() == View.VISIBLE && phoneLayout.getVisibility() == View.GONE) {
			((LinearLayout.LayoutParams) customerIdLayout.getLayoutParams()).bottomMargin = 0;
		}

		if (! hasPreselectedProvider && phoneLayout.getVisibility() == View.VISIBLE)
		{
			phoneInput.requestFocus();
		}

		// Intent prefills run last, so they override the stored phone; setting the phone also
		// fires matching when the watcher is attached.
		if (getIntent().getStringExtra("phone") != null)
		{
			phoneInput.setText(getIntent().getStringExtra("phone"));
		}
		if (getIntent().getStringExtra("customer_id") != null)
		{
			customerIdInput.setText(getIntent().getStringExtra("customer_id"));
		}
	}

	/**
	 * Both views are hidden first, so an empty list leaves no tabs. Each provider id gets one
	 * fragment holding that provider's vouchers, keyed by the id with the provider name as
	 * subtitle.
	 */
	private void setupTabs(ArrayList<String> providerIds)
	{
		pager.setVisibility(View.GONE);
		tabs.setVisibility(View.GONE);

		if (providerIds.size() > 0)
		{
			tabs.removeAllTabs();

			TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
			for (int i = 0; i < providerIds.size(); i ++)
			{
				ArrayList<Voucher> voucherList = new ArrayList<>();

				for (int j = 0; j < items.size(); j++)
				{
					Voucher voucher = items.get(j);
					// Provider ids must be numeric strings for this comparison, or parseInt
					// throws.
					if (voucher.getProviderId() == Integer.parseInt(providerIds.get(i)))
					{
						voucherList.add(voucher);
					}
				}

				pagerAdapter.addFragment(new OrderFragment(this, voucherList, this::showItemSheet), providerIds.get(i), providerNames.get(providerIds.get(i)));
			}

			pager.setAdapter(pagerAdapter);

			new TabLayoutMediator(tabs, pager, (tab, position) -> setTabTitleSimple(pagerAdapter, tab, position)).attach();
			new TabLayoutMediator(tabs, pager, (tab, position) -> setTabTitle(pagerAdapter, tab, position)).attach();

			// Edge tabs get 16 dp on their outer side and 6 dp elsewhere; three tabs get
			// left/right 16/6, 6/6, 6/16, and a single tab gets 16/6.
			for(int i = 0; i < tabs.getTabCount(); i++)
			{
				View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();

				int marginLeft;
				int marginRight;
				if (tabs.getTabCount() == 1 || i == 0)
				{
					marginLeft  = 16;
					marginRight = 6;
				}
				else
				{
					marginLeft  = 6;
					marginRight = (i == tabs.getTabCount() - 1) ? 16 : 6;
				}

				p.setMargins(dpToPx(marginLeft), 0, dpToPx(marginRight), 0);
				tab.requestLayout();
			}

			// Walks the tab strip's children and bolds every TextView inside each tab.
			ViewGroup tabStrip = (ViewGroup) tabs.getChildAt(0);
			for (int i = 0; i < tabStrip.getChildCount(); i ++)
			{
				ViewGroup tabContainer = (ViewGroup) tabStrip.getChildAt(i);
				for (int j = 0; j < tabContainer.getChildCount(); j ++)
				{
					View tabView = tabContainer.getChildAt(j);
					if (tabView instanceof TextView)
					{
						((TextView) tabView).setTypeface(getBoldTypeface(), Typeface.BOLD);
					}
				}
			}

			tabs.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reruns matching only when the input does not extend lastMatchedInput: after "0812" matched,
	 * "08123" is skipped and the tabs stay, while deleting back to "081" reruns. Each regex is
	 * searched anywhere in the input; matched providers are kept in validator order without
	 * duplicates and only if they have vouchers.
	 */
	private void matchProviders(String input)
	{
		if (lastMatchedInput != null && input.startsWith(lastMatchedInput)) return;

		try
		{
			ArrayList<String> foundProviderIds = new ArrayList<>();

			for (int i = 0; i < validators.length(); i ++)
			{
				JSONObject validator = validators.getJSONObject(i);
				Matcher matcher = Pattern.compile(validator.getString("regex")).matcher(input);
				if (matcher.find())
				{
					lastMatchedInput = input;

					JSONArray providerList = validator.getJSONArray("providers");
					for (int k = 0; k < providerList.length(); k ++)
					{
						String providerId = String.valueOf(providerList.getInt(k));
						if (providerNames.containsKey(providerId) && ! foundProviderIds.contains(providerId))
						{
							foundProviderIds.add(providerId);
						}
					}
				}
			}

			if (foundProviderIds.size() > 0)
			{
				setupTabs(foundProviderIds);
			}
			else
			{
				// With no usable providers the tabs are hidden and lastMatchedInput cleared, so
				// the next keystroke is matched again.
				pager.setVisibility(View.GONE);
				tabs.setVisibility(View.GONE);

				lastMatchedInput = null;
			}
		}
		catch(JSONException exc)
		{
			// JSON errors are only logged, and the tabs stay as they were.
			exc.printStackTrace();
		}
	}

	/**
	 * Called from the checkout favourite callback; key is ignored, and the voucher at position i
	 * has its selected flag set and is written back to the adapter.
	 */
	private static void setItemSelected(ProductListAdapter2 adapter, int i, @SuppressWarnings("unused") int key, boolean selected) {
		Voucher item = adapter.getProduct(i);
		item.setSelected(selected);
		adapter.updateProduct(i, item);
	}

	private static void setTabTitleSimple(TabPagerAdapter pagerAdapter, TabLayout.Tab tab, int position)
	{
		// The subtitle is the provider name that setupTabs passed to addFragment.
		tab.setText(pagerAdapter.getSubtitle(position));
	}

	/**
	 * The adapter's title at a position is the provider id setupTabs gave it; the intent's title
	 * for that id is used when present and non-empty, and the provider name otherwise.
	 */
	private void setTabTitle(TabPagerAdapter pagerAdapter, TabLayout.Tab tab, int position)
	{
		CharSequence title;
		if (providerIds != null)
		{
			String currentProviderId = pagerAdapter.getTitle(position);
			if ((currentProviderId == null) || (! providerIds.containsKey(currentProviderId))
					|| (providerIds.get(currentProviderId) == null)
					|| (Objects.requireNonNull(providerIds.get(currentProviderId)).isEmpty()))
			{
				title = pagerAdapter.getSubtitle(position);
			}
			else
			{
				title = providerIds.get(currentProviderId);
			}
		}
		else
		{
			title = pagerAdapter.getSubtitle(position);
		}

		tab.setText(title);
	}

	/**
	 * Opens checkout for the chosen voucher with the current phone and customer id, plus an icon
	 * matching barcode or date mode. A created order opens its details and finishes this screen,
	 * so back does not return here; pick requests fill the sheet's own fields.
	 */
	private void showItemSheet(ProductListAdapter2 adapter, int i, Voucher item) {
		OrderCheckout checkout = new OrderCheckout(this);
		checkout.setOnFavoriteListener((key, state) -> setItemSelected(adapter, i, key, state));
		checkout.setSkipInput(true);
		checkout.setVoucher(item);
		if (phoneInput.getText() != null)
		{
			checkout.setPhone(phoneInput.getText().toString());
		}
		if (customerIdInput.getText() != null)
		{
			checkout.setCustomerId(customerIdInput.getText().toString());
			if (barcodeMode)
			{
				checkout.setCustomerIdIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
			}
			else if (dateMode)
			{
				checkout.setCustomerIdIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
			}
		}
		checkout.setOnCheckoutListener(new OrderCheckout.OrderListener() {
			@Override
			public void onOrderCreated(int transactionId, String transactionData) {
				Intent intent = new Intent(context, TransactionDetailsActivity.class);
				intent.putExtra("id", transactionId);
				if (transactionData != null) {
					intent.putExtra("data", transactionData);
				}
				startActivity(intent);
				finish();
			}

			@Override
			public void onPickPhoneNumber(TextInputEditText phoneNumber) {
				selectContact((number, name, photo) -> setTextKeepCursor(phoneNumber, number));
			}

			@Override
			public void onPickCustomerId(TextInputEditText customerId) {
				if (barcodeMode) { // Barcode
					startScan(customerId);
				} else if (dateMode) { // Date
					showDatePicker(customerId);
				} else {
					selectContact((number, name, photo) -> setTextKeepCursor(customerId, number));
				}
			}

			@Override
			public void onError(String error) {
				ErrorDialogs.showError(context, error, false);
			}
		});
		checkout.show();
	}

	private void onCustomerIdContactClicked(View v)
	{
		// Only the picked number is used, written through setTextKeepCursor; name and photo are
		// ignored.
		selectContact(this::fillCustomerId);
	}

	private void fillCustomerId(String number, @SuppressWarnings("unused") String name, @SuppressWarnings("unused") String photo)
	{
		setTextKeepCursor(customerIdInput, number);
	}

	private void onPhoneContactClicked(View v)
	{
		// Same as the customer id pick, but the number goes into the phone field, which also fires
		// phone matching if the watcher is attached.
		selectContact(this::fillPhone);
	}

	private void fillPhone(String number, @SuppressWarnings("unused") String name, @SuppressWarnings("unused") String photo)
	{
		setTextKeepCursor(phoneInput, number);
	}
}
