/*
 * Shows one person's monthly payment checklist across three consecutive years. It lets the user
 * switch between those years, reset a year, roll the years forward, edit the person's details,
 * share a payment reminder image and start invoice generation. The launching intent supplies a
 * tab, which picks the helper databases, and a person index, which picks the person's details and
 * a 36-row calendar block of three years by twelve months. refreshAdapter is the single place that
 * loads a year's twelve rows into the list behind the matching grid adapter; each calendar change
 * made here is followed by it and by updatePayment_PRO, which recomputes the status stored with
 * the person. gridPosition and yearList are shared state read by the year label, reset and invoice
 * code.
 */
package com.brivotec.checklist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the speak listeners of the current- and next-year adapters, so a grid cell can hand
 * text to OnSpeak to be read aloud.
 */
public class Main5Activity extends AppCompatActivity implements GridViewAdapter.OnSpeakListener, GridViewAdapterNextYear.OnSpeakListener {

    /**
     * These three lists are handed to the adapter constructors in onCreate, and refreshAdapter
     * clears and refills the same objects rather than assigning new ones, so each adapter keeps
     * pointing at the data it shows.
     */
    private ArrayList<SampleView> list_current;                 //list for the current year
    private ArrayList<SampleViewPrevYear> list_prev;             //list for the prev year
    private ArrayList<SampleViewNextYear> list_next;             //list for the next year
    private GridViewAdapter gridViewAdapterCurrentYear;
    private GridViewAdapterPrevYear gridViewAdapterPrevYear;
    private GridViewAdapterNextYear gridViewAdapterNextYear;
    private GridView gridView;
    private TextToSpeech textToSpeech;
    /**
     * Indexed by a row's offset inside a twelve-row year block, so offset 0 is January and offset
     * 11 is December; the names are fixed English regardless of locale.
     */
    private final String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    private InterstitialAd interstitialAd;


    /**
     * Buttons move it by one step, and it is read as yearList[gridPosition + 1] for labels and to
     * pick the row block for reset and invoices.
     */
    private int gridPosition = 0;                         //Denotes current grid position indicating the year grid (0= current, -1= prev year, 1=next year)
    /**
     * Each person owns calendar rows position*36 through position*36+35; for example position 3
     * owns rows 108 to 143.
     */
    private int position;                                 //here 'position' denotes the Student position in list by which Student's payment data is stored in the database 'DBHelperPRO' & 'DBCalenderPRO'
    /**
     * Appended to the database and table names and to the saved fees key, so each tab keeps
     * separate data.
     */
    int tab;
    /**
     * Built from the year stored with the person, not from the clock, and replaced with later
     * years after a year-end shift.
     */
    private int[] yearList;                               //stores years as >> Array[ curr-1, curr, curr+1]
    /**
     * Zero-based as returned by Calendar.MONTH (January is 0), and fixed at creation;
     * updatePayment_PRO compares it with the paid count.
     */
    private int month;                                   //stores the month##


    //Views
    private TextView name, tv_paymentYear, tv_address;
    private TextView contact;
    private MaterialButton btn_yearNext, btn_yearBack;
    private ImageButton imageButtonYearChange;
    private AdView adView;

