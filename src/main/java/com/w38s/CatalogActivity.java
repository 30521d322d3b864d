/*
 * Sets up the catalog screen with a toolbar and up navigation; its floating button only shows a
 * fixed snackbar message and does nothing else.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.mocipay.v2.R;

public class CatalogActivity extends BaseActivity
{
    /**
     * Static because it uses only the clicked view, which Snackbar needs in order to find a parent
     * to show in.
     */
    private static void onFabClick(View view)
    {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(CatalogActivity::onFabClick);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
