package com.w38s;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.mocipay.v2.R;

public class CatalogActivity extends BaseActivity
{
    private static void onFabClick(View view)
    {
        Snackbar.f0(view, "Replace with your own action", Snackbar.LENGTH_LONG).i0("Action", null).R();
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
            getSupportActionBar().t(true);
        }
    }
}
