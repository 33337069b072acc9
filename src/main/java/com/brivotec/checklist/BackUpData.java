/*
 * Backs up and restores the app's SQLite database files through a folder in app-specific external
 * storage. Export empties that folder and copies each live database file named in dbNames into it,
 * then reports through onFinishExport. Import lists the folder and maps each file to a position.
 * It then handles one file at a time: importData copies the file into a temporary database, and
 * CopyDataAsyncTask moves its rows into the live database in the background. onPostExecute starts
 * the next file until the last one calls onFinishImport. setOnBackupListener must be called before
 * either run, since both paths call the listener without a null check.
 */
package com.brivotec.checklist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

public class BackUpData {
    /**
     * Absolute path of the app's databases directory, built from the parent of the files
     * directory.
     */
    String rootDataPath;
    ArrayList<String> dbNames, dbTableNames;
    /**
     * Stored pro_batch plus the 3 built-in batches. onPostExecute passes this field, not the count
     * from the current import, to the next importData call.
     */
    int total_batch;
    TextView tv_loading;
    /**
     * Created once from builder and reused across files, so the dialog stays on screen between
     * consecutive tasks.
     */
    AlertDialog progress;
    final View view;
    final AlertDialog.Builder builder;
    private OnBackupListener onBackupListener;
    private final File folderSD;
    private final Context context;

    public interface OnBackupListener {
        void onFinishExport(String msg);

        void onFinishImport(String msg);

    }

    /**
     * One task runs per backup file. Its fields carry the file list and the current index so that
     * onPostExecute can chain the next file.
     */
    private class CopyDataAsyncTask extends AsyncTask<Void, Void, Void> {

        SQLiteDatabase db;
        ArrayList<FilePosHolder> listFile;
        int totalBatch, position, currentFile;

        public CopyDataAsyncTask(SQLiteDatabase db, ArrayList<FilePosHolder> listFile, int totalBatch, int position, int currentFile) {
            this.db = db;
            this.listFile = listFile;
            this.totalBatch = totalBatch;
            this.position = position;
            this.currentFile = currentFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // display a progress dialog for good user experiance
            float percent = (float) currentFile / (float) listFile.size() * 100;
            tv_loading.setText(String.format(Locale.getDefault(), "Importing... %.1f %s", percent, "%"));
            if (progress == null) {
                progress = builder.create();
            }
            if (!progress.isShowing()) {
                progress.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // copy the temporary database into the live one
            copyData(db, position, totalBatch);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Advancing the index here and calling importData again makes the files run strictly
            // one after another, because each task starts only after the previous one has
            // finished.
            currentFile++;
            if (listFile.size() > currentFile) {
                // copy next data file
                importData(listFile, total_batch, currentFile);
            } else { // data import finished

                // dismiss the progress dialog after copying all files
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                onBackupListener.onFinishImport(null);
            }
        }
    }

    public BackUpData(Context mContext) {
        this.context = mContext;
        this.folderSD = mContext.getExternalFilesDir(".backupData");
        this.rootDataPath = mContext.getFilesDir().getParent() + "/databases/";
        // total number of db will be double of total_Batch
        this.total_batch = Main6Activity.getDefaultsInt("pro_batch", 0, mContext) + 3;
        this.dbTableNames = new ArrayList<>();
        this.dbNames = new ArrayList<>();

        // make dbNames & dbTableNames for current batch count
        int end = total_batch * 2;
        // Builds total_batch helper names suffixed 1 to total_batch, then the same number of
        // calendar names suffixed from 1 again. With a stored pro_batch of 0, total_batch is 3 and
        // the list holds helper 1 to 3, then calendar 1 to 3.
        for (int i = 1; i <= end; i++) {
            if (i <= total_batch) {
                dbNames.add(mContext.getResources().getString(R.string.dbHelper_pro) + i);
                dbTableNames.add(mContext.getResources().getString(R.string.dbHelper_table_pro) + i);
            } else {
                dbNames.add(mContext.getResources().getString(R.string.dbCalender_pro) + (i - total_batch));
                dbTableNames.add(mContext.getResources().getString(R.string.dbCalender_table_pro) + (i - total_batch));
            }
        }
        // init alert dialogue for backup or restore
        this.builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog view is inflated once, so every task can update tv_loading before the dialog
        // is shown.
        this.view = inflater.inflate(R.layout.dialog_loading_task, null);
        this.tv_loading = view.findViewById(R.id.tv_loadingTask);
        builder.setTitle("Restoring data").setCancelable(false).setView(view);
    }

