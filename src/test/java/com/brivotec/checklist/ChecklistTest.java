/*
 * Drives Main5Activity under Robolectric, opened with an Intent that carries a tab and a person
 * position, and checks what its dialogs write into the per-tab calendar store and the people
 * store. People seeds the people and hands back both stores. Each person owns 36 calendar rows
 * starting at position times 36: offsets 0 to 11 are the previous year, 12 to 23 the current year
 * and 24 to 35 the next year. Every click that posts work must be followed by idle(), so that the
 * main looper runs it before the assertions read state. Expected status strings come from
 * status(), based on the current month.
 */
package com.brivotec.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Main5Activity's payment checklist, opened as AdapterList_pro opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Zero-based month, with January as 0. It serves both as a grid cell index and as the base of
     * the expected status strings.
     */
    private final int month = Calendar.getInstance().get(Calendar.MONTH);

    @Test
    public void payMonthInEachYearGrid() {
        // Ann takes position 0, so Bob's rows sit at a nonzero offset and a mix-up between the two
        // people would show.
        People.add(c, 1, "Ann", "Due : 0", year);
        int p = People.add(c, 1, "Bob", "Due : 0", year);
        Main6Activity.setDefaults("sms", "1", c);
        Main5Activity a = open(1, p);
        pay(a, 2, "250");
        // After the payment, a second alert offers the receipt; confirming it launches the SENDTO
        // intent checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DatabaseCalenderPRO cal = People.calendar(c, 1);
        // Bob owns rows s to s+35. Cell 2 (March) of the current year is row s + 12 + 2 = s+14.
        int s = p * 36;
        assertRow(cal, s + 14, date(year), "250");
        // Row 14 is Ann's March of the current year (0*36 + 14), which must stay unpaid.
        assertEquals(0, cal.getBooleanPaid(14));
        assertTrue(cell(a, 2).isChecked());
        // One paid month: in May (month 4), status(1) gives "Due : 3".
        assertEquals(status(1), People.people(c, 1).getStatus(p));
        assertEquals("Due : 0", People.people(c, 1).getStatus(0));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:900001", sms.getDataString());
        assertEquals("Dear Bob, your payment for March-" + year + " of 250 has been received. Thank you.\nRegards - Payment Checklist app",
                sms.getStringExtra("sms_body"));

        // One year back, cell 0 maps to row s+0. Two steps forward reach year+1, where cell 11
        // maps to s + 24 + 11 = s+35.
        a.findViewById(R.id.imgBtn_yearBack).performClick();
        assertEquals(String.valueOf(year - 1), ((TextView) a.findViewById(R.id.textView_year_main5)).getText().toString());
        pay(a, 0, "100");
        a.findViewById(R.id.imgBtn_yearNext).performClick();
        a.findViewById(R.id.imgBtn_yearNext).performClick();
        pay(a, 11, "300");
        assertRow(cal, s, date(year - 1), "100");
        assertRow(cal, s + 35, date(year + 1), "300");
        // Payments outside the current year leave Bob's status unchanged.
        assertEquals(status(1), People.people(c, 1).getStatus(p));
    }

    @Test
    public void dayPastMonthEndStaysInTheMonth() {
        int p = People.add(c, 1, "Ann", "Due : 0", year);
        DatabaseCalenderPRO cal = People.calendar(c, 1);
        Main5Activity a = open(1, p);
        a.findViewById(R.id.imgBtn_yearBack).performClick();
        // The first pass covers the previous year and the second the current year. Each pass picks
        // February in the month spinner and the spinner's 31st day entry, which February never
        // reaches.
        for (int y = year - 1; y <= year; y++) {
            android.app.AlertDialog d = tap(a, 0);
            ((Spinner) d.findViewById(R.id.spinner_grid_month)).setSelection(1);
            idle();
            ((Spinner) d.findViewById(R.id.spinner_grid_day)).setSelection(30);
            idle();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Calendar february = Calendar.getInstance();
            february.set(y, Calendar.FEBRUARY, 1);
            february.set(Calendar.DAY_OF_MONTH, february.getActualMaximum(Calendar.DAY_OF_MONTH));
            // The row is cell 0's slot of the shown year (offset 0 for year-1, 12 for year), while
            // the stored date follows the spinners, clamped to February's last day, 28 or 29.
            assertEquals(new SimpleDateFormat("dd-MMM-yy", Locale.getDefault()).format(february.getTime()),
                    cal.getPaidDate(p * 36 + (y - year + 1) * 12));
            a.findViewById(R.id.imgBtn_yearNext).performClick();
        }
        // a month that has no row reads as unpaid
        assertEquals(0, cal.getBooleanPaid(99));
        // A missing row reads as null here, unlike a reset row, which reads "......".
        assertNull(cal.getPaidDate(99));
        assertNull(cal.getAmount(99));
    }

    @Test
    public void paidCellKeepsItsAmountCancelWritesNothing() {
        People.add(c, 2, "Ann", "x", year);
        int p = People.add(c, 2, "Bob", "x", year);
        DatabaseCalenderPRO cal = People.calendar(c, 2);
        // Marks Bob paid at 80 for every current-year month from January through the current one,
        // rows s+12 to s+12+month.
        for (int i = 0; i <= month; i++) {
            cal.updateData(p * 36 + 12 + i, 1, "01-Jan-00", "80");
        }
        // A fees_2 default of 999 shows that a paid cell pre-fills its stored 80 and not this
        // default.
        Main6Activity.setDefaults("fees_2", "999", c);
        // Turns on the spoken confirmation, which is read back through ShadowTextToSpeech.
        Main6Activity.setDefaults("sound", "1", c);
        Main5Activity a = open(2, p);
        android.app.AlertDialog d = tap(a, month);
        assertEquals("80", ((TextView) d.findViewById(R.id.editText_paid_amount)).getText().toString());
        ((TextView) d.findViewById(R.id.editText_paid_amount)).setText("90");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("90", cal.getAmount(p * 36 + 12 + month));
        // With month+1 months paid, month - (month+1) is below 0, so the status reads "Paid ++".
        assertEquals("Paid ++", People.people(c, 2).getStatus(p));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("payment data of Bob has been updated. paid amount 90", shadowOf(tts).getLastSpokenText());

        Main5Activity b = open(2, 0);
        d = tap(b, 0);
        // Ann's January is unpaid, yet the field shows 90, the amount last saved, rather than the
        // 999 default.
        assertEquals("90", ((TextView) d.findViewById(R.id.editText_paid_amount)).getText().toString());
        // The neutral button closes without writing: the cell stays unchecked, row 12 stays unpaid
        // and Ann keeps her seeded status "x".
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(cell(b, 0).isChecked());
        assertEquals(0, cal.getBooleanPaid(12));
        assertEquals("x", People.people(c, 2).getStatus(0));
    }

    @Test
    public void editSavesNameAndContact() {
        People.add(c, 1, "Ann", "Due : 0", year);
        int p = People.add(c, 1, "Bob", "Due : 0", year);
        Main5Activity a = open(1, p);
        a.findViewById(R.id.editButton_main5).performClick();
        // The edit dialog is an AppCompat AlertDialog, which is not a subclass of the framework
        // class that ShadowAlertDialog tracks, hence latest().
        AlertDialog d = latest();
        ((TextView) d.findViewById(R.id.textInput_person_name)).setText("Robert");
        ((TextView) d.findViewById(R.id.textInput_contact_number)).setText("555123");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DatabaseHelperPRO db = People.people(c, 1);
        assertEquals("Robert", db.getName(p));
        assertEquals("555123", db.getContact(p));
        // Only Bob's record changes, and the header views refresh without reopening the activity.
        assertEquals("Ann", db.getName(0));
        assertEquals("Robert", ((TextView) a.findViewById(R.id.name_main5)).getText().toString());
        assertEquals("555123", ((TextView) a.findViewById(R.id.contact_main5)).getText().toString());
    }

    @Test
    public void resetClearsOnlyTheShownYear() {
        People.add(c, 1, "Ann", "x", year);
        int p = People.add(c, 1, "Bob", "x", year);
        DatabaseCalenderPRO cal = People.calendar(c, 1);
        int s = p * 36;
        // Seeds Ann's current January (row 12), plus Bob's previous January (s), his current
        // January to March (s+12 to s+14) and his next-year July (s+30).
        for (int r : new int[]{12, s, s + 12, s + 13, s + 14, s + 30}) {
            cal.updateData(r, 1, "01-Jan-00", "50");
        }
        Main5Activity a = open(1, p);
        // With the next year shown, the reset clears only s+24 to s+35, so s+30 drops while s+12
        // stays.
        a.findViewById(R.id.imgBtn_yearNext).performClick();
        reset(a);
        assertEquals(0, cal.getBooleanPaid(s + 30));
        assertEquals(1, cal.getBooleanPaid(s + 12));
        // Bob still has three current-year months paid, so the expected status is status(3).
        assertEquals(status(3), People.people(c, 1).getStatus(p));

        // Back to the current year. Its twelve rows clear to the "......" date, while Bob's
        // previous-year row s and Ann's row 12 survive.
        a.findViewById(R.id.imgBtn_yearBack).performClick();
        reset(a);
        for (int r = s + 12; r < s + 24; r++) {
            assertEquals(0, cal.getBooleanPaid(r));
            assertEquals("......", cal.getPaidDate(r));
        }
        assertFalse(cell(a, 0).isChecked());
        assertEquals(1, cal.getBooleanPaid(s));
        assertEquals(1, cal.getBooleanPaid(12));
        assertEquals(status(0), People.people(c, 1).getStatus(p));
        assertEquals("x", People.people(c, 1).getStatus(0));
    }

    @Test
    public void yearEndShiftsRowsAndYear() {
        People.add(c, 1, "Ann", "x", year);
        // Bob is saved with last year, which makes his new-year button show.
        int p = People.add(c, 1, "Bob", "x", year - 1);
        DatabaseCalenderPRO cal = People.calendar(c, 1);
        int s = p * 36;
        cal.updateData(12, 1, "a", "10");
        cal.updateData(s, 1, "b", "20");
        cal.updateData(s + 15, 1, "c", "40");
        cal.updateData(s + 29, 1, "d", "50");
        // Ann's saved year is the current one, so her button stays hidden.
        assertEquals(View.INVISIBLE, open(1, 0).findViewById(R.id.imageButton_newYear).getVisibility());
        Main5Activity a = open(1, p);
        View button = a.findViewById(R.id.imageButton_newYear);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Confirming moves Bob's rows back by 12. Row s+15 (current March) moves to s+3 and s+29
        // (next May) to s+17. Row s takes the unpaid old s+12, and the next-year rows come back
        // empty.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, cal.getBooleanPaid(s));
        assertRow(cal, s + 3, "c", "40");
        assertRow(cal, s + 17, "d", "50");
        for (int r = s + 24; r < s + 36; r++) {
            assertEquals(0, cal.getBooleanPaid(r));
        }
        assertEquals(year, People.people(c, 1).getYear(p));
        // Ann keeps her year and her row 12, because only the opened person shifts.
        assertEquals(year, People.people(c, 1).getYear(0));
        assertRow(cal, 12, "a", "10");
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(String.valueOf(year), ((TextView) a.findViewById(R.id.textView_year_main5)).getText().toString());
        // After the shift, only s+17 (May) is a paid current-year row, hence status(1).
        assertEquals(status(1), People.people(c, 1).getStatus(p));
    }

    @Test
    public void backPressLeavesWithoutAd() {
        People.add(c, 1, "Ann", "x", year);
        Main5Activity a = open(1, 0);
        // Back press must finish the activity at once.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Main5Activity opened as AdapterList_pro opens it; InvoiceTest uses it too. */
    static Main5Activity open(int tab, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main5Activity.class).putExtra("tab", tab).putExtra("position", position);
        // setup() runs create, start, resume and visible; idle() then drains the work those steps
        // posted.
        Main5Activity a = Robolectric.buildActivity(Main5Activity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Builds a fresh row view from the grid's adapter. The checked state therefore reflects the
     * current data, and clicks reach the listeners the adapter attaches.
     */
    private static CheckedTextView cell(Main5Activity a, int i) {
        GridView grid = a.findViewById(R.id.gridView);
        return grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkbox_month);
    }

    /**
     * Returns the framework AlertDialog that a cell click opens; AppCompat dialogs are read
     * through latest() instead.
     */
    private static android.app.AlertDialog tap(Main5Activity a, int i) {
        cell(a, i).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pay(Main5Activity a, int i, String amount) {
        android.app.AlertDialog d = tap(a, i);
        ((TextView) d.findViewById(R.id.editText_paid_amount)).setText(amount);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void reset(Main5Activity a) {
        a.findViewById(R.id.button_restore_all).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Idles first, so that a dialog shown by posted work exists. The cast fails if the newest
     * dialog is a framework AlertDialog.
     */
    static AlertDialog latest() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertRow(DatabaseCalenderPRO cal, int row, String date, String amount) {
        assertEquals(1, cal.getBooleanPaid(row));
        assertEquals(date, cal.getPaidDate(row));
        assertEquals(amount, cal.getAmount(row));
    }

    /** Today's day and month in the given year, as the payment dialog's spinners show it. */
    private static String date(int y) {
        Calendar day = Calendar.getInstance();
        // Only the year changes, so a lenient Calendar set to 29 February rolls to 1 March in a
        // non-leap year.
        day.set(Calendar.YEAR, y);
        return new SimpleDateFormat("dd-MMM-yy", Locale.getDefault()).format(day.getTime());
    }

    private String status(int paid) {
        // Subtracts the paid months from the month index. In May (month 4) with one month paid, 4
        // - 1 gives "Due : 3"; a negative result gives "Paid ++".
        return month - paid < 0 ? "Paid ++" : "Due : " + (month - paid);
    }

    static void idle() {
        // Runs everything queued on the main looper, which Robolectric holds until told to run it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
