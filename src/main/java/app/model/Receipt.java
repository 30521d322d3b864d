/*
 * Holds the text of one receipt: date, title, subtitle, label/value rows, a serial-number label
 * and value, a style for that line, and a footer. Getters come in pairs that share one field, so
 * the note getters and the serial-number getters return identical values.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Receipt implements Serializable {
    private String date;
    private String title;
    private String subtitle;
    private ArrayList<String[]> items;
    private String snLabel;
    private String snValue;
    private String style;
    private String footer;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    // Rows of {label, value}
    public ArrayList<String[]> getItems() {
        return items;
    }

    /**
     * The list is stored as given, not copied, so rows added later through getItems appear in this
     * receipt.
     */
    public void setItems(ArrayList<String[]> items) {
        this.items = items;
    }

    // The serial number (or token) line is printed as the receipt's note
    public String getNoteTitle() {
        return snLabel;
    }

    public String getSerialNumberLabel() {
        return snLabel;
    }

    public void setSnLabel(String snLabel) {
        this.snLabel = snLabel;
    }

    public String getNote() {
        return snValue;
    }

    public String getSerialNumber() {
        return snValue;
    }

    public void setSnValue(String snValue) {
        this.snValue = snValue;
    }

    /**
     * Returns the text given to setStyle; this class checks no style values.
     */
    public String getNoteStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Returns the same footer text as getFooter.
     */
    public String getMessage() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
