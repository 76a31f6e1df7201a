/*
 * Bean holding one text value, which stays null until setText is called.
 */
package app.model;

public class Item {
    private String text;


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
