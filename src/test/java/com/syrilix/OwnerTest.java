/*
 * Covers the owner's side of the app: the business list and its row menu, the add/edit business
 * form with city and category spinners, map point and logo, the message inbox, and screens left
 * while requests are pending. openMyBusinesses, rowMenu, fill, error and pickPhoto also serve
 * CatalogueTest. Lists and spinners fill asynchronously, so steps wait on counts before touching
 * rows. pickPhoto writes a small JPEG, points Gallery at it and answers the pick intent with a
 * content URI that Gallery resolves.
 */
package com.syrilix;

import Fragment.Add_business_fragment;
import Fragment.Add_cataloge_category_fragment;
import Fragment.Add_cataloge_fragment;
import Fragment.Bussiness_review_fragment;
import Fragment.Cataloge_fragment;
import Fragment.Favorite_fragment;
import Fragment.Feature_list_fragment;
import Fragment.Home_fragment;
import Fragment.Manage_business_fragment;
import Fragment.Message_fragment;
import Fragment.Search_fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnerTest extends AppHarness {

    /** The owner's My businesses: Brew & Bean Cafe, Morning Cup Cafe, Napoli Pizza House, Grand Palace Hotel. */
    static MainActivity openMyBusinesses() throws Exception {
        // User 1 owns four businesses, so the list is complete only when all four rows are bound.
        logIn("1");
        final MainActivity main = startMain();
        openSideMenu(main, R.id.nav_my_business);
        waitFor(() -> rows(main, R.id.rv_manage_business_list) == 4);
        return main;
    }

    static void rowMenu(MainActivity main, int position, String item) throws Exception {
        ((RecyclerView) main.findViewById(R.id.rv_manage_business_list)).getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.iv_mg_bussness_more).performClick();
        choosePopupItem(item);
    }

    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        // Returns null when the layout shows no error, so tests can tell an unflagged field from
        // an empty message.
        return error == null ? null : error.toString();
    }

    /** A valid new business in Surat, in the category at that spinner row. */
    private static void fillBusiness(MainActivity main, String title, int category) {
        // These values pass the checks that addBusinessChecksEachField triggers: an email with @
        // and a 10-digit phone. City row 2 is stored as city_id 2. Category rows do not match ids:
        // row 3 is stored as cat_id 5 and row 5 as cat_id 6, as the tests read back.
        fill(main, R.id.et_add_bn_title, title);
        fill(main, R.id.et_add_bn_email, "hi@business.example");
        fill(main, R.id.et_add_bn_phone, "9876512345");
        fill(main, R.id.et_add_bn_address, "Ring Road, Surat");
        ((Spinner) main.findViewById(R.id.sp_add_bn_city)).setSelection(2);
        ((Spinner) main.findViewById(R.id.sp_add_bn_cat)).setSelection(category);
    }

    private static MainActivity openAddBusiness() throws Exception {
        logIn("1");
        MainActivity main = startMain();
        openSideMenu(main, R.id.nav_add_business);
        waitForSpinners(main);
        return main;
    }

    private static void waitForSpinners(final MainActivity main) throws Exception {
        // Four city rows and eight category rows mean both lists have loaded; choosing a row
        // before then would pick from a shorter list.
        waitFor(() -> main.findViewById(R.id.sp_add_bn_city) != null
                && ((Spinner) main.findViewById(R.id.sp_add_bn_city)).getCount() == 4
                && ((Spinner) main.findViewById(R.id.sp_add_bn_cat)).getCount() == 8);
    }

    @Test
    public void myBusinessesListsTheUsersOwnAndItsButtonOpensTheForm() throws Exception {
        MainActivity main = openMyBusinesses();
        assertEquals("Brew & Bean Cafe", rowText(main, R.id.rv_manage_business_list, 0, R.id.tv_mg_bussness_title));
        main.findViewById(R.id.fab_manage_business_add).performClick();
        waitFor(() -> true);
        assertTrue(shown(main) instanceof Add_business_fragment);
    }

    @Test
    public void rowMenuOpensTheBusinessCatalogueReviewsAndMessages() throws Exception {
        final MainActivity main = openMyBusinesses();
        // Each entry replaces the list with another screen for that business. Back must restore
        // all four rows before the next menu opens, because rowMenu needs the row view.
        rowMenu(main, 0, "Catalogue");
        assertTrue(shown(main) instanceof Cataloge_fragment);
        main.onBackPressed();
        waitFor(() -> rows(main, R.id.rv_manage_business_list) == 4);

        rowMenu(main, 0, "Reviews");
        assertTrue(shown(main) instanceof Bussiness_review_fragment);
        waitFor(() -> rows(main, R.id.rv_review) == 2);
        main.onBackPressed();
        waitFor(() -> rows(main, R.id.rv_manage_business_list) == 4);

        // Row 1's business has no messages, so the list stays empty and a toast says so.
        rowMenu(main, 1, "Messages");
        assertTrue(shown(main) instanceof Message_fragment);
        waitFor(() -> rows(main, R.id.rv_msg) == 0);
        assertEquals("Message not Availble", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheBusinessEvenWhenTwoAnswersAreAwaited() throws Exception {
        final MainActivity main = openMyBusinesses();
        RecyclerView list = main.findViewById(R.id.rv_manage_business_list);
        // Both deletes are pressed before any wait, while the row views are still at positions 1
        // and 2, so two server answers are pending together. The list must end with the first and
        // the last business.
        for (int position = 1; position <= 2; position++) {
            list.getLayoutManager().findViewByPosition(position).findViewById(R.id.iv_mg_bussness_more).performClick();
            pressPopupItem("Delete");
        }
        waitFor(() -> rows(main, R.id.rv_manage_business_list) == 2);
        assertEquals("Grand Palace Hotel", rowText(main, R.id.rv_manage_business_list, 1, R.id.tv_mg_bussness_title));
        assertEquals(2, api("get_bussinesslist", "user_id", "1").length());
    }

    @Test
    public void addBusinessChecksEachField() throws Exception {
        final MainActivity main = openAddBusiness();
        // An email without @ and a nine-digit phone fail their format checks, while title and
        // address stay empty. City and category left unselected give literal messages rather than
        // resource strings.
        fill(main, R.id.et_add_bn_email, "owner.example.com");
        fill(main, R.id.et_add_bn_phone, "123456789");
        main.findViewById(R.id.btn_add_bn_submit).performClick();
        String required = main.getString(R.string.error_field_required);
        assertEquals(required, error(main, R.id.ti_add_bn_title));
        assertEquals(main.getString(R.string.error_invalid_email), error(main, R.id.ti_add_bn_email));
        assertEquals(main.getString(R.string.error_invalid_phone), error(main, R.id.ti_add_bn_phone));
        assertEquals(required, error(main, R.id.ti_add_bn_address));
        assertEquals("Select City", error(main, R.id.ti_add_bn_city));
        assertEquals("Select Category", error(main, R.id.ti_add_bn_cat));
    }

    @Test
    public void addBusinessAfterBackFromOtherScreensSavesTheChosenRowsAndNeedsNoMapPoint() throws Exception {
        // Leaving the form for two other screens and coming back must fully reload both spinners
        // each time before they are used.
        final MainActivity main = openAddBusiness();
        openSideMenu(main, R.id.nav_favorite);
        main.onBackPressed();
        waitForSpinners(main);
        openSideMenu(main, R.id.nav_search);
        main.onBackPressed();
        waitForSpinners(main);

        // Category row 5 is the Clothing sub-category, stored as cat_id 6. No map point is set,
        // yet the business must still be saved; it is second among category 6 in city 2.
        fillBusiness(main, "Twin Tailors", 5);
        assertEquals("- Clothing", ((Spinner) main.findViewById(R.id.sp_add_bn_cat)).getSelectedItem());
        main.findViewById(R.id.btn_add_bn_submit).performClick();
        waitFor(() -> "Business added successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray added = api("get_business", "cat_id", "6", "city_id", "2");
        assertEquals("Twin Tailors", added.getJSONObject(1).getString("bus_title"));

        openSideMenu(main, R.id.nav_my_business);
        waitFor(() -> rows(main, R.id.rv_manage_business_list) == 5);
        final RecyclerView list = main.findViewById(R.id.rv_manage_business_list);
        // Row 4 may be off screen, so the list is scrolled and the test waits for its view before
        // reading it.
        list.scrollToPosition(4);
        waitFor(() -> list.getLayoutManager().findViewByPosition(4) != null);
        assertEquals("Twin Tailors", rowText(main, R.id.rv_manage_business_list, 4, R.id.tv_mg_bussness_title));
    }

    /**
     * Registered under the authority media, the provider answers any URI with the file in picture.
     * query returns one row whose DATA column holds its path, openFile opens it read-only, and
     * writes are ignored.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pickPhoto before each pick; it is static because Robolectric creates the provider
         * instance itself.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The DATA column is where a gallery result's file path is read from, so picture's
            // path is its only value.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert returns null and delete and update report no rows; the pick flow only reads.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks a new photo from the gallery with the image view of that id; returns the photo file's bytes. */
    static byte[] pickPhoto(Activity main, int imageId) throws Exception {
        // A 20 by 20 JPEG at quality 80 is written to a temp file, and its bytes are read before
        // the pick so callers can check afterwards that the app left the file unchanged.
        Gallery.picture = File.createTempFile("logo", ".jpg");
        FileOutputStream out = new FileOutputStream(Gallery.picture);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        byte[] photo = Files.readAllBytes(Gallery.picture.toPath());
        // The authority media makes the result URI below resolve to Gallery; the storage
        // permission is granted to the application before the image view is clicked.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(imageId).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result arrives as if the gallery returned image 7; Gallery serves the same file
        // whatever the id.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        return photo;
    }

    @Test
    public void addBusinessWithMapPointAndLogoShowsInMyBusinessesAndItsCategory() throws Exception {
        final MainActivity main = openMyBusinesses();
        main.findViewById(R.id.fab_manage_business_add).performClick();
        waitForSpinners(main);
        fillBusiness(main, "Slice Corner", 3);

        // A down and an up at the same point form a tap that must place exactly one marker;
        // button2 then confirms it and copies the marker's latitude into the form.
        main.findViewById(R.id.iv_add_bn_map).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        MapView map = dialog.findViewById(R.id.mapView);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 30, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 40, 30, 0));
        // As in DetailTest, the lambda's result is read right away, relying on getMapAsync calling
        // back before it returns.
        final GoogleMap[] googleMap = new GoogleMap[1];
        map.getMapAsync(ready -> googleMap[0] = ready);
        assertEquals(1, googleMap[0].getMarkers().size());
        dialog.findViewById(R.id.button2).performClick();
        String latitude = ((TextView) main.findViewById(R.id.tv_add_bn_lat)).getText().toString();
        assertEquals(googleMap[0].getMarkers().get(0).getPosition().latitude, Double.parseDouble(latitude), 1e-9);
        // The latitude text must equal the marker's and differ from 0.0; the same string must come
        // back from the server below.
        assertNotEquals("0.0", latitude);

        byte[] photo = pickPhoto(main, R.id.iv_add_bn_profile);
        assertArrayEquals(photo, Files.readAllBytes(Gallery.picture.toPath()));

        main.findViewById(R.id.btn_add_bn_submit).performClick();
        waitFor(() -> "Business added successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> rows(main, R.id.rv_manage_business_list) == 5);
        // Category row 3 is stored as cat_id 5. The new business is second in that category, with
        // city_id 2 from city row 2, the exact latitude text, and a logo renamed with the bus_
        // prefix.
        JSONArray pizza = api("get_business", "cat_id", "5");
        assertEquals("Slice Corner", pizza.getJSONObject(1).getString("bus_title"));
        assertEquals("2", pizza.getJSONObject(1).getString("city_id"));
        assertEquals(latitude, pizza.getJSONObject(1).getString("bus_latitude"));
        assertTrue(pizza.getJSONObject(1).getString("bus_logo").startsWith("bus_"));
    }

    @Test
    public void editOpensPrefilledWithTheStoredCityAndCategoryAndSavesTheChange() throws Exception {
        final MainActivity main = openMyBusinesses();
        // Row 2 is stored with city Vadodara and the Pizza sub-category, and the form must
        // preselect both spinners before any change.
        rowMenu(main, 2, "Edit");
        waitForSpinners(main);
        assertEquals("Napoli Pizza House", ((EditText) main.findViewById(R.id.et_add_bn_title)).getText().toString());
        assertEquals("Vadodara", ((Spinner) main.findViewById(R.id.sp_add_bn_city)).getSelectedItem());
        assertEquals("- Pizza", ((Spinner) main.findViewById(R.id.sp_add_bn_cat)).getSelectedItem());

        fill(main, R.id.et_add_bn_title, "Napoli Pizza & Pasta");
        // No logo is picked during the edit, so the stored logo_3.png must survive the update.
        main.findViewById(R.id.btn_add_bn_submit).performClick();
        waitFor(() -> "Business updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray pizza = api("get_business", "cat_id", "5", "city_id", "3");
        assertEquals("Napoli Pizza & Pasta", pizza.getJSONObject(0).getString("bus_title"));
        assertEquals("logo_3.png", pizza.getJSONObject(0).getString("bus_logo"));
    }

    @Test
    public void messagesAreRepliedToAndDeletedBySwipe() throws Exception {
        logIn("1");
        final MainActivity main = startMain();
        openSideMenu(main, R.id.nav_msg);
        waitFor(() -> rows(main, R.id.rv_msg) == 3);
        final RecyclerView list = main.findViewById(R.id.rv_msg);
        // The test also waits for three child views, because it clicks and swipes on them directly
        // rather than through the adapter.
        waitFor(() -> list.getChildCount() == 3);

        list.getChildAt(0).findViewById(R.id.iv_msg_replay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sending an empty reply must store nothing. After a real sleep for any request and a
        // waitFor pass, business 4's first message must still have the all-zero reply_date.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals("0000-00-00 00:00:00", api("get_messagelist_by_business", "business_id", "4").getJSONObject(0).getString("reply_date"));
        list.getChildAt(0).findViewById(R.id.iv_msg_replay).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_add_msg)).setText("Yes, two are free.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the reply text shows, the reply date view must be visible too, and the server must
        // hold the reply.
        waitFor(() -> "Yes, two are free.".equals(rowText(main, R.id.rv_msg, 0, R.id.tv_msg_reply)));
        assertTrue(list.getChildAt(0).findViewById(R.id.tv_msg_replay_date).isShown());
        assertEquals("Yes, two are free.", api("get_messagelist_by_business", "business_id", "4").getJSONObject(0).getString("reply"));

        // Row 1 is deleted after a swipe reveals its button, and row 2's button is clicked
        // directly while the first delete is pending. Only the replied message may remain, on
        // screen and on the server.
        View row = list.getChildAt(1);
        DetailTest.swipeLeft(list, row);
        row.findViewById(R.id.delete).performClick();
        list.getChildAt(2).findViewById(R.id.delete).performClick();
        waitFor(() -> rows(main, R.id.rv_msg) == 1);
        assertEquals("Yes, two are free.", rowText(main, R.id.rv_msg, 0, R.id.tv_msg_reply));
        assertEquals(1, api("get_messagelist", "user_id", "1").length());
    }

    @Test
    public void screensLeftBeforeTheirRequestsAnswerShowNothing() throws Exception {
        logIn("1");
        MainActivity main = startMain();
        // The same screens run twice, first with the test server answering and then with it
        // stopped, so each screen's requests meet both a live and a stopped server.
        for (boolean serverUp : new boolean[]{true, false}) {
            if (!serverUp) {
                server.stop();
            }
            // Each pass builds a new bundle and new fragments, so no fragment is reused after
            // being shown. Every screen gets the first business's id, title and category id,
            // whether or not it reads them.
            Bundle business = new Bundle();
            business.putString("bus_id", "1");
            business.putString("bus_title", "Brew & Bean Cafe");
            business.putString("cat_id", "2");
            Fragment[] screens = {new Message_fragment(), new Add_cataloge_category_fragment(), new Search_fragment(),
                    new Favorite_fragment(), new Manage_business_fragment(), new Home_fragment(),
                    new Bussiness_review_fragment(), new Feature_list_fragment(), new Add_business_fragment(),
                    new Add_cataloge_fragment()};
            for (Fragment screen : screens) {
                screen.setArguments(business);
                // The loop has no assertion of its own; it fails only if
                // leaveBeforeTheRequestsAnswer throws for some screen.
                leaveBeforeTheRequestsAnswer(main, screen);
            }
        }
    }
}
