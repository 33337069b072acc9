/*
 * PIN lock screen in which PinLockView reports each completed entry to mPinLockListener. The
 * listener compares the entry with the stored securityPin and moves on to MainActivity only on a
 * match. A popup menu offers a feedback email or recovery, which shows the stored security
 * question, checks the typed answer and then displays the stored PIN. The recovery view is
 * inflated once in onCreate and reused by every recovery attempt, so it is detached from any
 * previous parent before each dialog takes it.
 */
package com.brivotec.checklist;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.android.material.textfield.TextInputEditText;

public class Main2Activity extends AppCompatActivity {

    PinLockView pinLockView;
    IndicatorDots indicatorDots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main2);

        pinLockView = findViewById(R.id.pin_lock_view);
        indicatorDots = findViewById(R.id.indicator_dots);

        // The dots fill in as digits are typed, and the listener receives the finished PIN.
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(mPinLockListener);

        // Inflated once with no parent and shared by all recovery dialogs, so the question text
        // and typed answer persist between attempts.
        final View view = getLayoutInflater().inflate(R.layout.dialog_reset, null);
        final TextView tv_question = view.findViewById(R.id.tv_security_question);
        final TextInputEditText editText_answer = view.findViewById(R.id.Input_security_answer);

        final ImageButton btn_popup_menu = findViewById(R.id.imageBtn_popup_menu);

        btn_popup_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), btn_popup_menu);
                popupMenu.inflate(R.menu.popup_forgotpw_menu);

                popupMenu.show();

                // The listener is attached after show(), which still works because menu clicks
                // arrive later.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.item1:
                                // Refreshes the question on each attempt, with a fallback message
                                // when none is stored.
                                tv_question.setText(Main6Activity.getDefaults("securityQuestion", "couldn't get a question !", Main2Activity.this));

                                final AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);

                                // A view may have only one parent, so it is removed from the last
                                // dialog before setView; adding it again while attached would
                                // throw.
                                if (view.getParent() != null) {
                                    ((ViewGroup) view.getParent()).removeView(view);
                                }
                                builder.setCancelable(true)
                                        .setView(view)
                                        .setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The answer is trimmed, so surrounding spaces do
                                                // not cause a mismatch, and the comparison with the
                                                // stored answer is case-sensitive.
                                                String sec_answer = editText_answer.getText().toString().trim();

                                                dialog.dismiss();
                                                if (sec_answer.equals(Main6Activity.getDefaults("securityAnswer", "null", Main2Activity.this))) {
                                                    if (view.getParent() != null) {
                                                        ((ViewGroup) view.getParent()).removeView(view);
                                                    }
                                                    String pin = Main6Activity.getDefaults("securityPin", "????", Main2Activity.this);
                                                    // Reuses the same builder: setView(null) drops the
                                                    // form and the positive button is replaced, so the
                                                    // new dialog shows only the recovered PIN.
                                                    builder.setView(null).setTitle("PIN Recovered").setMessage("Your 4 digit PIN is :\n" + pin + "\n\n" + "Kindly note your PIN for further use.").setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    builder.create().show();
                                                } else
                                                    Toast.makeText(Main2Activity.this, "Security answer could't match ! Try again.", Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .create().show();

                                return true;
                            case R.id.item2:
                                // Opens a chooser for mail apps with the address and subject
                                // filled in; an ActivityNotFoundException is shown as a toast.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:"));
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " feedback");
                                    startActivity(Intent.createChooser(intent, "Send feedback"));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(Main2Activity.this, e.toString(), Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            // Returning false leaves any other menu item unhandled.
                            default:
                                return false;
                        }
                    }
                });
            }
        });

    }

    /**
     * Initialized as a field, so it exists before onCreate attaches it to the PIN view.
     */
    private final PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            // Requires an exact string match with the stored PIN. On a match the lock screen
            // finishes so Back does not return to it; otherwise a toast appears and the user can
            // try again.
            if (pin.equals(Main6Activity.getDefaults("securityPin", "null", Main2Activity.this))) {

                Intent intent = new Intent(Main2Activity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                Toast.makeText(Main2Activity.this, "Incorrect PIN ! Please try again", Toast.LENGTH_LONG).show();
            }
        }

        // Takes no action when entries are cleared or digits change, because only complete PINs
        // are checked.
        @Override
        public void onEmpty() {
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
        }

    };
}
