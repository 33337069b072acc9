/*
 * Immutable record of seven display values for one list row; all are set in the constructor and
 * exposed through getters with no other logic.
 */
package com.brivotec.checklist;

public class ListPojo {
    private final String title;
    private final String description;
    private final String images;
    private final String status;
    private final String address;
    private final String lastPDate;
    /**
     * A color value passed straight through; this class does not interpret it.
     */
    private final int textColor;

    ListPojo(String title, String description, String images,
             String status, String address, String lastPDate, int textColor){
        this.title = title;
        this.description = description;
        this.images = images;
        this.status = status;
        this.address = address;
        this.lastPDate = lastPDate;
        this.textColor = textColor;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getImages() {
        return images;
    }

    public String getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public String getLastPDate() {
        return lastPDate;
    }

    public int getTextColor() {
        return textColor;
    }


}
