/*
 * A category row with the fields a subcategory carries. It is parsed both as the nested list
 * inside Category and directly from the category array for the list adapter. Only id and title
 * have getters. The other fields reach other screens as map keys named after the fields, through
 * Home_fragment's JSON round trip.
 */
package Model;

public class Category_sub_data {

    private String id;
    private String title;
    private String slug;
    private String parent;
    private String leval;
    private String description;
    private String image;
    private String banner_image;
    private String status;
    /**
     * The capital C is part of the JSON key Gson matches, so this field reads and writes "Count",
     * not "count".
     */
    private String Count;

    public Category_sub_data(String id, String title, String slug, String parent, String leval, String description,
                             String image, String banner_image, String status, String Count) {
        this.id = id;
        this.title = title;
        this.slug = slug;
        this.parent = parent;
        this.leval = leval;
        this.description = description;
        this.image = image;
        this.banner_image = banner_image;
        this.status = status;
        this.Count = Count;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
