/*
 * Shows the child categories passed in by intent, either as a list or as a four-column grid, with
 * a search box that filters them. onCreate reads the title, categories, icon style, animation and
 * layout type extras, builds a HomeCategoryAdapter and sends item taps to
 * NavigationHelper.openCategory. The search box feeds the adapter's filter on every change. Back
 * navigation plays a right-slide transition, and one host also gets a shortcut to the home screen.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.ArrayList;

import app.adapter.HomeCategoryAdapter;

import app.model.Product;

import app.core.NavigationHelper;

public class SubcategoryActivity extends BaseActivity{
	ArrayList<Product> categories;
	boolean circleIcon;
	String animationType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both title and categories are required. Without either one, the screen backs out before
		// inflating any layout.
		if(getIntent().getStringExtra("title") == null || 
		   getIntent().getSerializableExtra("categories") == null){
			onBackPressed();
			return;
		}

		categories = (ArrayList<Product>) getIntent().getSerializableExtra("categories");
		// circleIcon defaults to true and is passed on when a nested category is opened, so
		// sub-screens keep the same icon style.
		circleIcon = getIntent().getBooleanExtra("circle_icon", true);
    animationType = getIntent().getStringExtra("animation");
    // A missing animation is treated as "none". Only "left" applies a transition here, and it does
    // so before the content view is set.
    if(animationType == null){ animationType = "none"; }
    if(animationType.equals("left")){ overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out); }
		setContentView(R.layout.subcategory_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getIntent().getStringExtra("title"));
		toolbar.setNavigationOnClickListener(v -> onToolbarNavigationClick(v));

		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// When there is an action bar, this listener replaces the one set just above. Both go
			// back, so either way the arrow pops this screen.
			toolbar.setNavigationOnClickListener(v -> onBackButtonClick(v));
		}

		String type = getIntent().getStringExtra("type");
		boolean isList = true;
		// Only type "grid" switches to the grid; null or any other value keeps the list.
		if(type != null && type.equals("grid")){ isList = false; }

		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		HomeCategoryAdapter adapter = new HomeCategoryAdapter(categories, 0, circleIcon, isList);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		if(!isList){
			recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
		} else {
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			// List mode clears the padding, while grid mode keeps whatever padding the layout
			// gives the RecyclerView.
			recyclerView.setPadding(0,0,0,0);
		}
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		adapter.setListener(new HomeCategoryAdapter.CategoryClickListener() {
			@Override
			public void onPrimaryAction(int pos) {
				NavigationHelper.openCategory(SubcategoryActivity.this, circleIcon, adapter.getItem(pos));
			}

			@Override
			public void onSecondaryAction(int pos) {
				
			}
		});

		EditText searchText = findViewById(R.id.search);
		searchText.setHint("Cari "+getIntent().getStringExtra("title"));
		ImageButton closeButton = findViewById(R.id.close);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString());
				// Clear button is only shown while there is search text
				if(s.length() > 0){
					closeButton.setVisibility(View.VISIBLE);
				} else {
					closeButton.setVisibility(View.GONE);
				}
			}
		});
		// Clearing the text fires afterTextChanged with an empty string, which resets the filter
		// and hides this button.
		closeButton.setOnClickListener(v -> clearSearchText(searchText, v));
	}

	private void onToolbarNavigationClick(View v){
		onBackPressed();
	}

	private void onBackButtonClick(View v){
		onBackPressed();
	}

	private static void clearSearchText(EditText searchText, View v){
		searchText.setText("");
	}

	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	// Home shortcut is only offered for this domain
  	if(session.getHost().equals("reseller-shop.example")){
	    MenuItem item = menu.add(R.string.refresh);
	    item.setIcon(R.drawable.ic_baseline_home_24_w);
	    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    item.setOnMenuItemClickListener(item1 -> onHomeMenuItemClick(item1));
  	}
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Opens HomeActivity and finishes this screen so that back does not return here. Returning true
   * marks the click as handled.
   */
  private boolean onHomeMenuItemClick(MenuItem item){
  	startActivity(new Intent(context, HomeActivity.class));
  	finish();
  	return true;
  }

  @Override
  public void onBackPressed() {
  	super.onBackPressed();
  	// This runs after super so that the right-slide animation applies to the finishing activity.
  	overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
  }
}
