/*
 * Plain data holder for one testimonial, read by TestimonialAdapter to fill a row: name, phone,
 * message and date are shown as text, and user picks the row's background colour.
 */
package x5;

/**
 * One testimonial; user is true for the signed-in user's own.
 */
public class Testimonial {

    /**
     * Defaults to false, so a testimonial whose flag is never set is drawn as someone else's.
     */
    private boolean user;
    private String name;
    private String phone;
    private String message;
    private String date;

    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
