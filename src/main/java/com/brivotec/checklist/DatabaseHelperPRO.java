/*
 * Stores the people of one tab in a nine-column SQLite table keyed by an integer ID. Each write
 * method opens a writable connection into the shared sqlDB field, runs one insert, update or
 * delete, and then closes it. Reads open their own readable handle instead. Callers take the row
 * count as the next position, and the whole-row reads, writes and cursorToRow all use the same
 * column set.
 */
package com.brivotec.checklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The people of one tab, in a table whose name the caller supplies; the name is concatenated into
 * SQL, so it must be a plain identifier. A person's ID is its position in the tab.
 */
public class DatabaseHelperPRO extends SQLiteOpenHelper {
    /**
     * Every statement names this table, but onCreate makes it only when the database file is first
     * created.
     */
    public String TABLE_NAME;
    private static final String COL_1 = "ID";
    private static final String COL_2 = "NAME";
    private static final String COL_3 = "ROLL";
    private static final String COL_4 = "CONTACT";
    private static final String COL_5 = "STATUS";
    private static final String COL_6 = "GENDER";
    private static final String COL_7 = "ADDRESS";
    private static final String COL_8 = "LAST_PAID";
    private static final String COL_9 = "YEAR";

    /**
     * Holds the connection between openDB and closeDB inside each write method; the read methods
     * never touch it.
     */
    private SQLiteDatabase sqlDB;

    DatabaseHelperPRO(final Context context, final String DB_NAME, final String TABLE_NAME) {
        // The schema version is fixed at 1, and raising it would run onUpgrade, which deletes
        // every stored row.
        super(context, DB_NAME, null, 1);
        this.TABLE_NAME = TABLE_NAME;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // ID is an INTEGER PRIMARY KEY, so SQLite's type affinity stores a text ID such as "3" as
        // the integer 3, and YEAR is the only other integer column.
        db.execSQL("create table " + TABLE_NAME + " ("
                + COL_1 + " INTEGER PRIMARY KEY,"
                + COL_2 + " TEXT,"
                + COL_3 + " TEXT,"
                + COL_4 + " TEXT,"
                + COL_5 + " TEXT,"
                + COL_6 + " TEXT,"
                + COL_7 + " TEXT,"
                + COL_8 + " TEXT,"
                + COL_9 + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreates the table empty, so nothing is carried over from the old version.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    private void openDB() {
        try {
            // Any failure is printed and swallowed, which leaves sqlDB holding whatever it held
            // before.
            sqlDB = this.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeDB() {
        // Skips the close when the open failed or the connection is already closed.
        if (sqlDB != null && sqlDB.isOpen())
            try {
                sqlDB.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
    }

    /**
     * The caller supplies the ID. SQLiteDatabase.insert reports a duplicate ID by returning -1
     * instead of throwing, and that result is not checked.
     */
    void insertData(String id, String name, String roll, String contact, String status, String gender,
                    String address, String lastPaid, int year) {
        openDB();
        // The ID goes in as text and is stored as an integer, so the later lookups by
        // String.valueOf(int) match it.
        sqlDB.insert(TABLE_NAME, null, rowValues(id, name, roll, contact, status, gender, address, lastPaid, year));
        closeDB();
    }

    private static ContentValues rowValues(String id, String name, String roll, String contact, String status,
                                           String gender, String address, String lastPaid, int year) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_1, id);
        contentValues.put(COL_2, name);
        contentValues.put(COL_3, roll);
        contentValues.put(COL_4, contact);
        contentValues.put(COL_5, status);
        contentValues.put(COL_6, gender);
        contentValues.put(COL_7, address);
        contentValues.put(COL_8, lastPaid);
        contentValues.put(COL_9, year);
        return contentValues;
    }

    public long getProfilesCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Callers use this count as the next position, so with rows 0, 1 and 2 the next person
        // gets ID 3.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return count;
    }

    /**
     * Reads one column of the row with this ID, or null when no row has it.
     */
    private String getColumn(int id, String column) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The ID is bound as a parameter, and only the requested column is fetched.
        Cursor cursor = db.query(TABLE_NAME, new String[]{column}, COL_1 + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            // Reading the INTEGER YEAR column with getString gives its decimal text, which getYear
            // then parses.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    String getName(int id) {
        return getColumn(id, COL_2);
    }

    String getRoll(int id) {
        return getColumn(id, COL_3);
    }

    String getContact(int id) {
        return getColumn(id, COL_4);
    }

    String getStatus(int id) {
        return getColumn(id, COL_5);
    }

    String getGender(int id) {
        return getColumn(id, COL_6);
    }

    String getAddress(int id) {
        return getColumn(id, COL_7);
    }

    String getLastPaidDate(int id) {
        return getColumn(id, COL_8);
    }

    int getYear(int id) {
        // A missing row gives null here, and parseInt throws NumberFormatException on null; a
        // stored 2 comes back as "2" and then 2.
        return Integer.parseInt(getColumn(id, COL_9));
    }

    /**
     * The WHERE argument matches the row by ID, and the ID is written back unchanged. Returns
     * whether a row matched.
     */
    boolean updateData(int id, String name, String roll, String contact, String status, String gender,
                       String address, String lastPaid, int year) {
        openDB();
        String row = String.valueOf(id);
        // All nine columns are rewritten, and the ID is set to the same value the WHERE clause
        // matched, so the row keeps its position.
        int rows = sqlDB.update(TABLE_NAME, rowValues(row, name, roll, contact, status, gender, address, lastPaid, year),
                COL_1 + " = ?", new String[]{row});
        closeDB();
        return rows > 0;
    }

    void updatePaymentStatus(String id, String status, String lastPaidDate) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_5, status);
        contentValues.put(COL_8, lastPaidDate);
        // Only STATUS and LAST_PAID change, and the number of matched rows is discarded.
        sqlDB.update(TABLE_NAME, contentValues, COL_1 + " = ?", new String[]{id});
        closeDB();
    }

