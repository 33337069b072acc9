package com.brivotec.checklist;

/**
 * A month cell of the previous year's grid.
 */
public class SampleViewPrevYear extends SampleView {
    SampleViewPrevYear(String month, int isPaid, String date, String amount) {
        super(month, isPaid, date, amount);
    }
}
