/*
 * Robolectric tests of the search form opened from the side menu of MainActivity. openSearch waits
 * until the category spinner holds 8 entries and the other spinner holds 4 before any test uses
 * the form. The tests cover choosing a subcategory and searching, a pause and resume before the
 * lists arrive, choosing search again followed by back, and searching with nothing chosen. Results
 * are read through shown(main), the fragment the harness reports as showing, and through the
 * latest Toast.
 */
package com.syrilix;

import Fragment.Feature_list_fragment;
import Fragment.Search_fragment;

import android.app.Fragment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppHarness {

    private static MainActivity openSearch() throws Exception {
        final MainActivity main = startMain();
        openSideMenu(main, R.id.nav_search);
        // Both spinner counts must match together: 8 entries for sp_search_cat and 4 for spinner.
        // A form with only one list filled does not pass.
        waitFor(() -> ((Spinner) main.findViewById(R.id.sp_search_cat)).getCount() == 8
                && ((Spinner) main.findViewById(R.id.spinner)).getCount() == 4);
        return main;
    }

    @Test
    public void aChosenSubcategoryOpensItsBusinesses() throws Exception {
        final MainActivity main = openSearch();
        Spinner category = main.findViewById(R.id.sp_search_cat);
        // The entry at index 2 is checked before it is selected, so a change in list order fails
        // here and not later in the wait for results.
        assertEquals("- Cafes", category.getItemAtPosition(2));
        category.setSelection(2);
        main.findViewById(R.id.btn_search).performClick();
        // A successful search replaces the form with Feature_list_fragment showing the same two
        // rows that RowActionsTest uses.
        waitFor(() -> shown(main) instanceof Feature_list_fragment && rows(main, R.id.rv_feature_list) == 2);
    }

    @Test
    public void aPauseBeforeTheListsArriveStillFillsTheForm() throws Exception {
        // The activity is built through its own controller rather than startMain so that the test
        // can pause and resume it. setup() has already run create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_search, 0);
        // Running the pending transactions attaches the search fragment before the pause, so the
        // pause falls while its lists are still loading.
        main.getFragmentManager().executePendingTransactions();
        controller.pause().resume();
        waitFor(() -> ((Spinner) main.findViewById(R.id.spinner)).getCount() == 4
                && ((Spinner) main.findViewById(R.id.sp_search_cat)).getCount() == 8);
    }

    @Test
    public void searchChosenAgainAndBackBothFillTheForm() throws Exception {
        final MainActivity main = openSearch();
        // The first fragment instance is kept. Choosing search again must show a new instance
        // (assertNotSame), and back must restore that exact first instance (assertSame). Each one
        // must end with a full form.
        Fragment first = shown(main);
        openSideMenu(main, R.id.nav_search);
        assertNotSame(first, shown(main));
        waitForAFullForm(main);
        main.onBackPressed();
        assertSame(first, shown(main));
        waitForAFullForm(main);
    }

    private static void waitForAFullForm(final MainActivity main) throws Exception {
        // A full form also needs the view progressbar to be GONE, not just both spinners filled.
        waitFor(() -> ((Spinner) main.findViewById(R.id.spinner)).getCount() == 4
                && ((Spinner) main.findViewById(R.id.sp_search_cat)).getCount() == 8
                && main.findViewById(R.id.progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void nothingChosenAsksForOneAndStays() throws Exception {
        final MainActivity main = openSearch();
        main.findViewById(R.id.btn_search).performClick();
        waitFor(() -> true);
        // The Toast text is compared as a literal, and the form must still be the fragment shown
        // afterwards.
        assertEquals("Any one required.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof Search_fragment);
    }
}
