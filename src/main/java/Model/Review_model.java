/*
 * One review: the reviewer's name, comment, date and rating, all read-only strings. The rating
 * must be parsed before any arithmetic.
 */
package Model;

public class Review_model {

    private String review_id;
    private String user_fullname;
    private String comment;
    private String on_date;
    private String rating;

    public String getReview_id() {
        return review_id;
    }

    public String getUser_fullname() {
        return user_fullname;
    }

    public String getComment() {
        return comment;
    }

    public String getOn_date() {
        return on_date;
    }

    public String getRating() {
        return rating;
    }
}
