/*
 * Shows a fixed list of vouchers in a two-column grid or a one-column list, with a search box, a
 * sort toggle and a layout toggle. The voucher list passed in is sorted in place, by price or by
 * name depending on the session's sort setting, and copied into the adapter. The search box
 * filters through the adapter's filter. The layout mode and the sort setting are both stored, so
 * the screen opens the same way next time.
 */
package app.screens;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.ArrayList;
import java.util.Collections;

import app.adapter.ProductListAdapter2;
import app.core.ToastHelper;
import app.model.AppPrefs;
import app.model.Voucher;

public class OrderFragment extends Fragment {
    RecyclerView recyclerView;
    Activity activity;
    ProductListAdapter2 adapter;
    /**
     * The caller's list itself; sortOrders reorders it in place.
     */
    ArrayList<Voucher> orders;
    ProductListAdapter2.OnProductClickListener itemClickListener;
    private View rootView;
    GridLayoutManager gridLayoutManager;
    AppPrefs session;

    public OrderFragment(Activity activity, ArrayList<Voucher> orders, ProductListAdapter2.OnProductClickListener onProductClickListener) {
        this.activity = activity;
        this.orders = orders;
        this.itemClickListener = onProductClickListener;
        this.session = AppPrefs.getInstance(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A recreated view gets the saved root back, with its adapter, filter and layout mode
        // intact.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.order_fragment_v2, container, false);
        this.recyclerView = rootView.findViewById(R.id.recyclerView);

        String listMode = session.getPrefs().getString("list_mode", "grid");
        // A stored list_mode other than "grid" gives one column; with nothing stored, the grid is
        // used.
        gridLayoutManager = new GridLayoutManager(this.activity, listMode.equals("grid") ? 2 : 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter2(activity);
        adapter.setOnProductClickListener(itemClickListener);

         // Sorting before filling the adapter makes the rows follow the stored sort setting.
         sortOrders();
         for(int i=0; i<orders.size(); i++){
             adapter.addProduct(orders.get(i));
         }

        recyclerView.setAdapter(adapter);

        EditText searchBox = rootView.findViewById(R.id.search);
        ImageButton clearSearch = rootView.findViewById(R.id.close);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters the adapter; the clear button only shows while there is text.
                adapter.getFilter().filter(s.toString());
                clearSearch.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        clearSearch.setOnClickListener(v -> clearSearch(searchBox, v));
        ImageButton sortButton = rootView.findViewById(R.id.sort);
        sortButton.setOnClickListener(v -> toggleSortOrder(searchBox, v));

        ImageButton mode = rootView.findViewById(R.id.layout);
        // The button shows the layout it will switch to: a list icon while in grid mode, and a
        // grid icon while in list mode.
        mode.setImageResource(gridLayoutManager.getSpanCount() == 2 ? R.drawable.ic_baseline_view_list_24 : R.drawable.ic_baseline_grid_view_24);
        mode.setOnClickListener(v -> toggleListMode(mode, v));


        return rootView;
    }

    /**
     * Switches between 2 and 1 spans on the same layout manager and stores the new mode for the
     * next time the screen opens.
     */
    private void toggleListMode(ImageButton button, View view) {
        
        if(gridLayoutManager.getSpanCount() == 2){
            gridLayoutManager.setSpanCount(1);
            button.setImageResource(R.drawable.ic_baseline_grid_view_24);
            session.getPrefs().edit().putString("list_mode", "list").apply();
        }
        else{
            gridLayoutManager.setSpanCount(2);
            button.setImageResource(R.drawable.ic_baseline_view_list_24);
            session.getPrefs().edit().putString("list_mode", "grid").apply();
        }
        
    }

    /**
     * Flips the stored sort setting, tells the user the new order, then re-sorts and refills the
     * adapter.
     */
    private void toggleSortOrder(EditText searchBox, View sortButton) {
        int sortMode;


        if(session.isSortEnabled()){
            session.saveSort(false);
            sortMode = R.string.sort_by_name;
        }
        else{
            session.saveSort(true);
            sortMode = R.string.sort_by_low_price;
        }
        

        ToastHelper.makeToast(activity, getString(sortMode), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();

        sortOrders();

        adapter.clearProducts();
        for(int i=0; i<orders.size(); i++){
            adapter.addProduct(orders.get(i));
        }
        // Clearing the search runs the text watcher with an empty string, so the refilled list is
        // shown unfiltered and the clear button hides.
        searchBox.setText("");

    }

    /**
     * The text watcher does the rest: it refilters with an empty query and hides this button.
     */
    private static void clearSearch(EditText searchBox, View v) {
        searchBox.setText("");
    }

    private void sortOrders(){
        if(session.isSortEnabled()) {
            
            // Ascending by price: a voucher priced 5000 comes before one priced 10000 because 5000
            // - 10000 is negative.
            Collections.sort(orders, (o1, o2) -> o1.getPrice() - o2.getPrice());
        }
        else{
            // Otherwise ascending by name with String.compareTo, which is case-sensitive, so
            // "Zeta" sorts before "alpha".
            Collections.sort(orders, (o1, o2) -> o1.getName().compareTo(o2.getName()));
        }
    }
}
