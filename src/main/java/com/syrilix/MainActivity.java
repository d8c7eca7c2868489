/*
 * Hosts every screen in one container and switches between them from the navigation drawer. The
 * first launch adds Home_fragment. Each drawer choice replaces the current screen and adds a
 * back-stack entry. Home, search and favourites open for anyone. Every other item first checks the
 * session, and when no user is logged in, it asks Session_management to handle the login instead
 * of opening a screen. It also gives fragments a shared way to report that there is no connection.
 */
package com.syrilix;

import Fragment.Add_business_fragment;
import Fragment.Favorite_fragment;
import Fragment.Home_fragment;
import Fragment.Manage_business_fragment;
import Fragment.Message_fragment;
import Fragment.Search_fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import util.Session_management;

/**
 * Hosts every screen in contentPanel, starting with the categories, and reaches the others from
 * the side menu. Messages, Add business and My businesses need a logged-in user.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;

    /**
     * Checked on every drawer selection, so logging in or out takes effect the next time the menu
     * is used.
     */
    private Session_management sessionManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sessionManagement = new Session_management(this);

        drawer = findViewById(R.id.drawer_layout);
        // Ties the toolbar's menu icon to the drawer, and syncState draws the icon for the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // Only on a fresh start: after a recreation the FragmentManager restores the screen that
        // was showing, and adding here would stack a second Home on top.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.contentPanel, new Home_fragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Fragment fragment = null;
        if (id == R.id.nav_home) {
            fragment = new Home_fragment();
        } else if (id == R.id.nav_search) {
            fragment = new Search_fragment();
        } else if (id == R.id.nav_favorite) {
            fragment = new Favorite_fragment();
        } else if (!sessionManagement.isLoggedIn()) {
            sessionManagement.checkLogin();
        } else if (id == R.id.nav_msg) {
            fragment = new Message_fragment();
        } else if (id == R.id.nav_add_business) {
            fragment = new Add_business_fragment();
        } else if (id == R.id.nav_my_business) {
            fragment = new Manage_business_fragment();
        }
        // Null also covers an item id not matched above, which leaves the current screen as it is.
        if (fragment != null) {
            // The back-stack entry lets Back return to the previous screen instead of leaving the
            // app.
            getFragmentManager().beginTransaction().replace(R.id.contentPanel, fragment).addToBackStack(null).commit();
        }
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as handled, even when login was required.
        return true;
    }

    /**
     * Screens call this when they find no connection, instead of sending their request.
     */
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only the disconnected case does anything; a call with true is ignored.
        if (!isConnected) {
            Toast.makeText(this, getString(R.string.internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only then leaves the current screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