    public void exportAllToSD() {
        boolean result = true;
        String err = null;

        try {
            // clean the folder, then make backup of current data files
            String[] namelist = folderSD.list();
            // A null listing skips the cleaning step and goes straight on to export.
            if (namelist != null && namelist.length > 0) {
                for (String k : namelist) {
                    File oldFile = new File(folderSD, k);
                    // A file that cannot be deleted cancels the whole export, so no copy is made
                    // into a folder that still holds old files.
                    if (!oldFile.delete()) {
                        result = false;
                        err = "Error backup";
                    }
                }
            }
        } catch (Exception e) {
            err = String.valueOf(e);
            result = false;
        }
        if (result) { // previous files deletion success, then continue
            // copy from database files
            for (int i = 0; i < dbNames.size(); i++) {
                // Each database is copied under its own name, so import can read the trailing
                // number back from it. A failed copy does not stop the remaining copies.
                String fileErr = exportToSD(dbNames.get(i), rootDataPath + dbNames.get(i));
                if (fileErr != null) err = fileErr;
            }

            // A null message means every file was exported; otherwise the last file error is reported.
            onBackupListener.onFinishExport(err);

        } else { // error occurred, immediately stop the process and report
            onBackupListener.onFinishExport(err);
        }
    }

    /**
     * Returns null on success or when the source file is absent. A message is returned when the
     * folder cannot be written or the copy throws.
     */
    private String exportToSD(String fileName, String path) {
        String err = null;
        try {
            // The folder is checked before each copy, so an unwritable folder shows a toast and
            // returns an error for every file.
            if (folderSD.canWrite()) {
                File currentDB = new File(path);
                File backupDB = new File(folderSD, fileName);

                // A database file that does not exist is skipped silently and counts as success.
                if (currentDB.exists()) {
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        // Copies src.size() bytes into the destination starting at offset 0. Both
                        // channels close when the try block ends.
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            } else {
                Toast.makeText(context, "Error writing files on device storage !", Toast.LENGTH_LONG).show();
                err = "Error backup";
            }
        } catch (Exception e) {
            e.printStackTrace();
            err = "Error backup";
        }
        return err;
    }

    private void importData(ArrayList<FilePosHolder> listFile, int totalBatch, int currentFile) {
        // position decodes the file's kind and number. Helper files are stored as number minus 1
        // and calendar files as number plus 20. So position 4 opens the helper name with suffix 5
        // and "_temp", and position 22 opens the calendar name with suffix 2 and "_temp".
        int position = listFile.get(currentFile).position;
        String err = null;
        File oldFile;
        SQLiteDatabase db;

        // make temporary DB on application internal storage
        if (position <= 20) {
            db = context.openOrCreateDatabase(context.getResources().getString(R.string.dbHelper_pro) + (position + 1) + "_temp", Context.MODE_PRIVATE, null);
            oldFile = new File(rootDataPath + context.getResources().getString(R.string.dbHelper_pro) + (position + 1) + "_temp");
        } else {
            db = context.openOrCreateDatabase(context.getResources().getString(R.string.dbCalender_pro) + (position - 20) + "_temp", Context.MODE_PRIVATE, null);
            oldFile = new File(rootDataPath + context.getResources().getString(R.string.dbCalender_pro) + (position - 20) + "_temp");
        }

        if (folderSD.canWrite()) {
            String backupDBPath = listFile.get(currentFile).file.getName();
            File backupDB = new File(folderSD, backupDBPath);

            // copy to temporary db
            if (oldFile.exists()) {
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(oldFile).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    err = "Error loading file";
                } catch (IOException e) {
                    err = "Error import";
                }
            }
        } else {
            err = "Error reading files from device storage! Make sure SD card is mounted on the device";
        }

        // On success the temporary database stays open and is handed to the task, which closes and
        // deletes it. On failure it is closed here, the error is reported and no later file is
        // processed.
        if (err == null) {
            new CopyDataAsyncTask(db, listFile, totalBatch, position, currentFile).execute();
        } else {
            db.close();
            onBackupListener.onFinishImport(err);
        }
    }

