/*
 * Robolectric tests for the start path and the PIN lock. HomeActivity shows a splash and then
 * opens MainActivity, or Main2Activity when isPinGenerated is "1"; Main2Activity unlocks to
 * MainActivity on the stored PIN. Keys are pressed by clicking views inside pin_lock_view whose
 * text is the key. The popup menu's item1 leads to PIN recovery by security answer, and item2
 * leads to feedback by mail. The PIN, question and answer must be stored before the lock screen is
 * built or recovery runs.
 */
package com.brivotec.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartAndLockTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keys are separated by spaces. findViewsWithText matches any text containing the key,
     * ignoring case, so only views whose text equals the key are clicked. Idling after each key
     * lets the lock view react.
     */
    private static void type(Activity a, String keys) {
        for (String key : keys.split(" ")) {
            ArrayList<View> found = new ArrayList<>();
            a.findViewById(R.id.pin_lock_view).findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) if (((TextView) v).getText().toString().equals(key)) v.performClick();
            idle();
        }
    }

    private Intent afterSplash() {
        // Taking the time before setup lets the wait end 1100 ms after the start, even though
        // setup has already moved the clock.
        long posted = SystemClock.uptimeMillis();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // setup() plays the splash animations, which moves the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(posted + 1100 - SystemClock.uptimeMillis()));
        // Nothing may start by 1100 ms, and 150 ms later the splash must have finished with its
        // intent, so the switch is expected between those two times.
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(home.isFinishing());
        return shadowOf(home).getNextStartedActivity();
    }

    private Main2Activity lockScreen(String pin) {
        Main6Activity.setDefaults("securityPin", pin, ctx);
        Main6Activity.setDefaults("isPinGenerated", "1", ctx);
        return Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    private AlertDialog recover(Main2Activity a, String answer) {
        PopupMenu popup = openMenu(a);
        // The listener is called directly with item1 instead of clicking the shown popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item1));
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question shown must be the stored securityQuestion.
        assertEquals("Your pet?", ((TextView) d.findViewById(R.id.tv_security_question)).getText().toString());
        ((EditText) d.findViewById(R.id.Input_security_answer)).setText(answer);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    private static PopupMenu openMenu(Main2Activity a) {
        a.findViewById(R.id.imageBtn_popup_menu).performClick();
        idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void startOpensMainScreenOrPinScreenAfterSplash() {
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
        Main6Activity.setDefaults("isPinGenerated", "1", ctx);
        Intent next = afterSplash();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        // Built from the splash's intent, the lock screen stays open.
        assertFalse(Robolectric.buildActivity(Main2Activity.class, next).setup().get().isFinishing());
    }

    @Test
    public void storedPinUnlocksToMainScreen() {
        Main2Activity a = lockScreen("2580");
        // DEL removes the 9, so the entered PIN is 2580 and matches.
        type(a, "2 5 9 DEL 8 0");
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void securityAnswerRecoversPinAndFeedbackOpensMailChooser() {
        Main2Activity a = lockScreen("4711");
        Main6Activity.setDefaults("securityQuestion", "Your pet?", ctx);
        Main6Activity.setDefaults("securityAnswer", "rex", ctx);
        // Spaces around the answer do not stop the match. The question dialog closes, and a new
        // one shows a message containing the stored PIN.
        AlertDialog asked = recover(a, " rex ");
        assertFalse(asked.isShowing());
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown != asked && shown.isShowing());
        assertTrue(((TextView) shown.findViewById(android.R.id.message)).getText().toString().contains("4711"));

        PopupMenu popup = openMenu(a);
        // item2 starts a chooser wrapping an ACTION_SENDTO mail intent with a bare "mailto:"
        // address.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item2));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void wrongPinOrAnswerIsRefusedWithToast() {
        Main2Activity a = lockScreen("2580");
        type(a, "1 2 3 4");
        assertEquals("Incorrect PIN ! Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        // The wrong entry does not carry over: the next four keys alone unlock.
        type(a, "2 5 8 0");
        assertTrue(a.isFinishing());

        a = lockScreen("4711");
        Main6Activity.setDefaults("securityQuestion", "Your pet?", ctx);
        Main6Activity.setDefaults("securityAnswer", "rex", ctx);
        AlertDialog asked = recover(a, "cat");
        assertEquals("Security answer could't match ! Try again.", ShadowToast.getTextOfLatestToast());
        // A wrong answer only produces a toast and closes the question dialog; no PIN dialog
        // follows.
        assertTrue(ShadowDialog.getLatestDialog() == asked && !asked.isShowing());
    }
}
