package com.brivotec.checklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for one table whose name the caller supplies; the name is concatenated into SQL, so it
 * must be a plain identifier.
 */
public class DatabaseCalenderPRO extends SQLiteOpenHelper {
    public String TABLE_NAME;
    private static final String COL_1 = "ID";
    private static final String COL_2 = "PAID";
    private static final String COL_3 = "DATE";
    private static final String COL_4 = "AMOUNT";

    private SQLiteDatabase sqlDB;

    DatabaseCalenderPRO(final Context context, final String DB_NAME, final String TABLE_NAME) {
        // Schema version 1. Raising it runs onUpgrade, which drops every stored row.
        super(context, DB_NAME, null, 1);
        this.TABLE_NAME = TABLE_NAME;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " ("
                + COL_1 + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_2 + " INTEGER,"
                + COL_3 + " TEXT,"
                + COL_4 + " TEXT)");
    }


    /**
     * Any version change discards the existing rows rather than migrating them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // recreate the table from scratch on any version change
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);

    }

    private void openDB() {
        try {
            sqlDB = this.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes only a handle that is set and still open, so calling it twice does no harm.
     */
    private void closeDB() {
        if (sqlDB != null && sqlDB.isOpen())
            try {
                sqlDB.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
    }

    /**
     * The caller supplies the ID, so it overrides AUTOINCREMENT. SQLiteDatabase.insert reports a
     * duplicate ID by returning -1 instead of throwing, and that result is not checked.
     */
    void insertData(int id, int isPaid, String date, String amount) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_1, id);
        contentValues.put(COL_2, isPaid);
        contentValues.put(COL_3, date);
        contentValues.put(COL_4, amount);
        sqlDB.insert(TABLE_NAME, null, contentValues);
        closeDB();
    }


    /**
     * Result indexes follow the projection order: 0 ID, 1 PAID, 2 DATE, 3 AMOUNT. Reordering the
     * projection changes what getInt(1) here and getString(2) or getString(3) below return.
     */
    int getBooleanPaid(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {
                COL_1,
                COL_2,
                COL_3,
                COL_4};

        Cursor cursor = db.query(

                TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                COL_1 + "=" + id,   // The columns for the WHERE clause
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null) {
            int isPaid = cursor.moveToFirst() ? cursor.getInt(1) : 0;
            cursor.close();
            return isPaid;
        } else {
            db.close();
            return 0;
        }

    }

    String getPaidDate(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {
                COL_1,
                COL_2,
                COL_3,
                COL_4};

        Cursor cursor = db.query(

                TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                COL_1 + "=" + id,   // The columns for the WHERE clause
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null) {
            String date = cursor.moveToFirst() ? cursor.getString(2) : null;
            cursor.close();
            return date;
        } else {
            db.close();
            return null;
        }

    }

    String getAmount(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {
                COL_1,
                COL_2,
                COL_3,
                COL_4};

        Cursor cursor = db.query(

                TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                COL_1 + "=" + id,   // The columns for the WHERE clause
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null) {
            String amount = cursor.moveToFirst() ? cursor.getString(3) : null;
            cursor.close();
            return amount;
        } else {
            db.close();
            return null;
        }

    }


    /**
     * The WHERE argument matches the row by ID, and the ID is written back unchanged. Returns true
     * whether or not any row matched.
     */
    boolean updateData(int id, int isPaid, String date, String amount) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_1, id);
        contentValues.put(COL_2, isPaid);
        contentValues.put(COL_3, date);
        contentValues.put(COL_4,amount);
        sqlDB.update(TABLE_NAME, contentValues, "ID = ?", new String[]{String.valueOf(id)});
        closeDB();
        return true;
    }

    public void deleteData(int id) {
        openDB();
        // delete record by id
        sqlDB.delete(TABLE_NAME, COL_1 + " = ?",
                new String[]{String.valueOf(id)});
        closeDB();
    }

    /**
     * Counts all rows in the table and closes the database afterwards.
     */
    public long getProfilesCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return count;
    }

    /**
     * Removes every row. In SQLite, DELETE leaves the AUTOINCREMENT counter in sqlite_sequence as
     * it was.
     */
    void deleteAll() {
        openDB();
        sqlDB.delete(TABLE_NAME, null, null);
        String sql = "delete from " + TABLE_NAME;
        sqlDB.execSQL(sql);
        closeDB();

    }


    /**
     * Looks columns up by name, so the cursor's column order does not matter, but all four columns
     * must be present. The cursor must already be positioned on a row.
     */
    public TempBackupCalender cursorToRow(Cursor cursor) {
        TempBackupCalender tempBackupCalender = new TempBackupCalender();

        tempBackupCalender.setId(cursor.getInt(cursor.getColumnIndex(COL_1)));
        tempBackupCalender.setIsPaid(cursor.getInt(cursor.getColumnIndex(COL_2)));
        tempBackupCalender.setDate(cursor.getString(cursor.getColumnIndex(COL_3)));
        tempBackupCalender.setAmount(cursor.getString(cursor.getColumnIndex(COL_4)));
        return tempBackupCalender;
    }
}
