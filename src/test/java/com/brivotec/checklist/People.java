package com.brivotec.checklist;

import android.content.Context;

/**
 * Test data stored the way Main4Activity stores it: a person row with ID = its position in the tab
 * and 36 unpaid calendar rows from ID * 36 on.
 */
final class People {

    static DatabaseHelperPRO people(Context context, int tab) {
        return new DatabaseHelperPRO(context, context.getString(R.string.dbHelper_pro) + tab,
                context.getString(R.string.dbHelper_table_pro) + tab);
    }

    static DatabaseCalenderPRO calendar(Context context, int tab) {
        return new DatabaseCalenderPRO(context, context.getString(R.string.dbCalender_pro) + tab,
                context.getString(R.string.dbCalender_table_pro) + tab);
    }

    /** Adds a person to the end of the tab and returns its position. */
    static int add(Context context, int tab, String name, String status, int year) {
        DatabaseHelperPRO db = people(context, tab);
        int id = (int) db.getProfilesCount();
        db.insertData(String.valueOf(id), name, "R" + id, "90000" + id, status, "(F)", name + " street", "....", year);
        DatabaseCalenderPRO calendar = calendar(context, tab);
        for (int row = id * 36; row < id * 36 + 36; row++) {
            calendar.insertData(row, 0, "......", "....");
        }
        return id;
    }
}
