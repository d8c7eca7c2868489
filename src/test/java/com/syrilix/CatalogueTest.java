/*
 * Drives the owner's catalogue screens end to end. openCatalogue logs in through OwnerTest's
 * helpers and opens the first business's catalogue grid. Each test then works the add/edit item
 * form and the category list through real clicks. The grid, parents and title helpers read views
 * that may not exist yet, so tests wrap them in waitFor until the asynchronous loads have arrived.
 * Results are checked both on screen and against the rows the server stores, fetched with api.
 */
package com.syrilix;

import Fragment.Add_cataloge_category_fragment;
import Fragment.Add_cataloge_fragment;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w360dp-h800dp")
public class CatalogueTest extends AppHarness {

    /** The catalogue of Brew & Bean Cafe: Masala Chai (Beverages) and Iced Latte (Cold Coffee). */
    private static MainActivity openCatalogue() throws Exception {
        final MainActivity main = OwnerTest.openMyBusinesses();
        OwnerTest.rowMenu(main, 0, "Catalogue");
        // Both catalogue items must be bound before a test taps or counts them; position 0 is the
        // item the edit steps open.
        waitFor(() -> grid(main).getCount() == 2);
        return main;
    }

    private static GridView grid(MainActivity main) {
        GridView grid = main.findViewById(R.id.gv_our_product);
        // Until the fragment is attached and its adapter set, an unattached GridView is returned,
        // so getCount() gives 0 inside waitFor conditions instead of throwing a
        // NullPointerException.
        return grid == null || grid.getAdapter() == null ? new GridView(main) : grid;
    }

    private static Spinner parents(final MainActivity main, final int count) throws Exception {
        // The spinner is filled by a request, so both its presence and its row count are waited
        // on. Its three rows are the business's two categories plus one extra row, and in these
        // tests row n selects the category with id n: row 2 stores category_id 2, and row 1 stores
        // parent 1.
        waitFor(() -> main.findViewById(R.id.sp_add_cataloge_cat) != null
                && ((Spinner) main.findViewById(R.id.sp_add_cataloge_cat)).getCount() == count);
        return main.findViewById(R.id.sp_add_cataloge_cat);
    }

    private static String title(MainActivity main) {
        return ((EditText) main.findViewById(R.id.et_add_cataloge_title)).getText().toString();
    }

    @Test
    public void gridOpensTheFormToAddOrPrefilledToEdit() throws Exception {
        final MainActivity main = openCatalogue();
        // The add button opens an empty form; waiting for the parent spinner makes sure the form
        // has loaded before its title is read.
        main.findViewById(R.id.fab_cataloge_add).performClick();
        parents(main, 3);
        assertTrue(shown(main) instanceof Add_cataloge_fragment);
        assertEquals("", title(main));
        // Back must return to the grid, which is waited on again so the tap below does not hit a
        // grid with no items yet.
        main.onBackPressed();

        waitFor(() -> grid(main).getCount() == 2);
        // Tapping position 0 with no view opens the same form filled from that item, including its
        // parent category and its switched-on status.
        grid(main).performItemClick(null, 0, 0);
        Spinner parents = parents(main, 3);
        assertEquals("Masala Chai", title(main));
        assertEquals("Beverages", parents.getSelectedItem());
        assertTrue(((Switch) main.findViewById(R.id.sw_add_cataloge_status)).isChecked());
    }

    @Test
    public void formChecksTitleDescriptionAndParentCategory() throws Exception {
        MainActivity main = openCatalogue();
        main.findViewById(R.id.fab_cataloge_add).performClick();
        parents(main, 3);
        // Submitting an empty form must flag all three fields; the parent error is a literal text,
        // unlike the two resource strings.
        main.findViewById(R.id.btn_add_cataloge).performClick();
        assertEquals(main.getString(R.string.error_field_required), OwnerTest.error(main, R.id.ti_add_cataloge_title));
        assertEquals(main.getString(R.string.error_field_required), OwnerTest.error(main, R.id.ti_add_cataloge_desc));
        assertEquals("Select Parent Category", OwnerTest.error(main, R.id.ti_add_cataloge_cat));
    }

