/*
 * Read-only city id and name, both kept as strings.
 */
package Model;

public class City_model {

    private String id;
    private String city_name;

    public String getId() {
        return id;
    }

    public String getCity_name() {
        return city_name;
    }
}
