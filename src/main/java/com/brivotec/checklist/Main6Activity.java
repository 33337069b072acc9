/*
 * Runs a settings screen whose choices live in the default SharedPreferences, read and written
 * through the static get/set helpers by string keys such as sms, sound, isPinGenerated and batchN.
 * It also moves the per-batch SQLite databases in and out of the app. Local backup copies them
 * into a user-picked document folder. Local restore copies them into the .backupData external
 * folder and calls BackUpData.importFromSD. Cloud backup uploads to and downloads from a Drive
 * folder named MyBackup after Google Sign-In. Every database loop counts pro_batch + 3 helper
 * databases plus as many calendar ones, and long steps report through dialogs, toasts and
 * asynchronous task listeners.
 */
package com.brivotec.checklist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.ammarptn.gdriverest.GoogleDriveFileHolder;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registered with BackUpData as its OnBackupListener in onCreate, so export and import outcomes
 * arrive at onFinishExport and onFinishImport.
 */
public class Main6Activity extends AppCompatActivity  implements  BackUpData.OnBackupListener{
    /**
     * Created in onCreate; the en-IN language is set only after the init callback reports SUCCESS,
     * and onDestroy stops and shuts the engine down.
     */
    private TextToSpeech textToSpeech;
    /**
     * Assigned only when Reset inflates its dialog, and read by that dialog's RESET button, so it
     * always refers to the field of the latest Reset dialog.
     */
    private EditText password;
    /**
     * Holds the tab-name fields of the open tab_names dialog, in the same order as the batchN keys
     * they are saved to: index 0 goes to batch1, index 1 to batch2.
     */
    private ArrayList<EditText> tabArrayList;
    /**
     * Mirror the sms, sound and isPinGenerated preferences; their listeners write the new state
     * back to those keys.
     */
    private SwitchCompat smsSwitch, soundSwitch, securitySwitch;

    // backup data variables
    private final static int EXPORT_DOCUMENT_TREE_CODE = 222;
    /**
     * Together with EXPORT_DOCUMENT_TREE_CODE and REQUEST_CODE_SIGN_IN, this code lets
     * onActivityResult route each returned folder pick or sign-in result, so the three values must
     * stay distinct.
     */
    private final static int IMPORT_DOCUMENT_CODE = 201;
    /**
     * Supplies dbNames for the export copy and importFromSD for both the local and the cloud
     * restore.
     */
    private BackUpData backUpData;

    // cloud backup and restore
    private final static int REQUEST_CODE_SIGN_IN = 100;
    /**
     * Built by buildGoogleSignInClient on each sign-in; the sign-out paths build one if it is
     * still null, for example when the account came from onStart instead of a sign-in here.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Null means no signed-in account; onStart, handleSignInResult and the sign-out callbacks keep
     * it in step with the name and mail labels.
     */
    private GoogleSignInAccount googleSignInAccount;
    /**
     * Rebuilt from the current account on sign-in and before each sync; uploadDb returns early
     * while it is null, and startDownLoadBackup relies on restoreCloudDB having set it.
     */
    private CloudBackup mDriveServiceHelper;
    /**
     * Names of every database file the cloud sync tries to upload, built once in onCreate from
     * total_batches.
     */
    private ArrayList<String> dataBaseNames;
    private TextView tv_googleUserName, tv_user_mail, tv_lastSync;
    /**
     * The app's databases directory, the parent of getFilesDir plus /databases/, which is where
     * Android keeps SQLite files opened by name by default.
     */
    private String rootDataPath;

    /**
     * Made unclickable on tap and given back by syncDbToCloud on each of its paths, so a second
     * sync cannot start while a search or delete is still pending.
     */
    private MaterialButton button_sync_now;
    /**
     * pro_batch + 3, read once in onCreate; with pro_batch 0 there are 3 batches and 6 database
     * names.
     */
    private  int total_batches;

