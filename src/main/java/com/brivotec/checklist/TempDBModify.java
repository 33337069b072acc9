/*
 * Rewrites each calendar batch database so that every run of 24 stored entries becomes 36 rows,
 * the first 12 of them placeholders, and reports progress to a listener. The constructor fixes the
 * batch count, and startModify runs ModifyDbAsyncTask off the UI thread. That task reads, clears
 * and refills each database in turn, then publishes progress and a final signal through
 * TempDBInterface. A listener must be set with setOnDbModified before startModify, since both
 * callbacks call it without a null check.
 */
package com.brivotec.checklist;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class TempDBModify {
    private final int totalDB;
    private final Context context;
    public  TempDBInterface tempDBInterface;

    public void setOnDbModified(TempDBInterface dbInterface) {
        this.tempDBInterface = dbInterface;
    }

    public interface TempDBInterface {
        void onDataModified(float finished, float total, float percent);
    }


    TempDBModify(Context context) {
        this.context = context;
        // Number of databases to process, named with suffixes 1 to totalDB; with no stored
        // "pro_batch" value this is 3.
        this.totalDB = Main6Activity.getDefaultsInt("pro_batch", 0, context) + 3;
    }

    public void startModify() {
        new ModifyDbAsyncTask().execute(totalDB);

    }

    /**
     * Holds one row in memory while its table is cleared and rebuilt.
     */
    static class TempList {
        int id, isPaid;
        String date, amount;

        public TempList(int id, int isPaid, String date, String amount) {
            this.id = id;
            this.isPaid = isPaid;
            this.date = date;
            this.amount = amount;
        }
    }


    class ModifyDbAsyncTask extends AsyncTask<Integer, Float, Integer> {


        @Override
        protected Integer doInBackground(Integer... integers) {
            int totalBatch = integers[0];
            for (int j = 1; j <= totalBatch; j++) {
                DatabaseCalenderPRO databaseCalender = new DatabaseCalenderPRO(
                        context,
                        context.getResources().getString(R.string.dbCalender_pro) + j,
                        context.getResources().getString(R.string.dbCalender_table_pro) + j
                );
                ArrayList<TempList> list = new ArrayList<>();
                int total_entries = (int) databaseCalender.getProfilesCount();

                //Getting all the data provided by user
                for (int i = 0; i < total_entries; i++) {
                    // Rows are read by position, so ids are taken as 0 to total_entries - 1.
                    TempList row = new TempList(
                            i,
                            databaseCalender.getBooleanPaid(i),
                            databaseCalender.getPaidDate(i),
                            databaseCalender.getAmount(i)
                    );
                    list.add(row);
                }

                // Every row was copied into list first, because this clears the table before it is
                // rebuilt.
                databaseCalender.deleteAll();

                //Modifying the values according to the new set modified database
                //Every block of 24 stored entries becomes a block of 36 rows:
                //12 placeholder rows followed by the 24 original entries
                int total_blocks = total_entries / 24;
                // A batch with fewer than 24 entries gives zero blocks, so nothing is written back
                // or published for it.
                for (int k = 0; k < total_blocks; k++) {
                    int endID;
                    int startID = k * 36;
                    endID = startID + 36;
                    for (int i = startID; i < endID; i++) {
                        if (i < startID + 12) {
                            databaseCalender.insertData(i, 0, "......", "....");
                        } else {
                            // This maps row i to the matching saved entry. For k = 1, startID is
                            // 36, and i = 48 gives 48 - 48 + 24 = 24, the first entry of the
                            // second block.
                            TempList row = list.get(i - (startID + 12) + k * 24);
                            databaseCalender.insertData(
                                    i,
                                    row.isPaid,
                                    row.date,
                                    row.amount
                            );

                        }
                    }
                    // The percentage counts blocks finished before this one, so with 4 blocks it
                    // reports 0, 25, 50 and 75.
                    publishProgress((float) j, (float) totalBatch, ((float) k / (float) total_blocks) * 100);
                }
            }

            return 0;
        }

        /**
         * Runs on the UI thread for each publishProgress call and forwards the values to the
         * listener.
         */
        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            //values[0] = current batch number
            //values[1] = total number of batches to finish
            //values[2] = percentage of data completed. 0 to 100
            tempDBInterface.onDataModified(values[0], values[1], values[2]);

        }

        /**
         * Runs on the UI thread once every batch is done.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            //Setting all finished value to negative
            // This will inform the user that the database modification has ended
            tempDBInterface.onDataModified(-1, -1, -1);
        }
    }
}
