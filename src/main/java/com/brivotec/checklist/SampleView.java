package com.brivotec.checklist;

/**
 * One month cell of a year grid in Main5Activity; the grid adapters read the fields directly.
 */
public class SampleView {
    String month;
    int isPaid;
    String date;
    String amount;

    SampleView(String month, int isPaid, String date, String amount) {
        this.month = month;
        this.isPaid = isPaid;
        this.date = date;
        this.amount = amount;
    }
}
