package com.brivotec.checklist;

/**
 * A month cell of the next year's grid.
 */
public class SampleViewNextYear extends SampleView {
    SampleViewNextYear(String month, int isPaid, String date, String amount) {
        super(month, isPaid, date, amount);
    }
}
