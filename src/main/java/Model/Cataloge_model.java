/*
 * One catalogue item, filled by Gson in Cataloge_fragment. Its field names must equal the JSON
 * keys, for example "catalog_title". Every value, id and status included, stays a string, and a
 * key missing from the JSON leaves its field null.
 */
package Model;

public class Cataloge_model {

    private String id;
    private String category_id;
    private String catalog_title;
    private String catalog_description;
    private String image_name;
    private String status;

    public String getId() {
        return id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCatalog_title() {
        return catalog_title;
    }

    public String getCatalog_description() {
        return catalog_description;
    }

    public String getImage_name() {
        return image_name;
    }

    public String getStatus() {
        return status;
    }
}