    /**
     * Captured once in onCreate, so reminder and invoice dates use the time the screen opened, not
     * the time of the click.
     */
    private Calendar calendar;
    DatabaseHelperPRO myDbPRO;
    DatabaseCalenderPRO databaseCalenderPRO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);

        // Held in a final local so the asynchronous init callback below can read it later.
        final Locale locale = Locale.getDefault();
        final String c_symbol = Main6Activity.getDefaults("c_symbol", "", this);

        //country name, language loading....OnInitListener
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS)
                    textToSpeech.setLanguage(locale);
            }
        });


        //instantiating lists, to store arraylists
        list_current = new ArrayList<>();
        list_prev = new ArrayList<>();
        list_next = new ArrayList<>();


        //initially get position of the user & tab
        Intent intent = getIntent();
        // Falls back to tab 1 and person 0 when the extras are missing.
        tab = intent.getIntExtra("tab", 1);
        position = intent.getIntExtra("position", 0);


        //retrieving month number
        calendar = Calendar.getInstance();
        month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);


        //initializing views
        name = this.findViewById(R.id.name_main5);
        contact = this.findViewById(R.id.contact_main5);
        tv_address = this.findViewById(R.id.address_main5);
        final TextView rollOrAge = this.findViewById(R.id.tv_roll_or_age);              //to show roll or age of the Student.
        tv_paymentYear = this.findViewById(R.id.textView_year_main5);
        imageButtonYearChange = this.findViewById(R.id.imageButton_newYear);            //initiate next year data allocation


        //used PRO databases
        myDbPRO = new DatabaseHelperPRO(this, getResources().getString(R.string.dbHelper_pro) + tab, getResources().getString(R.string.dbHelper_table_pro) + tab);
        databaseCalenderPRO = new DatabaseCalenderPRO(this, getResources().getString(R.string.dbCalender_pro) + tab, getResources().getString(R.string.dbCalender_table_pro) + tab);


        //data fetch main info of the student
        name.setText(myDbPRO.getName(position));
        contact.setText(myDbPRO.getContact(position));
        tv_address.setText(myDbPRO.getAddress(position));


        //data fetch up-to previous & next year of Student
        // This is the year stored with the person. It labels the middle block of rows, and it can
        // differ from the calendar year.
        final int yearSaved = myDbPRO.getYear(position);
        // Neighbouring years are derived from the stored year; if the stored year is Y, yearList
        // is {Y-1, Y, Y+1}.
        int yearPrev = yearSaved - 1;
        int yearNext = yearSaved + 1;
        yearList = new int[]{yearPrev, yearSaved, yearNext};


        //views
        ImageButton imgBtnEdit = this.findViewById(R.id.editButton_main5);
        ImageButton restoreBtn = this.findViewById(R.id.button_restore_all);
        btn_yearNext = this.findViewById(R.id.imgBtn_yearNext);
        btn_yearBack = this.findViewById(R.id.imgBtn_yearBack);


        //grid adapters
        gridViewAdapterCurrentYear = new GridViewAdapter(this, list_current, position, this, c_symbol, yearSaved);
        gridViewAdapterNextYear = new GridViewAdapterNextYear(this, list_next, position, this, c_symbol, yearNext);
        gridViewAdapterPrevYear = new GridViewAdapterPrevYear(this, list_prev, position, this, c_symbol, yearPrev);
        gridView = this.findViewById(R.id.gridView);


        //listening to the changes in the adapter
        gridViewAdapterCurrentYear.SetOnSpeakListener(this);        //listening to gridViewAdapter_obj speak() method (implementing its listener onSpeak)
        gridViewAdapterPrevYear.SetOnSpeakListener(this);
        gridViewAdapterNextYear.SetOnSpeakListener(this);


        //button Listeners
        //---------------- next year display ------------//
        btn_yearNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // refreshAdapter marks the next button not clickable at gridPosition 1 and the
                // back button at -1, which is what holds gridPosition in the -1 to 1 range the
                // grid code expects.
                gridPosition = gridPosition + 1;
                refreshAdapter(gridPosition);                //method call to update the gridview

                // The forward and backward moves use different animation resources; the animation
                // is attached after the grid has been refilled.
                final Animation myAnim = AnimationUtils.loadAnimation(Main5Activity.this, R.anim.gridview_anim);
                gridView.setAnimation(myAnim);
            }

        });


        //---------------- prev year display --------------//
        btn_yearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gridPosition = gridPosition - 1;
                refreshAdapter(gridPosition);                //method call to update the gridview

                final Animation myAnim = AnimationUtils.loadAnimation(Main5Activity.this, R.anim.gridview_anim2);
                gridView.setAnimation(myAnim);
            }

        });

        //------------------Btn sendWhatsApp reminder--------------------//
        MaterialButton btn_whatsAppReminder = findViewById(R.id.linearLayout_whatsapp_reminder);
        btn_whatsAppReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickWhatsAppReminder();
            }
        });


        //hiding year_changer imageButton if savedYear is the current year
        if (yearSaved == year) {
            imageButtonYearChange.setVisibility(View.INVISIBLE);
        } else {
            imageButtonYearChange.setVisibility(View.VISIBLE);
        }

        //initializing year change button
        imageButtonYearChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // yearSaved is the value read in onCreate and captured by this listener.
                performYearChangeDbOperation(position, yearSaved);
            }
        });


        //refresh adapter to show current established view
        refreshAdapter(gridPosition);


        //----------------checking if business -----------------//
        if (Main6Activity.getDefaults("accountType", "business", this).equals("business")) {
            rollOrAge.setText(String.format("Age : %s", myDbPRO.getRoll(position)));
        } else {
            rollOrAge.setText(String.format("Roll : %s", myDbPRO.getRoll(position)));
        }

        //================Edit button lister & operation==============//
        imgBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditButtonClick(rollOrAge);
            }
        });

        //===========restore reset operation==================//
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Main5Activity.this);
                // Title and message read yearList[gridPosition + 1] when the dialog is built, so
                // they name the year currently on screen.
                builder.setCancelable(true)
                        .setTitle("Reset checklist " + yearList[gridPosition + 1] + " !")
                        .setIcon(R.drawable.ic_warnning_black_24dp)
                        .setMessage("Are you sure, you want to reset payment checklist of " + myDbPRO.getName(position) + " to initial stage of payment month?\nall payment updates of " + myDbPRO.getName(position) +
                                " for the year " + yearList[gridPosition+1] + " will be unchecked!"+"\n\nSure to reset ?");

                builder.setPositiveButton("YES, RESET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        //resetting respective year set of based on current gridPosition
                        int start = position * 36;       //For full 3 years
                        if (gridPosition == -1) {
                            //updating prev year data for this position in db  ...... and total paid : 0
                            for (int j = start; j < start + 12; j++) {
                                databaseCalenderPRO.updateData(j, 0, "......", "....");
                            }
                            refreshAdapter(-1);
                            // updatePayment_PRO only counts the stored-year block, but it is
                            // called after every reset so the saved status matches the rows.
                            updatePayment_PRO(position);

                        } else if (gridPosition == 0) {
                            //updating current year data .... and total paid : 0
                            for (int j = start + 12; j < start + 24; j++) {
                                databaseCalenderPRO.updateData(j, 0, "......", "....");
                            }
                            refreshAdapter(0);
                            updatePayment_PRO(position);

                        } else {
                            //updating next year data .... and total paid : 0
                            for (int j = start + 24; j < start + 36; j++) {
                                databaseCalenderPRO.updateData(j, 0, "......", "....");
                            }
                            refreshAdapter(1);
                            updatePayment_PRO(position);
                        }

                        Toast.makeText(Main5Activity.this, "Data reset successful", Toast.LENGTH_SHORT).show();

                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
            }
        });


        //(((( ads ))))))))))))))))))))))))))))
        if (!Main6Activity.getDefaultsBool("purchase_pro",false,this)) {      //   if not purchased pro

            // adView is assigned only on this branch, which is why onDestroy checks it for null.
            adView = findViewById(R.id.adView_main5);
            AdRequest adRequest2 = new AdRequest.Builder().build();
            AdRequest adRequest1 = new AdRequest.Builder().build();
            adView.loadAd(adRequest2);
            // Loading is asynchronous; until onAdLoaded runs interstitialAd stays null and back
            // navigation behaves normally.
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest1, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    Main5Activity.this.interstitialAd = ad;

                    //back press fix
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        // Every outcome finishes the activity, because onBackPressed shows the ad
                        // in place of going back; clearing the field on show and dismiss keeps the
                        // used ad from being shown again.
                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            Main5Activity.this.interstitialAd = null;
                            Main5Activity.this.finish();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            Main5Activity.this.interstitialAd = null;
                            Main5Activity.this.finish();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            Main5Activity.this.finish();
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // With the field null, onBackPressed falls through to the default back
                    // behaviour.
                    Main5Activity.this.interstitialAd = null;
                }
            });
        }
    }


    //method to perform YEAR END db operation
    private void performYearChangeDbOperation(final int position, final int yearSaved) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_sync_problem_20)
                .setCancelable(true)
                .setTitle("Year-End DB Processing !");
        // If the stored year is Y, the message says Y-1 is discarded and Y+2 is allocated.
        int allocatedYear = yearSaved + 2;
        builder.setMessage("Need to perform some database operation to allocate space for the year-" + allocatedYear + "." +
                "\n\n[ NOTE** : It will DISCARD year-" + (yearSaved - 1) + " data and allocate space for the year-" + allocatedYear + " ]\n" +
                "\n>> Ignore if you do not need additional space now!")
                .setPositiveButton("Perform Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        //data update operation start >
                        int start = position * 36;       //For full 3 years
                        //to update years
                        //update prev_year data :- with current_year data
                        //update current_year data :- with next_year data
                        //next_year data :- default (clear)  **** here, next_year actually denotes the future_year ****

                        //updating prev_year data :- with current_year data
                        for (int j = start; j < start + 12; j++) {
                            // Row j takes paid flag, paid date and amount from row j+12, the same
                            // month one year later.
                            databaseCalenderPRO.updateData(j, databaseCalenderPRO.getBooleanPaid(j + 12), databaseCalenderPRO.getPaidDate(j + 12), databaseCalenderPRO.getAmount(j + 12));
                        }

                        //updating current_year data :- with next_year data
                        for (int k = start + 12; k < start + 24; k++) {
                            databaseCalenderPRO.updateData(k, databaseCalenderPRO.getBooleanPaid(k + 12), databaseCalenderPRO.getPaidDate(k + 12), databaseCalenderPRO.getAmount(k + 12));
                        }

                        //clearing next_year db .... deleting next year db & initialize.
                        for (int l = start + 24; l < start + 36; l++) {
                            // Clears with the same placeholder values the reset dialog writes.
                            databaseCalenderPRO.updateData(l, 0, "......", "....");
                        }


                        //making changes
                        yearList = new int[]{yearSaved, yearSaved + 1, yearSaved + 2};      //to allocate space for next year!
                        // Redraws whichever block is on screen, so its shifted or cleared rows
                        // appear without moving gridPosition.
                        refreshAdapter(gridPosition);                   //update gridview positions according to the current grid

                        //update total payment count of respective position
                        updatePayment_PRO(position);

                        //update myDbPRO [ year ] data
                        boolean updYear = myDbPRO.updateYear(String.valueOf(position), yearSaved + 1);
                        if (updYear) {
                            imageButtonYearChange.setVisibility(View.INVISIBLE);
                            Toast.makeText(Main5Activity.this, "Database operation successful!", Toast.LENGTH_LONG).show();
                        }


                    }
                }).setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
    }


    //method on Edit button clicked
    private void onEditButtonClick(final TextView rollOrAge) {

        // Inflated with a null root because the dialog supplies the parent.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_contact, null);

        //views of the alertDialog
        final TextInputEditText editText_name;
        final TextInputEditText editText_contact;
        final TextInputEditText editText_address;
        final TextInputEditText roll_or_age_edit;
        TextInputLayout textInputLayout_roll_or_age;


        editText_name = dialogView.findViewById(R.id.textInput_person_name);
        editText_contact = dialogView.findViewById(R.id.textInput_contact_number);
        editText_address = dialogView.findViewById(R.id.textInput_person_address);
        roll_or_age_edit = dialogView.findViewById(R.id.textInput_roll_or_age_edit);
        textInputLayout_roll_or_age = dialogView.findViewById(R.id.textInputLayout_roll_or_age);


        //check if business?
        if (Main6Activity.getDefaults("accountType", "business", this).equals("business")) {
            textInputLayout_roll_or_age.setHint("Age");
        } else {
            textInputLayout_roll_or_age.setHint("Roll no.");
        }


        // The fields start with the stored values, so saving without edits writes them back
        // unchanged.
        editText_name.setText(myDbPRO.getName(position));
        editText_contact.setText(myDbPRO.getContact(position));
        roll_or_age_edit.setText(myDbPRO.getRoll(position));
        editText_address.setText(myDbPRO.getAddress(position));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView).setCancelable(true);
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The record is keyed by the person index as a string; the arguments go in the
                // order name, roll or age, contact, address.
                boolean isUpdated = myDbPRO.updateIdentity(String.valueOf(position), editText_name.getText().toString(), roll_or_age_edit.getText().toString(), editText_contact.getText().toString(), editText_address.getText().toString());
                dialogInterface.dismiss();
                // On success the labels are reread from the database rather than from the fields,
                // so the header shows what was stored.
                if (isUpdated) {
                    //if updated successfully
                    name.setText(myDbPRO.getName(position));
                    contact.setText(myDbPRO.getContact(position));
                    tv_address.setText(myDbPRO.getAddress(position));
                    //check if business?
                    if (Main6Activity.getDefaults("accountType", "business", Main5Activity.this).equals("business")) {
                        rollOrAge.setText(String.format("Age : %s", myDbPRO.getRoll(position)));
                    } else {
                        rollOrAge.setText(String.format("Roll : %s", myDbPRO.getRoll(position)));
                    }

                    Toast.makeText(Main5Activity.this, "Data updated successfully.", Toast.LENGTH_SHORT).show();

                } else {
                    //on d.b. error
                    Toast.makeText(Main5Activity.this, "an error occurred! Couldn't update data.", Toast.LENGTH_LONG).show();
                }
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();

    }


    //method on whatsapp reminder
    private void onClickWhatsAppReminder() {
        // dialogView is the input form; reminderView is the content drawn into the shared image
        // and is never shown on screen.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_due_amount, null);
        final View reminderView = getLayoutInflater().inflate(R.layout.whatsapp_reminder, null);


        // Falls back to a fixed app title when no organisation name has been saved.
        final String organization = Main6Activity.getDefaults("organisation", "Payment Checklist app", this);
        String date = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault()).format(calendar.getTime());
        TextView tv_organisation = reminderView.findViewById(R.id.tv_header_organisation);
        final TextView tv_amount = reminderView.findViewById(R.id.tv_amount_reminder);
        TextView tv_date = reminderView.findViewById(R.id.tv_date_reminder);


        tv_organisation.setText(organization);
        tv_date.setText(String.format("as on %s", date));


        final TextInputEditText editText_due = dialogView.findViewById(R.id.editText_due_amount);
        // The due field starts with the currency symbol so the amount is typed after it.
        editText_due.setText(Main6Activity.getDefaults("c_symbol", "", this));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView)
                .setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Read before dismissing so the value is taken while the dialog's views
                        // are still current.
                        final String due_amount = String.valueOf(editText_due.getText());
                        dialogInterface.dismiss();

                        tv_amount.setText(due_amount);

                        // reminderView is inflated without a parent and never attached to a
                        // window. It has no size until it is measured and laid out by hand.
                        // Measuring with UNSPECIFIED lets it take its natural size.
                        reminderView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        // The bitmap is sized from the measured dimensions, and layout must happen
                        // before draw; without it the children have no positions and the canvas
                        // stays blank.
                        Bitmap bitmap = Bitmap.createBitmap(reminderView.getMeasuredWidth(), reminderView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        reminderView.layout(0, 0, reminderView.getMeasuredWidth(), reminderView.getMeasuredHeight());
                        reminderView.draw(canvas);

                        // Saved in the app's external cache directory; the current time in
                        // milliseconds in the name keeps successive reminders from overwriting
                        // each other.
                        File path = getExternalCacheDir();
                        File file = new File(path, ("Img" + "_") + System.currentTimeMillis() + ".jpg");
                        String errMsg = null;
                        // try-with-resources closes the stream; the JPEG is written at quality
                        // 100, and any exception becomes the toast text and skips sharing.
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                        } catch (FileNotFoundException e) {
                            errMsg = String.valueOf(e);
                        } catch (IOException e) {
                            errMsg = String.valueOf(e);
                        } catch (Exception e) {
                            errMsg = String.valueOf(e);
                        }

                        if (errMsg == null) {
                            // FileProvider builds a content URI from the authority packageName +
                            // ".provider", which has to match the provider authority declared for
                            // the app.
                            Uri fileUri = FileProvider.getUriForFile(Main5Activity.this, getPackageName() + ".provider", file);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("image/*");          //type---------> all images supported
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            // The message text repeats the due amount and date from the image and
                            // ends with the organisation name and its saved contact, which
                            // defaults to empty.
                            intent.putExtra(Intent.EXTRA_TEXT, "Dear " + myDbPRO.getName(position) + ", this is to notify you that your payment of " + due_amount + " is pending as on "+date+". Please make it clear as soon as possible.\n" +
                                    "Regards -\n[" + organization + "]" + "\n" + Main6Activity.getDefaults("org_contact", "", Main5Activity.this));

                            // startActivity throws when no installed app accepts ACTION_SEND for
                            // this type, so the failure becomes a toast.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(Main5Activity.this, "No default app found to handle the action !", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(Main5Activity.this, errMsg, Toast.LENGTH_LONG).show();
                        }

                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }


    //this method updates the incoming gridView according to the passed gridPosition
    public void refreshAdapter(int gridPosition) {

        // start is the person's first calendar row; each branch reads one twelve-row block of it.
        // For position 1 at gridPosition 1 the loop reads rows 60 to 71, and i - 60 picks the
        // month name.
        int start = position * 36;
        if (gridPosition == -1) {
            // The first year greys out and disables back; the next year does the same for next.
            btn_yearBack.setClickable(false);
            btn_yearNext.setClickable(true);
            btn_yearBack.setIconTintResource(R.color.colorFade);
            btn_yearNext.setIconTintResource(R.color.colorAccent);

            // Swaps in the adapter for this year, then refills its list and notifies it so the
            // grid redraws.
            gridView.setAdapter(gridViewAdapterPrevYear);
            tv_paymentYear.setText(String.valueOf(yearList[0]));
            list_prev.clear();
            for (int i = start; i < start + 12; i++) {       //0-12 set
                // i - start runs 0 to 11, matching monthNames.
                CharSequence monthName = monthNames[i - start];
                list_prev.add(new SampleViewPrevYear(String.valueOf(monthName), databaseCalenderPRO.getBooleanPaid(i),
                        databaseCalenderPRO.getPaidDate(i), databaseCalenderPRO.getAmount(i)));
            }

            gridViewAdapterPrevYear.notifyDataSetChanged();

        } else if (gridPosition == 0) {
            btn_yearBack.setClickable(true);
            btn_yearNext.setClickable(true);
            btn_yearBack.setIconTintResource(R.color.colorAccent);
            btn_yearNext.setIconTintResource(R.color.colorAccent);

            gridView.setAdapter(gridViewAdapterCurrentYear);
            tv_paymentYear.setText(String.valueOf(yearList[1]));
            list_current.clear();
            for (int i = (start + 12); i < (start + 24); i++) {            //12- 24 set
                CharSequence monthName = monthNames[i - (start + 12)];
                list_current.add(new SampleView(String.valueOf(monthName), databaseCalenderPRO.getBooleanPaid(i), databaseCalenderPRO.getPaidDate(i), databaseCalenderPRO.getAmount(i)));
                //0-for not paid, 1-for paid
            }

            gridViewAdapterCurrentYear.notifyDataSetChanged();        ///refresh gridview for the update in data
        } else {
            btn_yearBack.setClickable(true);
            btn_yearNext.setClickable(false);
            btn_yearBack.setIconTintResource(R.color.colorAccent);
            btn_yearNext.setIconTintResource(R.color.colorFade);

            gridView.setAdapter(gridViewAdapterNextYear);
            tv_paymentYear.setText(String.valueOf(yearList[2]));
            list_next.clear();
            for (int i = start + 24; i < start + 36; i++) {        //24-36 set
                CharSequence monthName = monthNames[i - (start + 24)];
                list_next.add(new SampleViewNextYear(String.valueOf(monthName), databaseCalenderPRO.getBooleanPaid(i), databaseCalenderPRO.getPaidDate(i), databaseCalenderPRO.getAmount(i)));
                //0-for not paid, 1-for paid
            }

            gridViewAdapterNextYear.notifyDataSetChanged();
        }

    }


    @Override
    public void onBackPressed() {
        // Shows the loaded interstitial in place of going back; its callback finishes the activity
        // after it is shown, dismissed or fails to show.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }

    }


    //method to update total payments ***
    public void updatePayment_PRO(int pos) {
        // This date is saved with the status as the time of the update.
        Date date = Calendar.getInstance().getTime();
        String formattedDate = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault()).format(date);

        int paymentCount = getCount_PRO(pos);     // <--- returns total paid
        // month is zero-based; in May month is 4, so 3 paid months give "Due : 1", 4 give "Due :
        // 0", and 5 give diff -1.
        int diff = month - paymentCount;              //to get total due by diff. of the min month

        // A negative difference means more months are paid than month counts, saved as "Paid ++".
        if (diff < 0) {
            myDbPRO.updatePaymentStatus(String.valueOf(pos), "Paid ++", formattedDate);
        } else {
            myDbPRO.updatePaymentStatus(String.valueOf(pos), "Due : " + diff, formattedDate);
        }
    }

    //this returns the total paid months of the current year
    private int getCount_PRO(int pos) {

        int calPos = pos * 36;              // each position holds 3 years of 12 months
        int paidCount = 0;
        // Only offsets 12 to 23, the stored-year block, are counted; a paid flag of 1 counts as
        // paid.
        for (int i = calPos + 12; i < calPos + 24; i++) {
            //traverse through the current year's bool value
            if (databaseCalenderPRO.getBooleanPaid(i) == 1) {
                paidCount = paidCount + 1;
            }
        }
        return paidCount;
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same path as back, including the interstitial; returning
        // true marks the event handled.
        onBackPressed();
        return true;
    }


    //this will run when activity is destroyed
    @Override
    public void onDestroy() {
        // Stops speech and releases the engine so it does not outlive the activity.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }


    //------------------- PDF generator Method -----------------//
    public void createInvoicePdf(View view) {
        // With the pro flag set the invoice dialog opens directly; otherwise the trial dialog
        // decides.
        if (Main6Activity.getDefaultsBool("purchase_pro",false,this)) {
            createInvoice();
        } else {
            showProDialog(this);
        }

    }


    private void showProDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The number of trial uses already spent, 0 when never saved.
        final int trial_count = Main6Activity.getDefaultsInt("TRIAL_COUNT", 0, context);
        String trialName;
        // The button names the use being started; with 3 used it reads "TRIAL 4".
        if (trial_count == 0) {
            trialName = "START TRIAL";
        } else {
            trialName = "TRIAL " + (trial_count + 1);
        }

        // Thirty uses are allowed; at count 29 the dialog shows "Uses left: 1", and after that
        // click the count reaches 30 and later calls show the expired dialog.
        if (trial_count < 30) {
            builder.setCancelable(true)
                    .setTitle("Trial for 30 times uses!")
                    .setIcon(R.drawable.ic_king_pro)
                    .setMessage("[ Uses left: " + (30 - trial_count) + " ]\n" +
                            "This feature is available on 'Payment Checklist PRO' Version along-with other useful features. To avail those please try the PRO Version."
                    ).setPositiveButton(trialName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    //save trail count
                    Main6Activity.setDefaultsInt("TRIAL_COUNT", trial_count + 1, context);
                    createInvoice();
                }
            }).create().show();
        } else {
            builder.setCancelable(true)
                    .setTitle("Trial expired !")
                    .setIcon(R.drawable.ic_king_pro)
                    .setMessage("Your trial for the feature has expired ! to avail the feature(s) further, please try 'Payment Checklist PRO' version."
                    ).setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create().show();
        }


    }

    private void createInvoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null root because the dialog supplies the parent.
        View view = inflater.inflate(R.layout.dialog_invoice_set, null);

        final TextInputEditText editText_amount = view.findViewById(R.id.editText_invoice_amount);
        final TextInputLayout textInput_amount = view.findViewById(R.id.textInput_paidAmount);
        final Spinner spinner_monthly = view.findViewById(R.id.spinner_invoice_gen);

        String[] type = getResources().getStringArray(R.array.invoice_type);
        spinner_monthly.setAdapter(new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, type));


        //bool monthly
        final boolean[] isMonthly = new boolean[1];


        spinner_monthly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only spinner index 1 sets monthly; any other index or no selection leaves it
                // false.
                if (i == 1) {
                    isMonthly[0] = true;
                } else {
                    isMonthly[0] = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                isMonthly[0] = false;
            }
        });


        // Fees are remembered per tab and prefilled when a value was saved earlier.
        final String key = "fees_" + tab;
        String m_fees = Main6Activity.getDefaults(key, null, this);
        if (m_fees != null) {
            editText_amount.setText(m_fees);
        }
        // Wrapped in an array for the same reason as isMonthly, so the button handler can replace
        // it.
        final String[] finalMonthlyFees = {m_fees};


        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton("Generate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dialogInterface.cancel();

                        String amount = editText_amount.getText().toString();
                        // An empty field saves null under the key instead of keeping the previous
                        // fees.
                        if (!amount.isEmpty()) {
                            finalMonthlyFees[0] = amount;
                        } else {
                            finalMonthlyFees[0] = null;
                        }
                        Main6Activity.setDefaults(key, finalMonthlyFees[0], Main5Activity.this);

                        //invoking pdf generation
                        onGenerateInvoiceCalled(finalMonthlyFees[0], isMonthly[0]);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dialogInterface.cancel();
                    }
                })
                .create().show();
    }


    private void onGenerateInvoiceCalled(String amount, boolean isMonthly) {
        // A missing organisation contact is passed to the PDF as an empty string.
        String contact = Main6Activity.getDefaults("org_contact", null, this);
        if (contact == null) {
            contact = "";
        }
        PdfMaker pdfMaker = new PdfMaker(this);
        String date = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault()).format(calendar.getTime());

        // The start row and year label follow the block on screen; for position 2 at gridPosition
        // -1 this passes row 72 and yearList[0].
        if (gridPosition == 0) {
            pdfMaker.createInvoice(tab,
                    (position * 36) + 12,             //starting point of current year
                    Main6Activity.getDefaults("organisation",
                            "Payment Checklist app",
                            this),
                    contact,
                    myDbPRO.getName(position),
                    myDbPRO.getContact(position),
                    myDbPRO.getAddress(position),
                    date,
                    String.valueOf(yearList[1]),
                    amount, isMonthly, month);
        } else if (gridPosition == -1) {
            pdfMaker.createInvoice(tab,
                    (position * 36),             //starting point of current year -1
                    Main6Activity.getDefaults("organisation",
                            "Payment Checklist app",
                            this),
                    contact,
                    myDbPRO.getName(position),
                    myDbPRO.getContact(position),
                    myDbPRO.getAddress(position),
                    date,
                    String.valueOf(yearList[0]),
                    amount, isMonthly, month);
        } else {
            pdfMaker.createInvoice(tab,
                    (position * 36) + 24,             //starting point of current year +1
                    Main6Activity.getDefaults("organisation",
                            "Payment Checklist app",
                            this),
                    contact,
                    myDbPRO.getName(position),
                    myDbPRO.getContact(position),
                    myDbPRO.getAddress(position),
                    date,
                    String.valueOf(yearList[2]),
                    amount, isMonthly, month);
        }
    }

    //back press arrow
    public void onBackArrowPressed(View view) {
        // The on-screen back arrow goes through onBackPressed, so it also shows a loaded
        // interstitial.
        onBackPressed();
    }


    @Override
    public void OnSpeak(String text) {
        // QUEUE_FLUSH drops any speech still queued or playing, so only the latest text is read;
        // no utterance id is passed.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }


}
