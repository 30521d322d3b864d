/*
 * Shows a bottom sheet with an optional title and a four-column grid of Product items; tapping an
 * item dismisses the sheet and opens that item through NavigationHelper. Instances come only from
 * Builder, whose fields the constructor reads once. Sheet sizing and click handling are wired when
 * the dialog is shown.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mocipay.v2.R;

import java.util.ArrayList;

import app.adapter.HomeCategoryAdapter;
import app.core.NavigationHelper;
import app.model.Product;

public class OptionsBottomSheet extends BottomSheetDialog {
   private OptionsBottomSheet(Builder builder) {
      super(builder.activity);
      View view = View.inflate(builder.activity, R.layout.bottom_sheet_dialog_menu, null);
      // An empty title hides the title view instead of leaving a blank row.
      if (!builder.title.isEmpty()) {
         ((TextView)view.findViewById(R.id.title)).setText(builder.title);
      } else {
         view.findViewById(R.id.title).setVisibility(View.GONE);
      }

      RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
      HomeCategoryAdapter adapter = new HomeCategoryAdapter(builder.items, 0, builder.withIcons, false);
      recyclerView.setLayoutManager(new GridLayoutManager(builder.activity, 4));
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      recyclerView.setAdapter(adapter);
      super.setContentView(view);
      // Sizing and click wiring are deferred to the show callback, when the dialog's window and
      // its design_bottom_sheet container exist.
      super.setOnShowListener((dialogInterface) -> {configureSheet(view, adapter, builder, dialogInterface);});
   }

   private void configureSheet(View view, HomeCategoryAdapter adapter, Builder builder, DialogInterface dialogInterface) {
      BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
      FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
      if (bottomSheet != null) {
         // Passes the content view's height to the sheet's behavior; the container lookup can
         // return null, and the call is skipped then.
         BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
      }

      adapter.setListener(new HomeCategoryAdapter.CategoryClickListener() {
         @Override
         public void onPrimaryAction(int position) {
            // The sheet closes before navigation starts; the item is read from the adapter by its
            // clicked position, and the builder's withIcons flag is passed along.
            dialog.dismiss();
            NavigationHelper.openCategory(builder.activity, builder.withIcons, adapter.getItem(position));
         }

         @Override
         public void onSecondaryAction(int position) {
         }
      });
   }

   @Override
   public void show() {
      super.show();
   }

   /**
    * Collects the constructor's inputs; title must be non-null because the constructor calls
    * isEmpty on it.
    */
   public static class Builder {
      private final Activity activity;
      private final String title;
      private final ArrayList<Product> items;
      private final boolean withIcons;

      public Builder(Activity activity, String title, ArrayList<Product> items, boolean withIcons) {
         this.activity = activity;
         this.title = title;
         this.items = items;
         this.withIcons = withIcons;
      }

      public OptionsBottomSheet build() {
         return new OptionsBottomSheet(this);
      }
   }
}
