/*
 * Shows a form that adds one new profile to the database of the tab given by the launching intent,
 * together with 36 calendar rows that belong to it. The starting month comes from a spinner,
 * gender from a radio group, and name and number can be filled from a contact picker that needs
 * the READ_CONTACTS permission. When Add is pressed, the name and contact fields are checked
 * first. The current row count becomes the new profile's ID, and a background task writes the
 * calendar rows while the profile row is inserted on the UI thread with a due status worked out
 * from the month. When the task finishes it re-enables the button, closes the screen and shows a
 * toast.
 */
package com.brivotec.checklist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Main4Activity extends AppCompatActivity {
    /**
     * Opened in onCreate against a database and table whose names end with the 1-based tab number,
     * so each tab keeps its own profiles.
     */
    DatabaseHelperPRO myDbPro;
    /**
     * Holds the calendar rows for the same tab; MyAsyncTask writes to it from a background thread.
     */
    DatabaseCalenderPRO databaseCalenderPRO;
    ImageButton btn_backToMain;
    private AdView adView;
    private MaterialButton button_add;
    /**
     * Zero-based month from Calendar.MONTH, where January is 0; it is compared with the spinner
     * position to decide the due status.
     */
    private int current_month;
    /**
     * Today's date in the "dd-MMM-yy" pattern, stored in calendar rows that MyAsyncTask marks as
     * paid.
     */
    String formattedDate;
    /**
     * Spinner position, read as a month index on the same zero-based scale as current_month, and
     * passed to MyAsyncTask as the selected month.
     */
    private int selectedPosMonth;
    private ProgressBar progressBar;
    MaterialButton imageButton_read_contacts;

    @Override
    protected void onDestroy() {
        // adView is only assigned when the pro purchase flag is false, so it can be null here.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);

        // load banner ad
        if (!Main6Activity.getDefaultsBool("purchase_pro", false, Main4Activity.this)) {
            adView = findViewById(R.id.adView_main4);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        final TextView textView = findViewById(R.id.textViewMain4);

        final TextInputEditText editTextName = findViewById(R.id.editTextName);
        final TextInputEditText editTextRoll = findViewById(R.id.editTextRoll);
        final TextInputEditText editTextContact = findViewById(R.id.editTextContact);
        final TextInputEditText editTextAddress = findViewById(R.id.editText_address);

        this.button_add = findViewById(R.id.buttonAdd);

        this.progressBar = findViewById(R.id.progress_main4);

        //Get Date
        Calendar calendar = Calendar.getInstance();
        // For example, a device clock in May gives 4 here.
        this.current_month = calendar.get(Calendar.MONTH);
        final int current_year = calendar.get(Calendar.YEAR);
        // Get the date
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault());
        this.formattedDate = formatter.format(currentTime);

        // spinner Month list
        Spinner spinner = findViewById(R.id.spinner);

        final String[] month_list = getResources().getStringArray(R.array.month_list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, month_list);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Here position is like 0, 1, 2...
                selectedPosMonth = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first list entry, which matches the field's initial value of
                // 0.
                selectedPosMonth = 0; // for first month
            }
        });

        // Save From Contact: the click listener here, the permission result in onRequestPermissionsResult()
        imageButton_read_contacts = findViewById(R.id.imgBtn_read_contacts);
        // setElevation exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageButton_read_contacts.setElevation(3f); // Elevation for ImageButton
        }
        imageButton_read_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // runtime permission check
                if (ContextCompat.checkSelfPermission(Main4Activity.this,
                        Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {

                    // Contacts is saved on a ListView in alert dialog
                    LayoutInflater inflater = getLayoutInflater();
                    View alertLayout = inflater.inflate(R.layout.dialog_read_contacts, null);
                    final ListView listView = alertLayout.findViewById(R.id.listView_read_contacts);
                    final SearchView searchView = alertLayout.findViewById(R.id.searchView_contact);
                    // Queries phone rows sorted by display name, so a contact with several numbers
                    // appears once per number.
                    Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                    final ArrayList<String> arrayList = new ArrayList<>();

                    // A null cursor leaves the list empty, and the dialog still opens.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            @SuppressLint("Range") String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // The "name : number" format built here is what the item click handler
                            // later splits apart.
                            arrayList.add(name + " : " + phoneNumber);
                        }
                        cursor.close();
                    }

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Main4Activity.this,
                            android.R.layout.simple_list_item_1,
                            arrayList);
                    listView.setAdapter(arrayAdapter);
                    // searchView
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Filtering changes what the adapter holds, so positions in the click
                            // handler refer to the filtered list rather than the full one.
                            arrayAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });

                    final AlertDialog.Builder builder = new AlertDialog.Builder(Main4Activity.this);
                    // this is set the view from XML inside AlertDialog
                    builder.setView(alertLayout).setCancelable(true);

                    // create and show AlertDialog
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // AlertDialog for contacts: listView onItem Click
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Reading through the adapter instead of arrayList returns the right
                            // entry even while a search filter is active.
                            String item = arrayAdapter.getItem(position);

                            String[] namePlusNumber = {};

                            if (item != null) {
                                // This split relies on the "name : number" format built when the
                                // list is filled. It cuts at the last colon, so element 0 is the
                                // name (which may hold colons) and element 1 the number.
                                namePlusNumber = item.split(":(?=[^:]*$)", -1);
                            }

                            String contactName = namePlusNumber[0];
                            String number = namePlusNumber[1];

                            editTextName.setText(contactName);
                            // The number part starts with the space that came after the colon,
                            // which trim removes.
                            editTextContact.setText(number.trim()); // trim gives only number

                            // Dismissing only while showing avoids acting on a dialog that is
                            // already closed.
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                    });
                } else {
                    // Request code 0; the answer arrives in onRequestPermissionsResult, which
                    // clicks this button again if access was granted.
                    ActivityCompat.requestPermissions(Main4Activity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                }
            }
        });

        //RadioGroup-gender
        Main6Activity.setDefaults("gender", "", Main4Activity.this);
        RadioGroup radioGroup_gender = findViewById(R.id.radioGroup_gender);
        radioGroup_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButton_male) {
                    // These "(M)"/"(F)" strings are the values that later go into the gender
                    // column of insertData.
                    Main6Activity.setDefaults("gender", "(M)", Main4Activity.this);
                } else if (checkedId == R.id.radioButton_female) {
                    Main6Activity.setDefaults("gender", "(F)", Main4Activity.this);
                }
            }
        });

        TextInputLayout input_SLNO = findViewById(R.id.textInputName_layout);
        final TextInputLayout input_rollAge = findViewById(R.id.textInput_roll_age);

        Intent intent = getIntent();
        // here 0 is the default position
        final int tabNo = intent.getIntExtra("tabPosition", 0) + 1;

        btn_backToMain = findViewById(R.id.fab_backButton);
        btn_backToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A missing accountType counts as "business"; only the other account type also changes the
        // first field's hint.
        if (Main6Activity.getDefaults("accountType", "business", Main4Activity.this).equals("business")) {
            input_rollAge.setHint(getResources().getString(R.string.roll_hint2)); // set the Hint
        } else {
            input_rollAge.setHint(getResources().getString(R.string.roll_hint)); // set the Hint
            input_SLNO.setHint(getResources().getString(R.string.name_hint2)); // set the SL No Hint
        }

        // Database
        myDbPro = new DatabaseHelperPRO(this, getResources().getString(R.string.dbHelper_pro) + tabNo,
                getResources().getString(R.string.dbHelper_table_pro) + tabNo);
        // Calendar
        databaseCalenderPRO = new DatabaseCalenderPRO(this, getResources().getString(R.string.dbCalender_pro) + tabNo,
                getResources().getString(R.string.dbCalender_table_pro) + tabNo);

        // setText to title textViewMain4
        textView.setText(getResources().getString(R.string.add_new_to) + " " + Main6Activity.getDefaults("batch" + tabNo, "BATCH " + tabNo,
                Main4Activity.this));

        // buttonAdd.setOnClickListener
        this.button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check if name is empty
                if (editTextName.getText().toString().isEmpty()) {
                    // red border around the editText when left empty
                    editTextName.setError(getResources().getString(R.string.name_is_required));
                    // focus in the editText when left empty
                    editTextName.requestFocus();
                    return;
                }

                // check if contact is empty
                if (editTextContact.getText().toString().isEmpty()) {
                    // red border around the contact editText when left empty
                    editTextContact.setError(getResources().getString(R.string.please_enter_contact_number));
                    // focus in the editText when left empty
                    editTextContact.requestFocus();
                    return;
                }

                // make button unClickable
                button_add.setClickable(false);
                // progressBar visible
                progressBar.setVisibility(View.VISIBLE);

                // For example, with 5 profiles already stored the new ID is 5.
                long uniqueID = myDbPro.getProfilesCount(); // current row count is the new row's ID
                // make calendar
                MyAsyncTask myAsyncTask = new MyAsyncTask();
                // With ID 5 the calendar block starts at 180 and covers rows 180 to 215.
                int MonthID = (int) (uniqueID * 36); // 36 calendar rows (3 years) per profile
                // The task runs in the background while the profile insert below runs at once on
                // the UI thread, so the two writes are not ordered.
                myAsyncTask.execute(MonthID, selectedPosMonth);

                String addressString = String.valueOf(editTextAddress.getText());
                // An empty address is replaced by a placeholder string resource before it is
                // stored.
                addressString = addressString.isEmpty() ? getResources().getString(R.string.adress_empty) : addressString;

                // Picking the current month stores "Due : 0"; the other cases are worked out
                // below.
                if (selectedPosMonth == current_month) {
                    myDbPro.insertData(String.valueOf(uniqueID),
                            editTextName.getText().toString(),
                            editTextRoll.getText().toString(),
                            editTextContact.getText().toString(),
                            "Due : 0",
                            Main6Activity.getDefaults("gender", "", Main4Activity.this),
                            addressString,
                            "....",
                            current_year);
                } else {
                    // Example: current month 4 with month 1 selected gives "Due : 3"; selecting 6
                    // gives -2, which takes the "Paid ++" branch.
                    int calculatedDue = current_month - selectedPosMonth; //this will calculate selected Month to current Month.
                    if (calculatedDue >= 0) {
                        myDbPro.insertData(String.valueOf(uniqueID),
                                editTextName.getText().toString(),
                                editTextRoll.getText().toString(),
                                editTextContact.getText().toString(),
                                "Due : " + calculatedDue,
                                Main6Activity.getDefaults("gender", "", Main4Activity.this),
                                addressString,
                                "....",
                                current_year);
                    } else {
                        myDbPro.insertData(String.valueOf(uniqueID),
                                editTextName.getText().toString(),
                                editTextRoll.getText().toString(),
                                editTextContact.getText().toString(),
                                "Paid ++",
                                Main6Activity.getDefaults("gender", "", Main4Activity.this),
                                addressString,
                                "....",
                                current_year);
                    }
                }
            }
        });
    }

    /**
     * Only forwards to the default behaviour; it is called both by the back button and when the
     * calendar task finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes two integers, the first calendar row ID and the selected month, and writes the 36 rows
     * off the UI thread; it uses the activity's fields directly.
     */
    private class MyAsyncTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... integers) {
            // Id is the first calendar row ID, already multiplied by 36, not the profile ID.
            final int Id = integers[0];
            final int selectedMonth = integers[1];

            // The 36 rows form three blocks of 12, one per month of three years; only the middle
            // block depends on the selected month.
            int ID_end = Id + 36;
            for (int i = Id; i < ID_end; i++) {
                // The middle block holds rows Id+12 to Id+23, the year the profile starts in.
                if (Id + 12 <= i && i < Id + 24) { // second year
                    // months before the selected month are marked as paid
                    int calculatedDue = i - (Id + 12);
                    // Example: selected month 3 marks offsets 0, 1 and 2 as paid (1 with today's
                    // date), and the rest as unpaid; selected month 0 marks none.
                    if (calculatedDue <= selectedMonth - 1) {
                        databaseCalenderPRO.insertData(i, 1, formattedDate, "....");
                    } else {
                        databaseCalenderPRO.insertData(i, 0, "......", "....");
                    }
                } else { // first and last year
                    // Rows in the first and last blocks all start unpaid with placeholder text.
                    databaseCalenderPRO.insertData(i, 0, "......", "....");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // make unClickable to Clickable again
            button_add.setClickable(true);

            // progressBar INVISIBLE
            progressBar.setVisibility(View.INVISIBLE);

            // Runs on the UI thread after every calendar row is written, so the screen closes only
            // once the calendar exists.
            onBackPressed();
            // Uses the application context because the activity is finishing when the toast is
            // shown.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.contact_enrolled_toast), Toast.LENGTH_SHORT).show();
        }
    }

    // Save From Contact: reopens the contact list once the permission is granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so any granted result reopens the contact picker.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
            // The permission check in the click handler now passes, so this time the contact
            // dialog opens.
            imageButton_read_contacts.callOnClick(); // clicks the read contacts button again
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.permission_denied_toast), Toast.LENGTH_LONG).show();
        }
    }
}