    /**
     * Writes through apply, so the next getDefaults sees the new value at once while the disk
     * write finishes in the background. All six helpers share the default preferences file, so a
     * key stored with one type must be read with the same type or SharedPreferences throws
     * ClassCastException.
     */
    public static void setDefaults(String key, String value, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key was never stored; callers rely on that, for example "0"
     * for a switch never set or "None" for a sync that never ran.
     */
    public static String getDefaults(String key, String defaultValue, Context context) {
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }
    /**
     * Int counterpart of setDefaults; pro_batch is read as an int in this class, so whatever
     * stores it must store an int.
     */
    public static void setDefaultsInt(String key, int value, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * When pro_batch was never stored this gives 0, which the callers turn into the minimum of
     * three batches.
     */
    public static int getDefaultsInt(String key, int defaultValue, Context context) {
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, defaultValue);
    }
    /**
     * Boolean variant over the same default preferences file as the string and int helpers.
     */
    public static void setDefaultsBool(String key, boolean value, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getDefaultsBool(String key, boolean defaultValue, Context context) {
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, defaultValue);
    }
    /**
     * Wires every view and listener and then builds dataBaseNames. The switches are set from
     * preferences before their listeners are attached, so loading the saved state neither writes
     * back nor opens a PIN dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main6);
        tabArrayList=new ArrayList<>();
        Toolbar toolbar = findViewById(R.id.toolbar_main6);
        setSupportActionBar(toolbar);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.toolbar_anim);
        toolbar.setAnimation(anim);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, hence the guard
        // before showing the up arrow.
        if(actionBar!= null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Registering this activity lets BackUpData report its export and import results back to
        // onFinishExport and onFinishImport.
        backUpData = new BackUpData(this);
        backUpData.setOnBackupListener(this);

        // The init callback arrives asynchronously; until it reports SUCCESS the engine keeps its
        // default language, and on failure the language is never set.
        textToSpeech=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    textToSpeech.setLanguage(new Locale("en", "IN"));
                }
            }
        });
        smsSwitch = findViewById(R.id.smsSwitch);
        soundSwitch = findViewById(R.id.soundSwitch);
        securitySwitch = findViewById(R.id.switch_securityPIN);
        TextView textView_secureApp = findViewById(R.id.textView_secureApp);

        // drive backup components
        rootDataPath = getFilesDir().getParent() + "/databases/";

        RelativeLayout layout_google_user = findViewById(R.id.layout_google_user);
        button_sync_now = findViewById(R.id.materialButton_sync_backup);
        MaterialButton button_restore_backup = findViewById(R.id.materialButton_restore_backup);
        tv_googleUserName = findViewById(R.id.textView_google_userName);
        tv_user_mail = findViewById(R.id.textView_user_mail);
        tv_lastSync = findViewById(R.id.textView_last_sync);

        // Shows the stored date text, or None when no cloud sync has finished; uploadDb rewrites
        // both the preference and this label after a complete upload.
        tv_lastSync.setText(String.format("Last sync: %s", Main6Activity.getDefaults("lastSyncDate", "None", getApplicationContext())));
        TextView textViewDriveFeedback = findViewById(R.id.textView_drive_feedback);
        SpannableString feedbackText = new SpannableString(getResources().getString(R.string.beta_release_feedback));
        ClickableSpan feedbackClick = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                try {
                    // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps, while
                    // recipient and subject travel as extras. Any exception from starting it is
                    // only shown as a toast.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " drive backup feedback");
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_feedback)));
                } catch (Exception e) {
                    Toast.makeText(Main6Activity.this, String.valueOf(e),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // The offsets 64 and 93 index into the beta_release_feedback string, so that string must
        // be at least 93 characters long in every translation or setSpan throws
        // IndexOutOfBoundsException.
        feedbackText.setSpan(feedbackClick, 64, 93, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewDriveFeedback.setText(feedbackText);
        // LinkMovementMethod is what routes taps to the ClickableSpan, and without it onClick
        // never fires; the transparent highlight hides the default tap highlight.
        textViewDriveFeedback.setMovementMethod(LinkMovementMethod.getInstance());
        textViewDriveFeedback.setHighlightColor(Color.TRANSPARENT);

        layout_google_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGoogleUser();
            }
        });

        button_sync_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Made unclickable before the asynchronous sync starts; syncDbToCloud makes it
                // clickable again on each of its paths.
                button_sync_now.setClickable(false);
                syncDbToCloud();
            }
        });
        // restoreCloudDB only starts sign-in when no account is held.
        button_restore_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreCloudDB();
            }
        });


        textView_secureApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secure_app();
            }
        });

        // sms counts as on only for exactly "1", while sound and the security switch count as on
        // for any value other than "0".
        smsSwitch.setChecked(Main6Activity.getDefaults("sms", "0", this).equals("1"));
        soundSwitch.setChecked(!Main6Activity.getDefaults("sound", "0", this).equals("0"));
        securitySwitch.setChecked(!Main6Activity.getDefaults("isPinGenerated", "0", this).equals("0"));


        securitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on only opens PIN setup. The switch stays checked although no
                // PIN is saved until that dialog succeeds, and the dialog's CANCEL unchecks it.
                if(b){
                    secure_app();
                }
                else if(getDefaults("isPinGenerated", "0", Main6Activity.this).equals("1")){
                    // Switching off with a PIN in place asks for confirmation; the dialog is not
                    // cancelable, so one of its two buttons always sets the switch to match the
                    // stored flag.
                    new AlertDialog.Builder(Main6Activity.this)
                            .setCancelable(false)
                            .setMessage(getResources().getString(R.string.sure_to_disable_security_pin))
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Clearing the flag is enough to disable the PIN, because
                                    // Reset and secure_app check isPinGenerated; securityPin
                                    // itself stays stored.
                                    Main6Activity.setDefaults("isPinGenerated", "0", Main6Activity.this);
                                    securitySwitch.setChecked(false);
                                    Toast.makeText(Main6Activity.this, "Security PIN disabled !",Toast.LENGTH_LONG).show();
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Re-checking fires this listener again with true, which calls
                            // secure_app; since the PIN is still generated it only shows the
                            // already-generated toast.
                            securitySwitch.setChecked(true);
                        }
                    }).create().show();
                }
            }
        });

        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stored as the strings "1" and "0", matching how onCreate reads the key back.
                if(b){
                    Main6Activity.setDefaults("sms", "1", Main6Activity.this);
                }
                else
                    Main6Activity.setDefaults("sms", "0", Main6Activity.this);
                }
        });
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // QUEUE_FLUSH drops anything still queued so the confirmation is spoken at
                    // once.
                    textToSpeech.speak("Speak mode enabled", TextToSpeech.QUEUE_FLUSH, null);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.speak_mode_enabled_toast), Toast.LENGTH_SHORT).show();
                    Main6Activity.setDefaults("sound", "1", Main6Activity.this);
                }
                else
                   Main6Activity.setDefaults("sound", "0", Main6Activity.this);
            }
        });

        // Read once here; if pro_batch changes while this screen is open, dataBaseNames keeps the
        // old count, while tab_names, resetData and the export read the new one.
        total_batches = getDefaultsInt("pro_batch", 0, this) +3;
        dataBaseNames = new ArrayList<>();
        // With pro_batch 2, total_batches is 5 and i runs from 1 to 10. For i 1 to 5 the name is
        // the dbHelper_pro string plus 1 to 5, and for i 6 to 10 it is the dbCalender_pro string
        // plus i - 5, again 1 to 5. resetData and the import branch use the same layout.
        for(int i=1; i<= total_batches *2; i++){
            if(i<=total_batches) dataBaseNames.add(getResources().getString(R.string.dbHelper_pro) + i);
            else
                dataBaseNames.add(getResources().getString(R.string.dbCalender_pro) + (i- total_batches));
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the local backup and import actions that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.backup_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        AlertDialog.Builder builder;
        if (itemId == R.id.menu_action_backup) {
            // ACTION_OPEN_DOCUMENT_TREE, used to pick the backup folder, exists only from API 21
            // (LOLLIPOP), so both menu actions stop here on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(Main6Activity.this);
                builder.setTitle("Backup data").setMessage("sure to create a backup of current data ?\n(any existing older backup will be replaced with current dataset)");
                builder.setPositiveButton("BACKUP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder picker for the copy is opened from onFinishExport, when
                        // BackUpData reports a null message.
                        backUpData.exportAllToSD();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else
                Toast.makeText(Main6Activity.this, "Sorry, This feature is NOT supported on Android running on Pre-LOLLIPOP Version(s) !", Toast.LENGTH_LONG).show();
            return true;
        } else if (itemId == R.id.menu_action_import) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(Main6Activity.this);
                builder.setTitle("Restore data !").setMessage("sure to restore data from local backup?\n[ NOTE: current app dataset will be replaced with backup data (if exists)! ]");
                builder.setPositiveButton("RESTORE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // This second dialog only explains the folder choice and has no cancel
                        // button, but AlertDialog stays cancelable by default, so back or an
                        // outside tap still closes it.
                        new AlertDialog.Builder(Main6Activity.this)
                                .setView(R.layout.dialog_choose_backup_file)
                                .setPositiveButton("CHOOSE FOLDER", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        // The picked tree returns to onActivityResult with
                                        // IMPORT_DOCUMENT_CODE, which checks the folder name
                                        // prefix before copying anything.
                                        startActivityForResult(intent, IMPORT_DOCUMENT_CODE);
                                    }
                                }).create().show();

                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else
                Toast.makeText(Main6Activity.this, "Sorry, This feature is NOT supported on Android running on Pre-LOLLIPOP Version(s) !", Toast.LENGTH_LONG).show();
            return true;
        }
        // Other items, the up arrow among them, go to the base class.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back always finishes this screen and starts MainActivity, rather than returning to
        // whatever was below it in the task.
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }
    /**
     * Builds one EditText per batch, pro_batch + 3 of them, each prefilled from its batchN
     * preference. That preference defaults to the key itself, so an unnamed third tab shows
     * batch3.
     */
    public void tab_names(View view) {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_edit, null);
        // only the fields of this dialog are saved
        tabArrayList.clear();
        int editCount=0;
        int length= getDefaultsInt("pro_batch", 0, this)+3;
        ViewGroup titleLinearLayout = alertLayout.findViewById(R.id.linearLayout_dialog_editTitle);
        while (editCount<length){
            // Each new field is inserted at index editCount, ahead of any views the layout already
            // holds, so the fields come first and in batch order.
            titleLinearLayout.addView(new EditText(this), editCount);
            EditText newEditText = (EditText) titleLinearLayout.getChildAt(editCount);
            newEditText.setTextSize(14);
            tabArrayList.add(newEditText);
            editCount++;
            String batch="batch"+editCount;
            newEditText.setText(getDefaults(batch, batch,this));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.change_tab_names));
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Field i is saved to batch(i+1); an emptied field saves an empty name rather than
                // bringing back the default.
                for(int i=0;i<tabArrayList.size();i++){
                    int j=i+1;
                    String batch="batch"+j;
                    setDefaults(batch, tabArrayList.get(i).getText().toString(), Main6Activity.this);
                }
                // Saving finishes this screen and opens MainActivity, the same way onBackPressed
                // does.
                Intent intent=new Intent(Main6Activity.this, MainActivity.class);
                finish();
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setView(alertLayout);
        builder.show();
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
     /**
      * Confirms before wiping every batch database. With a PIN set, the dialog also holds the PIN
      * field, and the entry must equal securityPin before resetData runs; a wrong PIN only closes
      * the dialog with a toast.
      */
     public void Reset(View view) {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_password, null);
        password=alertLayout.findViewById(R.id.editPassword11);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.warning));
        alert.setIcon(R.drawable.ic_warnning_black_24dp);
         if(getDefaults("isPinGenerated", "0", this).equals("1"))
             alert.setView(alertLayout);
         else
             alert.setView(null);

        alert.setMessage(getResources().getString(R.string.sure_to_reset_app))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(getDefaults("isPinGenerated", "0", Main6Activity.this).equals("1")){
                            // Compared as plain strings, so leading zeros count: 0123 and 123 do
                            // not match.
                            if(password.getText().toString().equals(getDefaults("securityPin", "null", Main6Activity.this))){
                                dialog.dismiss();
                                resetData();
                            }
                            else {
                                dialog.dismiss();
                                Toast.makeText(Main6Activity.this, getResources().getString(R.string.incorrect_pin_toast), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            dialog.dismiss();
                            resetData();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Clears every row in each of the pro_batch + 3 helper and calendar databases, then removes
     * the .backupData folder that local and cloud restore fill. A failing batch is shown at once
     * and the loop goes on, so only the last error text survives to the final toast. Success is
     * reported only when no step failed.
     */
    private void resetData() {
        int editCount=0;
        int length= getDefaultsInt("pro_batch", 0, Main6Activity.this)+3;
        String num;
        String error = null;
        while (editCount<length){
            editCount++;
            num=""+editCount;
            // Opened with the same name pattern as dataBaseNames: batch 2 uses the dbHelper_pro
            // string plus 2, with the dbHelper_table_pro string plus 2 as its table.
            DatabaseHelperPRO databaseHelperPRO = new DatabaseHelperPRO(Main6Activity.this, getResources().getString(R.string.dbHelper_pro) + num, getResources().getString(R.string.dbHelper_table_pro) + num);
            DatabaseCalenderPRO databaseCalenderPRO = new DatabaseCalenderPRO(this, getResources().getString(R.string.dbCalender_pro) + num, getResources().getString(R.string.dbCalender_table_pro) + num);
            try {
                databaseHelperPRO.deleteAll();
                databaseCalenderPRO.deleteAll();
            } catch (Exception e) {
                error= String.valueOf(e);
                Toast.makeText(this, String.valueOf(e), Toast.LENGTH_LONG).show();
            }
        }
        // getExternalFilesDir returns null when shared storage is unavailable; the resulting
        // NullPointerException on exists is caught below and kept as the error.
        File file = getExternalFilesDir(".backupData");
        try {
            if(file.exists()) {
                File[] oldFiles = file.listFiles();
                // File.delete only removes an empty directory, so the files inside are deleted
                // first.
                if (oldFiles != null) for (File oldFile : oldFiles) oldFile.delete();
                file.delete();
            }
        } catch (Exception e) {
            error=String.valueOf(e);
        }
        if(error==null){
            Toast.makeText(Main6Activity.this, getResources().getString(R.string.reset_successful), Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Main6Activity.this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Edits two preferences in one dialog. organisation is always saved, even when empty, while
     * org_contact is written only when non-empty, so clearing that field keeps the earlier
     * contact.
     */
    public void edit_organisation(View view) {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_organisation_name, null);
        TextInputEditText edittext = alertLayout.findViewById(R.id.editText_organisation_name);
        TextInputEditText editText_contact_details = alertLayout.findViewById(R.id.editText_contact_details);
        edittext.setText(getDefaults("organisation", "Payment Checklist app", this));
        editText_contact_details.setText(getDefaults("org_contact", null, this));
        AlertDialog.Builder builder=new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(alertLayout)
                .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newOrganisationName = String.valueOf(edittext.getText());
                        String contactDetails = String.valueOf(editText_contact_details.getText());
                        setDefaults("organisation", newOrganisationName, Main6Activity.this);
                        if(!contactDetails.isEmpty())
                            setDefaults("org_contact", contactDetails, Main6Activity.this);
                        Toast.makeText(Main6Activity.this, "saved successfully",Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        // Releases the speech engine; stop runs first so nothing keeps speaking after the screen
        // closes.
        if(textToSpeech!=null){
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Sets up a four-digit PIN with a security question and answer, but only while isPinGenerated
     * is not "1". The spinner writes the chosen question to the securityQuestion preference as
     * soon as it changes, and the DONE handler reads the choice back from there. After each failed
     * check the dialog is shown again from the same builder.
     */
    public void secure_app() {
        if(getDefaults("isPinGenerated", "0", this).equals("1")) {
            Toast.makeText(Main6Activity.this, getResources().getString(R.string.already_generated_security_pin), Toast.LENGTH_LONG).show();
        }
        else {
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.generate_security_pin, null);
            TextInputEditText pinEdit = alertLayout.findViewById(R.id.textInput_PIN);
            TextInputEditText pinConfirmEdit = alertLayout.findViewById(R.id.textInput_confirm_PIN);
            Spinner spinner = alertLayout.findViewById(R.id.spinner_security_pin);
            TextInputEditText answerEdit = alertLayout.findViewById(R.id.textInput_security_answer);


            // Position 0 is a prompt rather than a question; the listener stores it as the string
            // "null", which the DONE handler treats as no choice.
            ArrayList<String> securityQuestions = new ArrayList<>();
            securityQuestions.add(getResources().getString(R.string.choose_one));
            securityQuestions.add(getResources().getString(R.string.name_favourite_book));
            securityQuestions.add(getResources().getString(R.string.favourite_actor));
            securityQuestions.add(getResources().getString(R.string.birth_place));
            securityQuestions.add(getResources().getString(R.string.pet_name));
            securityQuestions.add(getResources().getString(R.string.childhood_hero_name));
            spinner.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, securityQuestions));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Each of positions 1 to 5 stores the displayed question text, so the saved
                    // value is the localized string, not an index.
                    switch (i)
                    {
                        case 0:
                            // not applicable
                            setDefaults("securityQuestion", "null", Main6Activity.this);
                            break;
                        case 1:
                            setDefaults("securityQuestion", securityQuestions.get(i), Main6Activity.this);
                            break;
                        case 2:
                            setDefaults("securityQuestion", securityQuestions.get(i), Main6Activity.this);
                            break;
                        case 3:
                            setDefaults("securityQuestion", securityQuestions.get(i), Main6Activity.this);
                            break;
                        case 4:
                            setDefaults("securityQuestion", securityQuestions.get(i), Main6Activity.this);
                            break;

                        case 5:
                            setDefaults("securityQuestion", securityQuestions.get(i), Main6Activity.this);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    setDefaults("securityQuestion", "null", Main6Activity.this);
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(alertLayout)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checks run in this order: empty PIN, a length other than 4, mismatch
                            // with the confirmation, no question chosen, empty answer. For example
                            // 12 fails on length, and 1234 against 1243 fails on the match; only
                            // the first failure is flagged.
                            if(pinEdit.getText().toString().isEmpty())
                            {
                                // A positive button always closes its dialog, so a failed check
                                // shows a new one from the same builder. The layout still belongs
                                // to the closed dialog's window, and a View can have only one
                                // parent, so it is detached first; otherwise adding it again
                                // throws IllegalStateException.
                                if(alertLayout.getParent()!=null)
                                    ((ViewGroup)alertLayout.getParent()).removeView(alertLayout);
                                builder.create().show();
                                pinEdit.setError(getResources().getString(R.string.empty_field));
                                pinEdit.requestFocus();
                            }
                            else if (pinEdit.getText().toString().length()!=4){
                                if(alertLayout.getParent()!=null)
                                    ((ViewGroup)alertLayout.getParent()).removeView(alertLayout);
                                builder.create().show();
                                pinEdit.setError(getResources().getString(R.string.pin_length_4));
                                pinEdit.requestFocus();
                            }
                            else if (!pinEdit.getText().toString().equals(pinConfirmEdit.getText().toString())) {
                                if(alertLayout.getParent()!=null)
                                    ((ViewGroup)alertLayout.getParent()).removeView(alertLayout);
                                builder.create().show();
                                pinConfirmEdit.setError(getResources().getString(R.string.pin_didnt_match));
                                pinConfirmEdit.requestFocus();
                            }
                            else {

                                if (getDefaults("securityQuestion", "null", Main6Activity.this).equals("null")){
                                    if(alertLayout.getParent()!=null)
                                        ((ViewGroup)alertLayout.getParent()).removeView(alertLayout);
                                    builder.create().show();
                                    Toast.makeText(Main6Activity.this, getResources().getString(R.string.please_choose_and_answer_security_question), Toast.LENGTH_LONG).show();
                                }
                                else if (answerEdit.getText().toString().isEmpty())
                                {
                                    if(alertLayout.getParent()!=null)
                                        ((ViewGroup)alertLayout.getParent()).removeView(alertLayout);
                                    builder.create().show();
                                    answerEdit.setError(getResources().getString(R.string.please_provide_your_answer));
                                    answerEdit.requestFocus();
                                }

                                else {
                                    dialog.dismiss();
                                    setDefaults("securityPin", pinEdit.getText().toString(), Main6Activity.this);
                                    // The answer is trimmed before saving while the PIN is stored
                                    // as typed; isPinGenerated is set last, and it is the flag the
                                    // other checks read.
                                    setDefaults("securityAnswer", answerEdit.getText().toString().trim(), Main6Activity.this);
                                    setDefaults("isPinGenerated", "1", Main6Activity.this);
                                    Toast.makeText(Main6Activity.this, getResources().getString(R.string.pin_generation_successful), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Unchecking fires the switch listener with false, which does nothing
                            // while isPinGenerated is still "0".
                            securitySwitch.setChecked(false);

                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * A null message is taken as the go-ahead: the user then picks a destination tree, and the
     * copy itself happens in onActivityResult under EXPORT_DOCUMENT_TREE_CODE. Any non-null text
     * is shown as a toast instead.
     */
    @Override
    public void onFinishExport(String text) {
        if(text==null){
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LayoutInflater inflater = getLayoutInflater();
                    View alertLayout = inflater.inflate(R.layout.dialog_choose_backup_file, null);
                    TextView textView = alertLayout.findViewById(R.id.tv_backup_hint);
                    ImageView imageView = alertLayout.findViewById(R.id.imageView_logo_backup);
                    imageView.setImageResource(R.drawable.ic_baseline_backup_24);
                    textView.setText("INFO: Please choose a destination that you want to SAVE your backup files to (a new folder will be created on the chosen destination with backup files)\n\n[ NOTE: avoid deleting or modifying the created folder containing your backup files named /payment checklist backup/... ]");
                    AlertDialog.Builder builder = new AlertDialog.Builder(Main6Activity.this);
                    builder.setView(alertLayout);
                    builder.setPositiveButton("CHOOSE & SAVE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, EXPORT_DOCUMENT_TREE_CODE);
                        }
                    }).create().show();
                } else {
                    Toast.makeText(Main6Activity.this, "Sorry, This feature is NOT supported on Android running on Pre-LOLLIPOP Version(s) !", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, String.valueOf(e), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Main6Activity.this, text,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null means the import succeeded and gets a default message; any other text is shown
     * unchanged.
     */
    @Override
    public void onFinishImport(String text) {
        if(text==null)
            text = "data restored successfully";
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }


    /**
     * Handles three results, each only for RESULT_OK, so a cancelled picker or sign-in does
     * nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == RESULT_OK && requestCode == EXPORT_DOCUMENT_TREE_CODE) {
                // The same count as total_batches, read again here. The loop below takes 2 ×
                // totalFiles names from backUpData.dbNames, so that list must hold at least that
                // many entries.
                int totalFiles = getDefaultsInt("pro_batch", 0, Main6Activity.this) + 3;
                if (resultData != null) {
                    DocumentFile directory = DocumentFile.fromTreeUri(Main6Activity.this, resultData.getData());
                    if (directory != null) {
                        // The folder name is the fixed prefix plus the current local date as
                        // year_month_day; the import branch only accepts folders whose name starts
                        // with this prefix.
                        String buildFileName = "Payment_checklist_backup_" + new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
                        DocumentFile backupFolder = directory.createDirectory(buildFileName);
                        boolean copied = true;

                        for (int i = 0; i < totalFiles * 2; i++) {
                            String file_name = backUpData.dbNames.get(i);
                            try {
                                // Database files are read straight from the app's databases
                                // directory; a name with no file on disk is skipped without
                                // marking the backup as failed.
                                File orgFile = new File(getFilesDir().getParentFile(), "/databases/" + file_name);
                                if (orgFile.exists()) {
                                    if (backupFolder != null) {
                                        DocumentFile backupFile = backupFolder.createFile(null, file_name);
                                        if(backupFile!=null) {
                                            // copyFile closes both streams itself, whether the
                                            // copy finishes or throws.
                                            try (OutputStream outs = getContentResolver().openOutputStream(backupFile.getUri())) {
                                                copyFile(new FileInputStream(orgFile), outs);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                copied = false;
                                Toast.makeText(this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Success is reported only when no copy threw; each failure has already
                        // been shown on its own.
                        if (copied) Toast.makeText(this, "data backup successful", Toast.LENGTH_LONG).show();
                    }
                }
        }
        else if (resultCode == RESULT_OK && requestCode == IMPORT_DOCUMENT_CODE) {
            if (resultData != null) {
                DocumentFile directory = DocumentFile.fromTreeUri(Main6Activity.this, resultData.getData());
                if (directory != null && directory.getName() != null) {
                    if (directory.getName().startsWith("Payment_checklist_backup_")) {
                        // The batch count is taken as half the file count, rounded up: 10 files
                        // give 5 batches, 9 files give 5, and names 1 to 5 of each kind are then
                        // looked up.
                        int totalFiles = (directory.listFiles().length + 1)/2;
                        for (int i = 1; i <= totalFiles * 2; i++) {
                            String file_name;
                            // define file name
                            if (i <= totalFiles) file_name = getResources().getString(R.string.dbHelper_pro) + i;
                            else file_name = getResources().getString(R.string.dbCalender_pro) + (i - totalFiles);
                            // findFile matches by display name; a name missing from the chosen
                            // folder is skipped.
                            DocumentFile orgFile = directory.findFile(file_name);
                            if (orgFile != null) {
                            if(orgFile.exists()) {
                                    try {
                                        // Copies land in .backupData, the same folder that
                                        // startDownLoadBackup fills and resetData deletes.
                                        File directory_file = getExternalFilesDir(".backupData");
                                        File file = new File(directory_file, file_name);
                                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                            copyFile(getContentResolver().openInputStream(orgFile.getUri()), outputStream);
                                        }
                                    } catch (FileNotFoundException e) {
                                        Toast.makeText(this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                                    } catch (IOException e) {
                                        Toast.makeText(this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Toast.makeText(this, String.valueOf(e), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        // Called once the loop has tried every name, whatever the individual copy
                        // results were.
                        backUpData.importFromSD();
                    } else {
                        Snackbar.make(getWindow().getDecorView(), "Please choose the correct directory, i.e. Folder name starts with /Payment_checklist_backup/...", Snackbar.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(Main6Activity.this, "please choose the correct directory i.e. starts with 'Payment_checklist_backup_'.....", Toast.LENGTH_LONG).show();
            }
        }
        else if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_SIGN_IN){
            // A cancelled sign-in never reaches here, so the screen stays as it was.
            if(resultData!=null)
                handleSignInResult(resultData);
        }
    } // end on activity result

    // copy file method
    public void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 1 KB chunks until read returns -1, flushing after each chunk. Both streams are
        // closed in finally whether the copy finished or threw, so callers must not use either
        // stream afterwards.
        byte[] buffer = new byte[1024];
        int read;
        try {
            read = inputStream.read(buffer);
            while (read != -1) {
                outputStream.write(buffer, 0, read);
                outputStream.flush();
                read = inputStream.read(buffer);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }
    // end copy file method

    public void switchAppUses(View view) {
        // The radio group writes accountType as soon as a button is picked, before APPLY. APPLY
        // only checks that the key was ever set, so when an earlier choice is stored it closes
        // even if nothing was picked this time.
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.choose_account_type, null);
        RadioGroup radioGroup = alertLayout.findViewById(R.id.radioGroup_account_chooser);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.radioButton_tuition_fees){
                    setDefaults("accountType", "tuition", Main6Activity.this);
                }
                else if(checkedId==R.id.radioButton_business){
                    setDefaults("accountType", "business", Main6Activity.this);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout)
                .setPositiveButton(getResources().getString(R.string.text_apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(getDefaults("accountType", "null", Main6Activity.this).equals("null")) {
                            // Rebuilt as in secure_app: the layout is detached from the closed
                            // dialog so the new one can hold it.
                            if(alertLayout.getParent()!=null)
                                ((ViewGroup)alertLayout.getParent()).removeView(alertLayout);
                            builder.create().show();
                            Snackbar.make(alertLayout, getResources().getString(R.string.app_uses_for), Snackbar.LENGTH_SHORT).show();
                        }
                        else {
                            dialog.dismiss();
                            Toast.makeText(Main6Activity.this, getResources().getString(R.string.app_uses_selection_applied), Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

//=============================== CLOUD BACKUP SECTION ===============================
@Override
protected void onStart() {
    // Refreshes the account on every start from Google Sign-In's cached last account, so the
    // labels show it after returning to the screen; a null result leaves the labels unchanged.
    super.onStart();
    googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
    if(googleSignInAccount!=null) {
        tv_user_mail.setText(googleSignInAccount.getEmail());
        tv_googleUserName.setText(googleSignInAccount.getDisplayName());
    }
}
    /**
     * Always builds a fresh client; the result comes back to onActivityResult under
     * REQUEST_CODE_SIGN_IN and from there to handleSignInResult.
     */
    private void signIn() {
        mGoogleSignInClient = buildGoogleSignInClient();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }
    private GoogleSignInClient buildGoogleSignInClient() {
        // Requests the Drive app-folder scope on top of the default sign-in, plus the email shown
        // in tv_user_mail.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(getApplicationContext(), signInOptions);
    }
    /**
     * After a successful sign-in, stores the account, updates the labels, builds the Drive helper
     * and looks for a MyBackup folder. When at least one is found the user is offered
     * restoreCloudDB at once. The folder search has no failure listener, so a failed search shows
     * nothing.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        Toast.makeText(Main6Activity.this, "account setup successful", Toast.LENGTH_SHORT).show();
                        Main6Activity.this.googleSignInAccount = googleSignInAccount;
                        tv_user_mail.setText(googleSignInAccount.getEmail());
                        tv_googleUserName.setText(googleSignInAccount.getDisplayName());
                        mDriveServiceHelper = new CloudBackup(CloudBackup.getGoogleDriveService(getApplicationContext(), googleSignInAccount, "payment_checklist"));
                        mDriveServiceHelper.searchFolder("MyBackup")
                                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                    @Override
                                    public void onSuccess(List<GoogleDriveFileHolder> dataModels) {
                                        if(dataModels.size()>0) {
                                            new AlertDialog.Builder(Main6Activity.this)
                                                    .setTitle("Restore Data !").setIcon(R.drawable.ic_restore_cloud_download)
                                                    .setMessage("would you like to restore your cloud backup data to the app?\nYou can skip for now and come back later also.")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Restore Now", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            restoreCloudDB();
                                                        }
                                                    }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create().show();
                                        }
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(Main6Activity.this, "Unable to sign in! "+e, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * With no account, tapping the row starts sign-in. Otherwise it offers Switch account, which
     * signs out and then signs in again, and Sign out; both build the client first if none exists
     * yet.
     */
    private void onClickGoogleUser() {
        if(googleSignInAccount==null){
            signIn();
        }
        else {
            new AlertDialog.Builder(Main6Activity.this)
                    .setTitle("Google Account")
                    .setMessage(googleSignInAccount.getDisplayName()+"\n" + googleSignInAccount.getEmail())
                    .setCancelable(true)
                    .setPositiveButton("Switch account", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(mGoogleSignInClient==null)
                                mGoogleSignInClient = buildGoogleSignInClient();
                            // The labels and the held account are reset only when sign-out reports
                            // success; otherwise the status is shown and the account stays.
                            Auth.GoogleSignInApi.signOut(mGoogleSignInClient.asGoogleApiClient())
                                    .setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            if(status.isSuccess()){
                                                googleSignInAccount = null;
                                                tv_googleUserName.setText("Google Account");
                                                tv_user_mail.setText("Tap to set up");
                                                signIn();
                                            }
                                            else
                                                Toast.makeText(Main6Activity.this, String.valueOf(status),Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    }). setNeutralButton("Sign out", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(mGoogleSignInClient==null)
                                mGoogleSignInClient = buildGoogleSignInClient();
                            Auth.GoogleSignInApi.signOut(mGoogleSignInClient.asGoogleApiClient())
                                    .setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            if(status.isSuccess()) {
                                                Toast.makeText(Main6Activity.this, "signed out of google account!", Toast.LENGTH_SHORT).show();
                                                googleSignInAccount = null;
                                                tv_googleUserName.setText("Google Account");
                                                tv_user_mail.setText("Tap to set up");
                                            }
                                            else Toast.makeText(Main6Activity.this, status.getStatusMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }).create().show();
        }
    }

    // upload db to drive
    private void syncDbToCloud(){
        // Without an account the button is given back and sign-in starts; the sync does not resume
        // by itself after signing in.
        if (googleSignInAccount==null){
            button_sync_now.setClickable(true);
            signIn();
        }
        else {
            // Rebuilt on every sync so the helper always uses the account held now.
            mDriveServiceHelper = new CloudBackup(CloudBackup.getGoogleDriveService(getApplicationContext(), googleSignInAccount, "payment_checklist"));
            // a failed search or delete gives the button back and shows why
            final OnFailureListener syncFailed = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    button_sync_now.setClickable(true);
                    Toast.makeText(Main6Activity.this, String.valueOf(e), Toast.LENGTH_LONG).show();
                }
            };
            mDriveServiceHelper.searchFolder("MyBackup")
                    .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                        @Override
                        public void onSuccess(List<GoogleDriveFileHolder> dataModels) {
                            // Only the first MyBackup folder found is deleted before uploading, so
                            // when there is one earlier folder it is replaced by a fresh set of
                            // files.
                            if(dataModels.size()>0){
                                mDriveServiceHelper.deleteFolderFile(dataModels.get(0).getId())
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                button_sync_now.setClickable(true);
                                                uploadDb();
                                            }
                                        }).addOnFailureListener(syncFailed);
                            }
                            else {
                                button_sync_now.setClickable(true);
                                uploadDb();
                            }
                        }
                    }).addOnFailureListener(syncFailed);
        }
    }

    /**
     * Creates or finds MyBackup, counts the database files present on disk, then starts all their
     * uploads at once. count[0] starts at the number of files and each successful upload lowers
     * it; the upload that takes it to zero closes the dialog, shows success and records
     * lastSyncDate. A one-element array is used because the anonymous listeners can only capture
     * effectively final locals.
     */
    private void uploadDb(){
        if(mDriveServiceHelper==null) return;
        final int[] count = {0};
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_loading_task, null);
        TextView tv_loading = alertLayout.findViewById(R.id.tv_loadingTask);
        float f=0;
        tv_loading.setText(String.format(Locale.getDefault(), "Syncing data... %.1f %s", f, "%"));
        AlertDialog.Builder builder = new AlertDialog.Builder(Main6Activity.this);
        builder.setTitle("Do Not exit app !").setView(alertLayout).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        mDriveServiceHelper.createFolderIfNotExist("MyBackup", null)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        for (int i=0; i<dataBaseNames.size(); i++){
                            final File theFile = new File(rootDataPath, dataBaseNames.get(i));
                            if(theFile.exists()){
                                count[0]++;
                            }
                        }
                        // With no database files on disk nothing is uploaded, so the dialog is
                        // closed here and no sync date is stored.
                        if (count[0] == 0 && dialog.isShowing()) dialog.dismiss();
                        for(int i=0;i<dataBaseNames.size();i++){
                            final File theFile = new File(rootDataPath, dataBaseNames.get(i));
                            int finalI = i;
                            if(theFile.exists()){
                                mDriveServiceHelper.uploadFile(theFile, "application/vnd.sqlite3", googleDriveFileHolder.getId())
                                        .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                            @Override
                                            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                                count[0]--;
                                                // Progress comes from the file's index, not from how
                                                // many have finished: with 10 names, finishing index
                                                // 4 shows 50.0 whatever order the uploads complete
                                                // in.
                                                float f = (float) (finalI +1) / dataBaseNames.size() * 100;
                                                tv_loading.setText(String.format(Locale.getDefault(), "Syncing data... %.1f %s", f, "%"));
                                                if(count[0] ==0) {
                                                    if(dialog.isShowing()) dialog.dismiss();
                                                    Toast.makeText(Main6Activity.this, "sync successful", Toast.LENGTH_LONG).show();
                                                    Calendar calendar = Calendar.getInstance();
                                                    String date=new SimpleDateFormat("dd-MMM-yy hh:mm aa", Locale.getDefault()).format(calendar.getTime());
                                                    setDefaults("lastSyncDate", date, getApplicationContext());
                                                    tv_lastSync.setText(String.format("Last sync: %s", date));
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // A failed upload closes the dialog, and count[0] then
                                        // stays above zero, so no success message or sync date
                                        // follows; the other uploads still run.
                                        Toast.makeText(Main6Activity.this, String.valueOf(e), Toast.LENGTH_LONG).show();
                                        if (dialog.isShowing()) dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(dialog.isShowing()) dialog.dismiss();
                Toast.makeText(Main6Activity.this, String.valueOf(e), Toast.LENGTH_LONG).show();
            }
        });
    }
    // end of upload

    private void restoreCloudDB() {
        // Without an account it only starts sign-in, and handleSignInResult later offers the
        // restore itself if a MyBackup folder exists. With an account it builds the helper if
        // needed and confirms before startDownLoadBackup.
        if(googleSignInAccount==null)
            signIn();
        else{
            if(mDriveServiceHelper==null)
                mDriveServiceHelper = new CloudBackup(CloudBackup.getGoogleDriveService(getApplicationContext(), googleSignInAccount, "payment_checklist"));

            AlertDialog.Builder builder =new AlertDialog.Builder(Main6Activity.this);
            builder.setTitle("Restore data !").setIcon(R.drawable.ic_restore_cloud_download).setMessage("sure to restore data from cloud backup?\n[ NOTE: current app dataset will be replaced with backup data (if exists)! ]");
            builder.setPositiveButton("RESTORE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startDownLoadBackup();
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
    // start download backup
    private void startDownLoadBackup() {
        // Finds MyBackup, lists its files and downloads each into .backupData under its Drive
        // name, then calls importFromSD. mDriveServiceHelper must already be set, which
        // restoreCloudDB, its only caller in this class, ensures.
        mDriveServiceHelper.searchFolder("MyBackup")
                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                    @Override
                    public void onSuccess(List<GoogleDriveFileHolder> dataModels) {
                        if(dataModels.size()==0) Toast.makeText(Main6Activity.this, "No backup found! please sync now.", Toast.LENGTH_LONG).show();
                        else{
                            LayoutInflater inflater = getLayoutInflater();
                            View alertLayout = inflater.inflate(R.layout.dialog_loading_task, null);
                            TextView tv_loading = alertLayout.findViewById(R.id.tv_loadingTask);
                            float f=0;
                            tv_loading.setText(String.format(Locale.getDefault(), "Downloading... %.1f %s", f, "%"));
                            AlertDialog.Builder builder = new AlertDialog.Builder(Main6Activity.this);
                            builder.setTitle("Processing data !").setView(alertLayout).setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            mDriveServiceHelper.queryFiles(dataModels.get(0).getId()).addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                @Override
                                public void onSuccess(List<GoogleDriveFileHolder> dataModels) {
                                    // An empty folder closes the dialog and warns; the loop below
                                    // then runs zero times.
                                    if (dataModels.isEmpty()) {
                                        if (dialog.isShowing()) dialog.dismiss();
                                        Toast.makeText(Main6Activity.this, "No backup found! please sync now.", Toast.LENGTH_LONG).show();
                                    }
                                    for(int i = 0; i < dataModels.size(); i++){
                                        final File fileToCreate = new File(getExternalFilesDir(".backupData"), dataModels.get(i).getName());
                                        int finalI = i;
                                        mDriveServiceHelper.downloadFile(fileToCreate, dataModels.get(i).getId())
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        // Progress again uses the index: with 4 files,
                                                        // finishing index 1 shows 50.0.
                                                        float f = (float) (finalI +1) / dataModels.size() * 100;
                                                        tv_loading.setText(String.format(Locale.getDefault(), "Downloading... %.1f %s", f, "%"));
                                                        // The finish step is tied to the download with the
                                                        // last index, so importFromSD runs when that
                                                        // download succeeds.
                                                        if (finalI == dataModels.size() - 1) {
                                                            if (dialog.isShowing()) dialog.dismiss();
                                                            backUpData.importFromSD();
                                                        }
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                if (dialog.isShowing()) dialog.dismiss();
                                                Toast.makeText(Main6Activity.this, "" + e, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if (dialog.isShowing()) dialog.dismiss();
                                    Toast.makeText(Main6Activity.this, "" + e, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(Main6Activity.this, "" + e, Toast.LENGTH_LONG).show();
            }
        });
    }


    //end of restore cloud db

    public void change_default_SMS(View view) {
        // Edits the SMS template kept in default_sms_msg, falling back to the default_sms_msg
        // resource text. The placeholder tokens are shown grey and bold italic as a visual hint
        // only. Saving takes the plain text, so the styling is never stored and is rebuilt each
        // time the dialog opens.
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_default_sms, null);
        final TextInputEditText textInputEditText = alertLayout.findViewById(R.id.editText_default_sms);

        // handling formatted text
        String text = getDefaults("default_sms_msg", getResources().getString(R.string.default_sms_msg), this);
        // indexOf finds only the first copy of each token; -1 means the token is absent and
        // nothing is styled for it.
        int pos = text.indexOf("[USER_NAME]");
        int pos2 = text.indexOf("[PAID_MONTH-YEAR]");
        int pos3 = text.indexOf("[AMOUNT_PAID]");
        int pos4 = text.indexOf("[ORGANISATION_NAME]");
        SpannableString spannableText = new SpannableString(text);
        // Each span length is the length of its token: 11 for [USER_NAME], 17 for
        // [PAID_MONTH-YEAR], 13 for [AMOUNT_PAID] and 19 for [ORGANISATION_NAME].
        if(pos!=-1){
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GRAY);
            spannableText.setSpan(colorSpan, pos, pos + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), pos, pos + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if(pos2!=-1){
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GRAY);
            spannableText.setSpan(colorSpan, pos2, pos2 + 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), pos2, pos2 + 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if(pos3!=-1){
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GRAY);
            spannableText.setSpan(colorSpan, pos3, pos3 + 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), pos3, pos3 + 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if(pos4!=-1){
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GRAY);
            spannableText.setSpan(colorSpan, pos4, pos4 + 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), pos4, pos4 + 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // BufferType.SPANNABLE keeps the colour and style spans on the text placed in the field.
        textInputEditText.setText(spannableText, TextView.BufferType.SPANNABLE);
        new AlertDialog.Builder(Main6Activity.this).setCancelable(true).setView(alertLayout)
                .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newText = String.valueOf(textInputEditText.getText());
                        // An empty template is refused with a toast, and the positive button still
                        // closes the dialog, so the stored text stays as it was.
                        if(!newText.isEmpty()) {
                            setDefaults("default_sms_msg", newText, Main6Activity.this);
                            dialogInterface.dismiss();
                            Toast.makeText(Main6Activity.this, "Changes saved!", Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(Main6Activity.this, "Default SMS message can not be empty!", Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton("RESET DEFAULT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // RESET DEFAULT writes the resource text back, so the next open shows the default
                // template with its tokens styled.
                setDefaults("default_sms_msg",getResources().getString(R.string.default_sms_msg), Main6Activity.this);
                Toast.makeText(Main6Activity.this, "SMS message set to default!", Toast.LENGTH_LONG).show();
                dialogInterface.dismiss();
            }
        }).setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }
}