    boolean updateYear(String id, int year) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_9, year);
        // Only YEAR changes, and the result is false when no row has this ID.
        int rows = sqlDB.update(TABLE_NAME, contentValues, COL_1 + " = ?", new String[]{id});
        closeDB();
        return rows > 0;
    }

    boolean updateIdentity(String id, String name, String roll, String contact, String address) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_2, name);
        contentValues.put(COL_3, roll);
        contentValues.put(COL_4, contact);
        contentValues.put(COL_7, address);
        // STATUS, GENDER, LAST_PAID and YEAR keep their stored values.
        int rows = sqlDB.update(TABLE_NAME, contentValues, COL_1 + " = ?", new String[]{id});
        closeDB();
        return rows > 0;
    }

    public void deleteData(String id) {
        openDB();
        // The other rows keep their IDs, so after deleting ID 1 from 0, 1 and 2, the count is 2
        // while ID 2 is still taken.
        sqlDB.delete(TABLE_NAME, COL_1 + " = ?", new String[]{id});
        closeDB();
    }

    /**
     * Removes every row.
     */
    void deleteAll() {
        openDB();
        // A null WHERE clause matches every row, and the table itself remains.
        sqlDB.delete(TABLE_NAME, null, null);
        closeDB();
    }

    /**
     * Looks columns up by name, so the cursor's column order does not matter, but all nine columns
     * must be present. The cursor must already be positioned on a row.
     */
    public TempBackup cursorToRow(Cursor cursor) {
        TempBackup tempBackup = new TempBackup();

        tempBackup.setId(cursor.getString(cursor.getColumnIndex(COL_1)));
        tempBackup.setName(cursor.getString(cursor.getColumnIndex(COL_2)));
        tempBackup.setRoll(cursor.getString(cursor.getColumnIndex(COL_3)));
        tempBackup.setContact(cursor.getString(cursor.getColumnIndex(COL_4)));
        tempBackup.setStatus(cursor.getString(cursor.getColumnIndex(COL_5)));
        tempBackup.setGender(cursor.getString(cursor.getColumnIndex(COL_6)));
        tempBackup.setAddress(cursor.getString(cursor.getColumnIndex(COL_7)));
        tempBackup.setLastPaid(cursor.getString(cursor.getColumnIndex(COL_8)));
        // YEAR is read as an int, unlike the other eight columns, which are read as strings.
        tempBackup.setYear(cursor.getInt(cursor.getColumnIndex(COL_9)));
        return tempBackup;
    }
}
