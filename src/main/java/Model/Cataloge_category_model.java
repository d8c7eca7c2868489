/*
 * Read-only holder of a catalogue category's id, title and parent, all strings; with no setters or
 * constructor, reflection is the only way to fill it.
 */
package Model;

public class Cataloge_category_model {

    private String id;
    private String title;
    private String parent;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getParent() {
        return parent;
    }
}
