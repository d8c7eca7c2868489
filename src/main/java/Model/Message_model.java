/*
 * A message sent to a business, together with its reply and both dates, all as strings. reply and
 * reply_date are the only fields with setters, so they are the only ones that can change after
 * Gson fills the object.
 */
package Model;

public class Message_model {

    private String message_id;
    private String business_id;
    private String user_fullname;
    private String message;
    /**
     * Null until the server sends a reply or setReply is called.
     */
    private String reply;
    private String message_date;
    private String reply_date;

    public String getMessage_id() {
        return message_id;
    }

    public String getBusiness_id() {
        return business_id;
    }

    public String getUser_fullname() {
        return user_fullname;
    }

    public String getMessage() {
        return message;
    }

    public String getReply() {
        return reply;
    }

    public String getMessage_date() {
        return message_date;
    }

    public String getReply_date() {
        return reply_date;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public void setReply_date(String reply_date) {
        this.reply_date = reply_date;
    }
}
