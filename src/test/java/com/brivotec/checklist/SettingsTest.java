/*
 * Robolectric tests for Main6Activity, the settings screen. Rows are found by their visible text
 * and clicked, dialogs are filled through the latest dialog Robolectric recorded, and stored
 * values are read back with Main6Activity.getDefaults. Because dialog(), type and press all act on
 * the newest dialog, each step must run after the click that opens its dialog. The second test
 * seeds one person in each of the three tabs and checks that the PIN guards the reset, which must
 * then empty every tab's person and calendar databases.
 */
package com.brivotec.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main6Activity's switches and dialogs store their settings; reset empties the databases. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The newest dialog shown; the cast expects an appcompat AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes a DialogInterface.BUTTON_* constant. The idle runs the click handler, and any dialog
     * it opens, before the next step.
     */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * A null default makes an unset key read as null, which the asserts on untouched settings rely
     * on.
     */
    private String pref(String key) {
        return Main6Activity.getDefaults(key, null, ctx);
    }

    /** Clicks the settings row with this text, whose android:onClick names the handler. */
    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            idle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    @Test
    public void switchesAndDialogsStoreTheirSettings() {
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        SwitchCompat sms = screen.findViewById(R.id.smsSwitch);
        // Each toggle stores the new state as the string "1" or "0".
        sms.performClick();
        assertEquals("1", pref("sms"));
        sms.performClick();
        assertEquals("0", pref("sms"));
        ((SwitchCompat) screen.findViewById(R.id.soundSwitch)).performClick();
        assertEquals("1", pref("sound"));

        assertTrue(click(root, "Organisation name and contact"));
        type(R.id.editText_organisation_name, "Star Tuition");
        type(R.id.editText_contact_details, "98765");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Star Tuition", pref("organisation"));
        assertEquals("98765", pref("org_contact"));

        // applying with no choice keeps the dialog up and stores nothing
        assertTrue(click(root, "App used for (tuition or business)"));
        AlertDialog first = dialog();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(pref("accountType"));
        // The press closes the first dialog, a new one is expected to be showing, and no
        // accountType is stored.
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.radioButton_business).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("business", pref("accountType"));
        assertTrue(click(root, "App used for (tuition or business)"));
        dialog().findViewById(R.id.radioButton_tuition_fees).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tuition", pref("accountType"));

        assertTrue(click(root, "Default SMS message"));
        type(R.id.editText_default_sms, "Paid [AMOUNT_PAID], thanks");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Paid [AMOUNT_PAID], thanks", pref("default_sms_msg"));

        assertTrue(click(root, screen.getString(R.string.change_tab_names)));
        ViewGroup fields = dialog().findViewById(R.id.linearLayout_dialog_editTitle);
        // One EditText per tab, three in all. Applying stores them as batch1 to batch3 and
        // restarts MainActivity while the settings screen finishes.
        assertEquals(3, fields.getChildCount());
        for (int i = 0; i < 3; i++) ((EditText) fields.getChildAt(i)).setText("Group " + (i + 1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Group 1", pref("batch1"));
        assertEquals("Group 3", pref("batch3"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void securityPinThenResetAllData() {
        // One person per tab, each with 36 calendar rows, so the test can later see whether the
        // reset empties every tab.
        for (int tab = 1; tab <= 3; tab++) People.add(ctx, tab, "P" + tab, "Due : 1", 2024);
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        SwitchCompat security = screen.findViewById(R.id.switch_securityPIN);
        // cancelling the new PIN turns the switch off without asking to disable a PIN
        security.performClick();
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(security.isChecked());
        assertFalse(dialog().isShowing());
        security.performClick();
        idle();
        ((Spinner) dialog().findViewById(R.id.spinner_security_pin)).setSelection(1);
        idle();
        type(R.id.textInput_PIN, "123");
        type(R.id.textInput_confirm_PIN, "123");
        type(R.id.textInput_security_answer, "Gita");
        // A three-digit PIN is refused with the pin_length_4 error; the dialog stays up and
        // nothing is stored.
        press(DialogInterface.BUTTON_POSITIVE);
        EditText pin = dialog().findViewById(R.id.textInput_PIN);
        assertEquals(screen.getString(R.string.pin_length_4), String.valueOf(pin.getError()));
        assertNull(pref("securityPin"));
        assertNull(pref("isPinGenerated"));

        pin.setText("4321");
        type(R.id.textInput_confirm_PIN, "4321");
        // Both fields now match at four digits, so the PIN, the answer, the question and
        // isPinGenerated "1" are stored.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("4321", pref("securityPin"));
        assertEquals("Gita", pref("securityAnswer"));
        assertEquals(screen.getString(R.string.name_favourite_book), pref("securityQuestion"));
        assertEquals("1", pref("isPinGenerated"));

        // with a PIN set, a wrong PIN refuses the reset
        assertTrue(click(root, "Reset all data"));
        type(R.id.editPassword11, "1111");
        press(DialogInterface.BUTTON_POSITIVE);
        // The wrong PIN only produces a toast; tab 2's person and calendar rows are still there.
        assertEquals(screen.getString(R.string.incorrect_pin_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(1, People.people(ctx, 2).getProfilesCount());
        assertEquals(36, People.calendar(ctx, 2).getProfilesCount());

        // Tapping the switch while a PIN is set asks to disable it; confirming sets isPinGenerated
        // to "0" and unchecks the switch.
        security.performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", pref("isPinGenerated"));
        assertFalse(security.isChecked());

        assertTrue(click(root, "Reset all data"));
        // With no PIN, the reset is confirmed without a PIN field, and all six databases end up
        // empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.reset_successful), ShadowToast.getTextOfLatestToast());
        for (int tab = 1; tab <= 3; tab++) {
            assertEquals(0, People.people(ctx, tab).getProfilesCount());
            assertEquals(0, People.calendar(ctx, tab).getProfilesCount());
        }
    }
}
