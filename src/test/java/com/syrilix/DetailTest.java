/*
 * Exercises the public business detail screen and the screens it launches. openDetail taps the
 * first row of the Cafes list, then builds ScrollingActivity from the captured intent, because
 * Robolectric records launched intents instead of starting them. next does the same for any
 * further screen after checking its class. Tests switch between visitor and logged-in user with
 * logIn and read results from toasts, shadows, the local favourites database and api. business and
 * swipeLeft are shared with OwnerTest.
 */
package com.syrilix;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.DatabaseHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppHarness {

    /** The detail screen of Brew & Bean Cafe, opened by a tap on its row in the Cafes list. */
    private static ScrollingActivity openDetail() throws Exception {
        final MainActivity main = startMain();
        RowActionsTest.firstRow(main).findViewById(R.id.tv_bussness_title).performClick();
        return Robolectric.buildActivity(ScrollingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static <T> T next(android.app.Activity from, Class<T> type) {
        // Each call consumes the next recorded intent, so it must follow exactly one launch; the
        // assert catches a launch of another screen before the cast.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), intent).setup().get();
    }

    @Test
    public void showsTheBusinessAndLoadsItsLogo() throws Exception {
        final ScrollingActivity detail = openDetail();
        assertEquals("Brew & Bean Cafe", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Olivia Owner (9876500001)", ((TextView) detail.findViewById(R.id.tv_bussness_detail_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_bussness_detail_location)).getText().length() > 0);
        assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.rb_bussness_detail)).getRating(), 0.01f);
        // Glide fills the header off the main thread, so the test waits until the drawable becomes
        // a GlideBitmapDrawable, meaning the logo finished loading.
        waitFor(() -> ((ImageView) detail.findViewById(R.id.iv_bussness_detail_header_img)).getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    public void callAsksForThePermissionThenDials() throws Exception {
        ScrollingActivity detail = openDetail();
        // The first press only requests CALL_PHONE; the dial intent with a tel: URI appears only
        // after the permission is granted and the button is pressed again.
        detail.findViewById(R.id.fab_bussness_detail_call).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        shadowOf(detail).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.fab_bussness_detail_call).performClick();
        assertEquals("tel:9876500001", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void heartTogglesTheBookmarkWhichStaysWhenReopened() throws Exception {
        // Bookmarks are taken while logged in as user 2.
        logIn("2");
        ScrollingActivity detail = openDetail();
        // The tap both shows a toast and writes business 1 into the favourites table that
        // DatabaseHandler reads.
        detail.findViewById(R.id.iv_bussness_detail_fav).performClick();
        assertEquals("Added Bookmark", ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHandler(detail).isFav("1"));

        // A fresh detail screen reads the stored bookmark, so the heart starts filled; the second
        // tap removes it and swaps the drawable back to the outlined one.
        detail = openDetail();
        assertEquals(R.drawable.ic_favorite_black,
                shadowOf(detail.findViewById(R.id.iv_bussness_detail_fav).getBackground()).getCreatedFromResId());
        detail.findViewById(R.id.iv_bussness_detail_fav).performClick();
        assertEquals("Remove Bookmark", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_border_black,
                shadowOf(detail.findViewById(R.id.iv_bussness_detail_fav).getBackground()).getCreatedFromResId());
    }

    @Test
    public void messageIsSentForAUserAndTakesAVisitorToTheLoginStep() throws Exception {
        ScrollingActivity detail = openDetail();
        // As a visitor, the mail button only starts LoginActivity. After logIn the same screen's
        // button sends the message, so the login state is read at click time, not when the screen
        // was built.
        detail.findViewById(R.id.fab_bussness_detail_mail).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        logIn("2");
        sendMessageToBusiness1(detail.findViewById(R.id.fab_bussness_detail_mail));
    }

    @Test
    public void mapShowsTheBusinessAsAMarker() throws Exception {
        ScrollingActivity detail = openDetail();
        detail.findViewById(R.id.fab_bussness_detail_map).performClick();
        MapsActivity maps = next(detail, MapsActivity.class);
        // A one-element array lets the lambda hand the map out. The lines below read it at once,
        // so the test depends on getMapAsync calling back before it returns.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) ((ViewGroup) maps.findViewById(android.R.id.content)).getChildAt(0)).getMapAsync(googleMap -> map[0] = googleMap);
        MarkerOptions marker = map[0].getMarkers().get(0);
        assertEquals("Brew & Bean Cafe", marker.getTitle());
        // The snippet and longitude are compared with the extras the detail screen was started
        // with, and the camera must be centred on the marker.
        assertEquals(detail.getIntent().getStringExtra("bus_address"), marker.getSnippet());
        assertEquals(Double.parseDouble(detail.getIntent().getStringExtra("lang")), marker.getPosition().longitude, 1e-9);
        assertEquals(marker.getPosition(), map[0].getCameraPosition().target);
    }

    @Test
    public void ourProductsShowsTheCatalogueItemsInAGrid() throws Exception {
        ScrollingActivity detail = openDetail();
        detail.findViewById(R.id.rl_our_product).performClick();
        final Our_product_activity products = next(detail, Our_product_activity.class);
        assertEquals("Brew & Bean Cafe", products.getTitle().toString());
        // The product grid loads the same two catalogue items that the owner's catalogue shows.
        waitFor(() -> ((GridView) products.findViewById(R.id.gv_our_product)).getCount() == 2);
    }

    @Test
    public void reviewsAreListedAddedAndDeletedBySwipe() throws Exception {
        ScrollingActivity detail = openDetail();
        detail.findViewById(R.id.fab_bussness_detail_rate).performClick();
        final Review_activity reviews = next(detail, Review_activity.class);
        waitFor(() -> rows(reviews, R.id.rv_review) == 2);

        reviews.findViewById(R.id.tv_review_add).performClick();
        // Adding a review as a visitor leads to login instead of the rating dialog.
        assertEquals(LoginActivity.class.getName(), shadowOf(reviews).getNextStartedActivity().getComponent().getClassName());

        logIn("2");
        reviews.findViewById(R.id.tv_review_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rb_rating_dialog)).setRating(3);
        ((EditText) dialog.findViewById(R.id.et_rating_dialog_comment)).setText("Nice terrace.");
        // A 3-star review must move the average to 4.0. That holds when the two earlier ratings
        // sum to 9, matching the 4.5 shown on the detail screen: (9 + 3) / 3 = 4.0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(reviews, R.id.rv_review) == 3);
        assertEquals("4.0", business(api("get_business", "cat_id", "4"), "1").getString("avg_rating"));

        final RecyclerView list = reviews.findViewById(R.id.rv_review);
        waitFor(() -> list.getChildCount() == 3);
        // Row 2's text is saved before deleting, since the survivor is expected to be the row that
        // was last beforehand.
        String kept = rowText(reviews, R.id.rv_review, 2, R.id.tv_review_detail);
        View row = list.getChildAt(0);
        // The swipe must reveal the delete button. The second delete is clicked directly on child
        // 1, without a swipe, while the first delete is still pending.
        swipeLeft(list, row);
        View delete = row.findViewById(R.id.delete);
        assertTrue(delete.isShown());
        delete.performClick();
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        waitFor(() -> rows(reviews, R.id.rv_review) == 1);
        assertEquals(kept, rowText(reviews, R.id.rv_review, 0, R.id.tv_review_detail));
        assertEquals(1, api("get_review", "business_id", "1").length());
    }

    @Test
    public void noReviewsSaysSo() throws Exception {
        // Built directly with bus_id 4, a business with no reviews, so the empty list triggers a
        // toast.
        Review_activity reviews = Robolectric.buildActivity(Review_activity.class,
                new Intent().putExtra("bus_id", "4")).setup().get();
        waitFor(() -> rows(reviews, R.id.rv_review) == 0);
        assertEquals("Review not Availble", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesListsTheBookmarkedBusinessesAndOpensOne() throws Exception {
        final MainActivity main = startMain();
        // Favourites are kept in the local database, so they are seeded without logging in. The
        // list must show businesses 1 and 3 in that order, and tapping row 1 starts the detail
        // screen with bus_id 3.
        new DatabaseHandler(main).setFav("1");
        new DatabaseHandler(main).setFav("3");
        openSideMenu(main, R.id.nav_favorite);
        waitFor(() -> rows(main, R.id.rv_manage_business_list) == 2);
        tapRow(main, R.id.rv_manage_business_list, 1);
        assertEquals("3", shadowOf(main).getNextStartedActivity().getStringExtra("bus_id"));
    }

    /**
     * Linear search comparing bus_id as strings; it returns null when no entry matches, and
     * getString throws if an entry lacks bus_id.
     */
    static org.json.JSONObject business(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("bus_id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** A finger drawn from the row's right edge to its left. */
    static void swipeLeft(RecyclerView list, View row) throws Exception {
        // The path runs at the row's vertical centre, from 10 px inside the right edge to 10 px
        // inside the left; for a row spanning 0 to 360 it goes from 350 to 10.
        float y = row.getTop() + row.getHeight() / 2f, from = row.getRight() - 10, to = row.getLeft() + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves, 10 ms apart, each cover a fifth of the way (68 px in that example) and end
        // on the target before ACTION_UP at 60 ms.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        waitFor(() -> true);
    }
}
