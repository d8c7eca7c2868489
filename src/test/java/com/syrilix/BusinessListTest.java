/*
 * Checks the business list of one category: the sort menu, the search box and the near-me filter.
 * Each test opens Feature_list_fragment for category 1 inside a started MainActivity and waits for
 * its three businesses. It then drives the overflow popup or the toolbar SearchView and reads the
 * titles of the rows on screen. Location is faked by granting permission and setting a last-known
 * GPS fix, with a Geocoder shadow naming the locality.
 */
package com.syrilix;

import Fragment.Feature_list_fragment;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BusinessListTest extends AppHarness {

    /**
     * The order in which the server returns the category's three businesses.
     */
    private static final List<String> SERVER_ORDER = Arrays.asList("Brew & Bean Cafe", "Morning Cup Cafe", "Napoli Pizza House");

    /** Feature_list_fragment for the category Restaurants, as Home_fragment opens it. */
    private static MainActivity openRestaurants() throws Exception {
        final MainActivity main = startMain();
        showRestaurants(main);
        // Three rows mean the category's request has answered.
        waitFor(() -> rows(main, R.id.rv_feature_list) == 3);
        return main;
    }

    private static void showRestaurants(MainActivity main) {
        Bundle args = new Bundle();
        args.putString("cat_id", "1");
        args.putString("cat_title", "Restaurants");
        Feature_list_fragment list = new Feature_list_fragment();
        list.setArguments(args);
        // Committed without a back-stack entry, replacing whatever the content panel showed.
        main.getFragmentManager().beginTransaction().replace(R.id.contentPanel, list).commit();
    }

    private static SearchView searchBox(MainActivity main) {
        // The search field is the action view of the toolbar's search item.
        return (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.app_bar_search).getActionView();
    }

    private static List<String> titles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_feature_list);
        List<String> titles = new ArrayList<>();
        // Reads only the rows attached to the list, in screen order, so it sees the order the user
        // sees after a sort.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_bussness_title)).getText().toString());
        }
        return titles;
    }

    private static void choose(MainActivity main, String item) throws Exception {
        main.findViewById(R.id.iv_feature_menu).performClick();
        choosePopupItem(item);
        // Drains the looper, so a choice that refetches from the server has its answer applied
        // before the caller reads the titles.
        waitFor(() -> true);
    }

    @Test
    public void bestSortsByRoundedRatingAllFetchesServerOrderAgainMostKeepsIt() throws Exception {
        final MainActivity main = openRestaurants();
        assertEquals(SERVER_ORDER, titles(main));
        choose(main, "Best rated");
        // Best rated reorders the rows already loaded: the second and third businesses swap.
        assertEquals(Arrays.asList("Brew & Bean Cafe", "Napoli Pizza House", "Morning Cup Cafe"), titles(main));
        choose(main, "Most viewed");
        // Most viewed leaves the order that Best rated produced.
        assertEquals(Arrays.asList("Brew & Bean Cafe", "Napoli Pizza House", "Morning Cup Cafe"), titles(main));
        choose(main, "All");
        // All asks the server again, so the test waits for the original order to return instead of
        // asserting at once.
        waitFor(() -> titles(main).equals(SERVER_ORDER));
    }

    @Test
    public void searchBoxFiltersByTitleAddressOrCityAndClearingShowsAll() throws Exception {
        final MainActivity main = openRestaurants();
        SearchView search = searchBox(main);
        // Only one of the three businesses matches this query.
        search.setQuery("surat", false);
        waitFor(() -> titles(main).equals(Collections.singletonList("Morning Cup Cafe")));
        // An empty query restores all three businesses in server order.
        search.setQuery("", false);
        waitFor(() -> titles(main).equals(SERVER_ORDER));
    }

    @Implements(Geocoder.class)
    public static class SuratGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns one address whose locality is
         * Surat.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Surat");
            return Collections.singletonList(address);
        }
    }

    /** The device knows where it is: in Surat. */
    private static void knownLocation() {
        // Without this permission, GPSTracker asks no provider at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(21.17);
        location.setLongitude(72.83);
        // GPS is enabled and has a fix, so GPSTracker takes this location and never consults the
        // network provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    @Config(shadows = SuratGeocoder.class)
    public void nearFiltersToTheLocalityOfTheLastKnownLocation() throws Exception {
        knownLocation();
        MainActivity main = openRestaurants();
        choose(main, "Near me");
        // Only the business whose locality matches the geocoded one stays in the list.
        assertEquals(Collections.singletonList("Morning Cup Cafe"), titles(main));
    }

    @Test
    public void nearWithNoAddressAndTypingBeforeTheListHasLoadedChangeNothing() throws Exception {
        knownLocation();
        final MainActivity main = startMain();
        // Goes offline after the home screen has loaded, so the list screen opened next sends
        // nothing and its list never gets an adapter.
        goOffline();
        showRestaurants(main);
        // The menu icon exists once the fragment's view is created, even though no data arrived.
        waitFor(() -> main.findViewById(R.id.iv_feature_menu) != null);
        choose(main, "Near me");
        searchBox(main).setQuery("surat", false);
        waitFor(() -> true);
        // Neither Near me nor typing created a list while nothing was loaded.
        assertEquals(-1, rows(main, R.id.rv_feature_list));
    }

    @Test
    public void nearWithoutALocationAsksForTheLocationSettings() throws Exception {
        MainActivity main = openRestaurants();
        // Counted first, since dialogs shown earlier in this test stay in the shown list.
        int dialogs = ShadowDialog.getShownDialogs().size();
        choose(main, "Near me");
        // With no permission and no fix, choosing Near me shows exactly one new dialog and leaves
        // the list as the server sent it.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(SERVER_ORDER, titles(main));
    }
}
