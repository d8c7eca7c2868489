/*
 * Shows one business's catalogue in a grid, reusing the layout and the static fetch of
 * Cataloge_fragment. It is view-only: the add button from the shared layout is hidden, and no item
 * tap is handled here.
 */
package com.syrilix;

import Fragment.Cataloge_fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;

import util.ConnectivityReceiver;

/**
 * The catalogue items of one business, named by the "bus_id" extra, in a grid.
 */
public class Our_product_activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.our_product_activity);
        setTitle(getIntent().getStringExtra("bus_title"));
        // The layout is shared with Cataloge_fragment, where this button opens the add screen, so
        // it is hidden here.
        findViewById(R.id.fab_cataloge_add).setVisibility(View.GONE);

        // When offline, nothing is fetched and no message is shown, so the grid simply stays
        // empty.
        if (ConnectivityReceiver.isConnected()) {
            Cataloge_fragment.makeGetCatalogeRequest(this, (GridView) findViewById(R.id.gv_our_product),
                    getIntent().getStringExtra("bus_id"));
        }
    }
}
