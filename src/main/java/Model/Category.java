/*
 * A top-level category parsed by Gson in Home_fragment. category_sub_datas stays null when the
 * JSON omits that key, so callers check for both null and empty.
 */
package Model;

import java.util.List;

public class Category {

    private String id;
    private String title;
    private List<Category_sub_data> category_sub_datas;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Category_sub_data> getCategory_sub_datas() {
        return category_sub_datas;
    }
}