    public void importFromSD() {
        File[] filesToRestore = folderSD.listFiles();
        int currentBatch = 0;
        ArrayList<FilePosHolder> listFile = new ArrayList<>();

        if (filesToRestore != null && filesToRestore.length > 0) {
            for (File f : filesToRestore) {
                String fileName = f.getName();
                // The digits that end the name give its number, so a name must end in one or more
                // digits or parseInt throws.
                int position = Integer.parseInt(fileName.replaceAll("^.*\\D", ""));

                // files starting with "A" are helper databases; the others are calendar databases, offset by 20
                if (fileName.startsWith("A")) {
                    // This applies the encoding that importData and copyData decode. Only helper
                    // files are counted as batches.
                    listFile.add(new FilePosHolder(f, --position));
                    currentBatch++;
                } else {
                    listFile.add(new FilePosHolder(f, position += 20));
                }
            }
            // For example, 5 helper files give currentBatch 5 and store pro_batch 2, which a later
            // constructor turns back into total_batch 5.
            if (currentBatch > 3) {
                // only set batch count more than 3, as 3 is the initial package size
                Main6Activity.setDefaultsInt("pro_batch", currentBatch - 3, context);
            }
            // Files are processed in the order listFiles returns them, starting at index 0.
            importData(listFile, currentBatch, 0);
        } else {
            onBackupListener.onFinishImport("No backup data found !");
        }
    }


    /**
     * Runs on the task's background thread. It clears the live table and reinserts every row read
     * from the temporary copy, then closes the temporary database and deletes it. The two branches
     * differ only in the helper or calendar classes and in how the name number is decoded from
     * position.
     */
    private void copyData(SQLiteDatabase db, int position, final int totalBatch) {
        Cursor cur;
        if (position <= 20) {
            // The first argument asks for distinct rows, so a row that appears twice in the backup
            // is inserted only once.
            cur = db.query(true, context.getResources().getString(R.string.dbHelper_table_pro) + (position + 1), null, null,
                    null, null, null, null, null);

            DatabaseHelperPRO database = new DatabaseHelperPRO(context, context.getResources().getString(R.string.dbHelper_pro)
                    + (position + 1), context.getResources().getString(R.string.dbHelper_table_pro) + (position + 1));

            // delete all data
            database.deleteAll();

            // move to first row
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                TempBackup row = database.cursorToRow(cur);
                database.insertData(row.getId(), row.getName(), row.getRoll(), row.getContact(), row.getStatus(),
                        row.getGender(), row.getAddress(), row.getLastPaid(), row.getYear());
                cur.moveToNext();
            }

            // Make sure to close the cursor
            cur.close();
            db.close();

            // delete temp database
            context.deleteDatabase(context.getResources().getString(R.string.dbHelper_pro) + (position + 1) + "_temp");

        } else {
            cur = db.query(true, context.getResources().getString(R.string.dbCalender_table_pro) + (position - 20), null, null,
                    null, null, null, null, null);

            DatabaseCalenderPRO database = new DatabaseCalenderPRO(context, context.getResources().getString(R.string.dbCalender_pro)
                    + (position - 20), context.getResources().getString(R.string.dbCalender_table_pro) + (position - 20));

            // delete all data
            database.deleteAll();

            // move to first row
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                TempBackupCalender row = database.cursorToRow(cur);
                database.insertData(row.getId(), row.getIsPaid(), row.getDate(), row.getAmount());
                cur.moveToNext();
            }

            // Make sure to close the cursor
            cur.close();
            db.close();

            // delete temp database
            context.deleteDatabase(context.getResources().getString(R.string.dbCalender_pro) + (position - 20) + "_temp");
        }
    }

    /**
     * Must be called before exportAllToSD or importFromSD, because both report through this
     * listener.
     */
    public void setOnBackupListener(OnBackupListener onBackupListener) {
        this.onBackupListener = onBackupListener;
    }
}
