/*
 * Robolectric tests of the action views on one row of the business list. firstRow puts a list
 * fragment for category id "4" into MainActivity's content panel, waits until that list shows two
 * rows, and returns the first row. Each test clicks one view in that row. It then checks the
 * permission request or the Intent that the activity started, read through Robolectric's shadow of
 * the activity. The two mail tests differ only in whether logIn("2") runs before startMain.
 */
package com.syrilix;

import Fragment.Feature_list_fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RowActionsTest extends AppHarness {

    /** The list of the subcategory Cafes: Brew & Bean Cafe (id 1) and Morning Cup Cafe. */
    static View firstRow(final MainActivity main) throws Exception {
        Bundle args = new Bundle();
        // The category is passed as the string "4" in the fragment arguments. Another id would
        // give other rows, and the wait below for exactly two rows would fail.
        args.putString("cat_id", "4");
        Feature_list_fragment list = new Feature_list_fragment();
        list.setArguments(args);
        // commit only schedules the transaction, so the rows do not exist yet. The row count is
        // therefore checked through waitFor rather than right after this call.
        main.getFragmentManager().beginTransaction().replace(R.id.contentPanel, list).commit();
        waitFor(() -> rows(main, R.id.rv_feature_list) == 2);
        // Position 0 is the Brew & Bean row with business id 1, which the later assertions on
        // number, id and title expect.
        return ((RecyclerView) main.findViewById(R.id.rv_feature_list)).getLayoutManager().findViewByPosition(0);
    }

    @Test
    public void callAsksForThePermissionThenDials() throws Exception {
        MainActivity main = startMain();
        View row = firstRow(main);
        // Robolectric grants no permissions by default, so the first click must only request
        // CALL_PHONE. assertArrayEquals checks that exactly that one permission was asked for.
        row.findViewById(R.id.iv_bussness_call).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // After the shadow grants the permission, the same click must start an ACTION_CALL Intent
        // carrying the first business's number as a tel: URI.
        shadowOf(main).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.iv_bussness_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876500001", call.getDataString());
    }

    @Test
    public void mailSendsTheMessageAndShowsTheAnswerButNotAnEmptyOne() throws Exception {
        logIn("2");
        MainActivity main = startMain();
        // The assertions live in the inherited helper sendMessageToBusiness1, which is handed this
        // row's mail button.
        sendMessageToBusiness1(firstRow(main).findViewById(R.id.iv_bussness_mail));
    }

    @Test
    public void mailTakesAVisitorToTheLoginStep() throws Exception {
        MainActivity main = startMain();
        // Without the earlier logIn call, the same mail button must start LoginActivity instead of
        // sending anything.
        firstRow(main).findViewById(R.id.iv_bussness_mail).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOpensTheDetailScreenWithTheBusiness() throws Exception {
        MainActivity main = startMain();
        // The title view opens ScrollingActivity. All four values travel as String extras, so the
        // rating is compared as "4.5" and not as a number.
        firstRow(main).findViewById(R.id.tv_bussness_title).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ScrollingActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("bus_id"));
        assertEquals("Brew & Bean Cafe", detail.getStringExtra("bus_title"));
        assertEquals("Olivia Owner", detail.getStringExtra("user_name"));
        assertEquals("4.5", detail.getStringExtra("bus_rate"));
    }
}
