/*
 * Checks browsing from the home categories. A category with subcategories opens Subcategory_home,
 * while a subcategory, or a category without any, opens the business list. With no network, the
 * home screen shows a toast and no list.
 */
package com.syrilix;

import Fragment.Feature_list_fragment;
import Fragment.Subcategory_home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends AppHarness {

    @Test
    public void categoryOpensItsSubcategoriesAndASubcategoryItsBusinesses() throws Exception {
        final MainActivity main = startMain();
        // The server offers three categories: the first has subcategories, and the third has none.
        assertEquals(3, rows(main, R.id.rv_sub_cat_home));
        assertEquals("Restaurants", rowText(main, R.id.rv_sub_cat_home, 0, R.id.tv_sp));

        tapRow(main, R.id.rv_sub_cat_home, 0);
        assertTrue(shown(main) instanceof Subcategory_home);
        assertEquals("Restaurants", main.getTitle().toString());
        // Once its request answers, the subcategory screen shows its rows in a list with the same
        // id as the home list.
        waitFor(() -> rows(main, R.id.rv_sub_cat_home) == 2);
        assertEquals("Pizza", rowText(main, R.id.rv_sub_cat_home, 1, R.id.tv_sp));

        tapRow(main, R.id.rv_sub_cat_home, 1);
        assertTrue(shown(main) instanceof Feature_list_fragment);
        waitFor(() -> rows(main, R.id.rv_feature_list) == 1);
        assertEquals("Napoli Pizza House", rowText(main, R.id.rv_feature_list, 0, R.id.tv_bussness_title));
    }

    @Test
    public void categoryWithoutSubcategoriesOpensItsBusinessesDirectly() throws Exception {
        final MainActivity main = startMain();
        tapRow(main, R.id.rv_sub_cat_home, 2);
        assertTrue(shown(main) instanceof Feature_list_fragment);
        waitFor(() -> rows(main, R.id.rv_feature_list) == 1);
        assertEquals("Grand Palace Hotel", rowText(main, R.id.rv_feature_list, 0, R.id.tv_bussness_title));
    }

    @Test
    public void offlineTellsTheUserAndSendsNothing() {
        goOffline();
        // No waitFor: offline, the app sends no request, so the toast is already up when setup
        // returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_connection),
                ShadowToast.getTextOfLatestToast());
        // -1 means the list has no adapter at all, rather than an empty one.
        assertEquals(-1, rows(main, R.id.rv_sub_cat_home));
    }
}