    @Test
    public void addedAndEditedItemsShowInTheGrid() throws Exception {
        final MainActivity main = openCatalogue();
        main.findViewById(R.id.fab_cataloge_add).performClick();
        // Spinner row 2 picks category id 2, which is checked against the stored row below.
        parents(main, 3).setSelection(2);
        OwnerTest.fill(main, R.id.et_add_cataloge_title, "Cold Brew");
        OwnerTest.fill(main, R.id.et_add_cataloge_desc, "Steeped overnight");
        // pickPhoto returns the file's bytes read before the pick, so comparing them with the file
        // afterwards shows the pick left the gallery file unchanged.
        byte[] photo = OwnerTest.pickPhoto(main, R.id.iv_add_cataloge_profile);
        assertArrayEquals(photo, Files.readAllBytes(OwnerTest.Gallery.picture.toPath()));
        main.findViewById(R.id.btn_add_cataloge).performClick();
        waitFor(() -> "Catalogue item added successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> grid(main).getCount() == 3);
        // The new item is third in the server's list. Its status stays 0 because the switch is
        // never turned on for a new item, and the stored image name carries the cat_ prefix rather
        // than the picked file's name.
        JSONObject added = api("get_catalog_by_business", "business_id", "1").getJSONObject(2);
        assertEquals("Cold Brew", added.getString("catalog_title"));
        assertEquals("2", added.getString("category_id"));
        assertEquals("0", added.getString("status"));
        assertTrue(added.getString("image_name").startsWith("cat_"));

        // Editing the first item changes only the title and switches status off; no photo is
        // picked, so the stored image name must remain item_1.png.
        grid(main).performItemClick(null, 0, 0);
        parents(main, 3);
        OwnerTest.fill(main, R.id.et_add_cataloge_title, "Masala Chai Large");
        ((Switch) main.findViewById(R.id.sw_add_cataloge_status)).setChecked(false);
        main.findViewById(R.id.btn_add_cataloge).performClick();
        // Both the count and the first item's title are checked, because the count is already 3
        // before the edit lands.
        waitFor(() -> grid(main).getCount() == 3 && "Masala Chai Large".equals(
                ((Model.Cataloge_model) grid(main).getItemAtPosition(0)).getCatalog_title()));
        JSONObject edited = api("get_catalog_by_business", "business_id", "1").getJSONObject(0);
        assertEquals("0", edited.getString("status"));
        assertEquals("item_1.png", edited.getString("image_name"));
    }

    @Test
    public void categoriesAreAddedEditedWithTheirParentAndDeleted() throws Exception {
        final MainActivity main = openCatalogue();
        main.findViewById(R.id.fab_cataloge_add).performClick();
        parents(main, 3);
        // The plus icon switches to the category screen, which lists two categories; the second
        // row's detail shows 1, the same parent value the edit step later stores.
        main.findViewById(R.id.iv_add_Cataloge_plus).performClick();
        waitFor(() -> shown(main) instanceof Add_cataloge_category_fragment && rows(main, R.id.rv_add_cataloge_cat) == 2);
        assertEquals("1", rowText(main, R.id.rv_add_cataloge_cat, 1, R.id.tv_cataloge_cat_detail));

        OwnerTest.fill(main, R.id.et_add_cataloge_cat_title, "Snacks");
        main.findViewById(R.id.btn_add_cataloge).performClick();
        waitFor(() -> rows(main, R.id.rv_add_cataloge_cat) == 3);
        final RecyclerView list = main.findViewById(R.id.rv_add_cataloge_cat);
        // rows counts adapter items while getChildCount counts laid-out views; the popup on child
        // 2 needs that view to exist.
        waitFor(() -> list.getChildCount() == 3);

        list.getChildAt(2).findViewById(R.id.iv_cataloge_cat_popup).performClick();
        choosePopupItem("Edit");
        assertEquals("Snacks", ((EditText) main.findViewById(R.id.et_add_cataloge_cat_title)).getText().toString());
        Spinner parent = main.findViewById(R.id.sp_add_cataloge_cat);
        // A category added without a parent opens with spinner row 0 selected; choosing row 1
        // stores parent 1, which is checked both on the row and on the server.
        assertEquals(0, parent.getSelectedItemPosition());
        parent.setSelection(1);
        main.findViewById(R.id.btn_add_cataloge).performClick();
        waitFor(() -> "Catalogue category updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> list.getChildCount() == 3 && "1".equals(rowText(main, R.id.rv_add_cataloge_cat, 2, R.id.tv_cataloge_cat_detail)));
        assertEquals("1", api("get_catalog_category", "business_id", "1").getJSONObject(2).getString("parent"));

        // Both deletes are pressed back to back on the first two child views with no wait between
        // them, so two answers are pending at once. Only the added category may remain, both on
        // screen and in the server's list.
        for (int i = 0; i <= 1; i++) {
            list.getChildAt(i).findViewById(R.id.iv_cataloge_cat_popup).performClick();
            pressPopupItem("Delete");
        }
        waitFor(() -> rows(main, R.id.rv_add_cataloge_cat) == 1);
        assertEquals("Snacks", rowText(main, R.id.rv_add_cataloge_cat, 0, R.id.tv_cataloge_cat_title));
        assertEquals(1, api("get_catalog_category", "business_id", "1").length());
    }
}
