/*
 * One business as the server lists it, filled by Gson from the business list response by matching
 * each field name to a JSON key. Every value is a string, including the rating, the coordinates
 * and the featured flag, so a caller needing a number or a yes/no must convert it. A key absent
 * from the JSON leaves its field null.
 */
package Model;

public class Featured_model {

    private String bus_id;
    private String bus_title;
    private String user_fullname;
    private String bus_address;
    private String bus_description;
    private String avg_rating;
    private String bus_contact;
    private String bus_logo;
    /**
     * Coordinates are strings, so a null or non-numeric value makes Double.parseDouble throw;
     * check before converting.
     */
    private String bus_latitude;
    private String bus_longitude;
    private String city_name;
    private String is_featured;
    private String bus_email;
    private String category_id;
    private String city_id;

    public String getBus_id() {
        return bus_id;
    }

    public String getBus_title() {
        return bus_title;
    }

    public String getUser_fullname() {
        return user_fullname;
    }

    public String getBus_address() {
        return bus_address;
    }

    public String getBus_description() {
        return bus_description;
    }

    public String getAvg_rating() {
        return avg_rating;
    }

    public String getBus_contact() {
        return bus_contact;
    }

    public String getBus_logo() {
        return bus_logo;
    }

    public String getBus_latitude() {
        return bus_latitude;
    }

    public String getBus_longitude() {
        return bus_longitude;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getIs_featured() {
        return is_featured;
    }

    public String getBus_email() {
        return bus_email;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCity_id() {
        return city_id;
    }
}
