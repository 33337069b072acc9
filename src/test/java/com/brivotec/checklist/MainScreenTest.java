/*
 * Robolectric tests for MainActivity's tab lists. Data is seeded directly through People into the
 * per-tab person and calendar databases, and settings are written through Main6Activity's
 * preference helpers before the activity starts. Rows are read back from each tab's Fragment4 list
 * after forcing a layout. The tests drive search, row clicks, long-press deletion, the add flow
 * through Main4Activity, and the calendar conversion run at start. Tests that seed data in the
 * 36-rows-per-person layout set db_modified first; the conversion test leaves it unset and expects
 * the start to set it. Background work is awaited with settle, which idles the main looper until a
 * condition holds.
 */
package com.brivotec.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen, adding and deleting a person, and the calendar migration. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The application context; preferences and databases written through it are the ones the
     * activities under test open.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The current year, stored with each seeded person and expected back for a person added
     * through the form.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Polls up to 250 times, idling the main looper and then sleeping 20 ms, so work finishing on
     * other threads gets about five seconds to post its results. The final idle and assert make a
     * condition that never comes true fail the test instead of letting it carry on.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private ActivityController<MainActivity> start() {
        // The expected row texts such as "Paid $" contain this symbol, so it must be stored before
        // the activity reads it.
        Main6Activity.setDefaults("c_symbol", "$", ctx);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work the activity posted during setup, such as filling the lists, before the caller
        // inspects the views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Picks the Fragment4 whose "position" argument equals the tab and whose view exists. The
     * number matches the database suffix People uses, so list(main, 1) holds the people added with
     * tab 1.
     */
    private static ListView list(MainActivity main, int tab) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment4 && f.getView() != null && f.requireArguments().getInt("position") == tab) {
                return f.getView().findViewById(R.id.listView_frgOne);
            }
        }
        throw new AssertionError("no list for tab " + tab);
    }

    /**
     * A ListView has no child views until it is measured and laid out, so each call forces a 480
     * by 800 layout first. The index counts visible children, which equals the adapter position
     * only while the list is at the top.
     */
    private static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    private static TextView status(ListView list, int i) {
        return row(list, i).findViewById(R.id.chats3);
    }

    /**
     * The SearchView is the action view of the toolbar's search item, found under appcompat's
     * action_bar id.
     */
    private static SearchView search(MainActivity main) {
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        return (SearchView) bar.getMenu().findItem(R.id.search_button).getActionView();
    }

    private static void delete(ListView list, int i) throws InterruptedException {
        // Clearing recorded toasts keeps an earlier "data deleted !" toast from ending the wait
        // below before this deletion completes.
        ShadowToast.reset();
        assertTrue(row(list, i).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The first popup entry is expected to delete the pressed person; completion is signalled
        // by the toast the wait looks for.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        settle(() -> "data deleted !".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The shown rows as "serial name gender|status". */
    private static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        // Footer views are left out of the count so only person rows are read.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            View r = row(list, i);
            shown.add(((TextView) r.findViewById(R.id.chats)).getText() + " "
                    + ((TextView) r.findViewById(R.id.chats1)).getText() + "|" + status(list, i).getText());
        }
        return shown;
    }

    @Test
    public void tabsShowTheirPeopleAndSearchNarrowsTheList() throws Exception {
        // People.add gives each tab's people positions 0, 1 and so on; the list shows position
        // plus one as the serial number.
        People.add(ctx, 1, "Alice", "Due : 0", year);
        People.add(ctx, 1, "Bob", "Due : 3", year);
        People.add(ctx, 2, "Carol", "Paid ++", year);
        Main6Activity.setDefaults("batch1", "Morning", ctx);
        Main6Activity.setDefaultsBool("db_modified", true, ctx);
        MainActivity main = start().get();

        TabLayout tabs = main.findViewById(R.id.tabLayout_main);
        // Three tabs: the first takes its title from batch1, and the second, with no stored name,
        // falls back to "BATCH 2".
        assertEquals(3, tabs.getTabCount());
        assertEquals("Morning", tabs.getTabAt(0).getText().toString());
        assertEquals("BATCH 2", tabs.getTabAt(1).getText().toString());
        ListView one = list(main, 1);
        ListView two = list(main, 2);
        // Statuses are not always shown as stored. "Due : 0" appears as "Paid $" in green and "Due
        // : 3" appears unchanged in the sages colour. In tab 2, "Paid ++" appears as "Paid $+" in
        // the accent colour.
        assertEquals(Arrays.asList("1 Alice (F)|Paid $", "2 Bob (F)|Due : 3"), rows(one));
        assertEquals(ctx.getColor(R.color.colorGreen), status(one, 0).getCurrentTextColor());
        assertEquals(ctx.getColor(R.color.sages), status(one, 1).getCurrentTextColor());
        assertEquals(Arrays.asList("1 Carol (F)|Paid $+"), rows(two));
        assertEquals(ctx.getColor(R.color.colorAccent), status(two, 0).getCurrentTextColor());

        // With no accountType stored, the header reads "AGE". The row shows the roll "R0", the
        // address and the last-paid text that People.add wrote.
        assertEquals("AGE", ((TextView) main.findViewById(R.id.roll_or_age)).getText().toString());
        View first = row(one, 0);
        assertEquals("R0", ((TextView) first.findViewById(R.id.chats2)).getText().toString());
        assertEquals("Alice street", ((TextView) first.findViewById(R.id.tv_address)).getText().toString());
        assertEquals("Last paid: ....", ((TextView) first.findViewById(R.id.tv_lastPaid)).getText().toString());

        SearchView search = search(main);
        // The leading space and upper case still match Bob, so the filter is expected to trim and
        // ignore case.
        search.setQuery(" BO", false);
        settle(() -> rows(one).size() == 1);
        assertEquals("2 Bob (F)|Due : 3", rows(one).get(0));
        // the filtered row still opens the second person
        row(one, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Main5Activity.class.getName(), open.getComponent().getClassName());
        // The extras carry Bob's place in the full list (tab 1, position 1), not his index 0 in
        // the filtered list. The getIntExtra defaults of 0 make a missing extra fail.
        assertEquals(1, open.getIntExtra("tab", 0));
        assertEquals(1, open.getIntExtra("position", 0));
        search.setQuery("", false);
        settle(() -> rows(one).size() == 2);

        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        // Choosing settings opens Main6Activity and finishes the main screen.
        bar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(Main6Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void addButtonAddsAPersonDueFromTheJoiningMonth() throws Exception {
        // Set, as in the other tests that seed current-layout data, so the start is not expected
        // to convert anything.
        Main6Activity.setDefaultsBool("db_modified", true, ctx);
        ActivityController<MainActivity> main = start();
        main.get().findViewById(R.id.fab_addNew).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The fab passes the current tab index, 0 for the first tab; the default of -1 makes a
        // missing extra fail.
        assertEquals(0, intent.getIntExtra("tabPosition", -1));
        // Stopping the main screen lets the restart and resume at the end reload the list from the
        // database.
        main.pause().stop();

        // Tab index 0 from the intent maps to the databases with suffix 1 that are read below.
        Main4Activity add = Robolectric.buildActivity(Main4Activity.class, intent).setup().get();
        EditText name = add.findViewById(R.id.editTextName);
        EditText contact = add.findViewById(R.id.editTextContact);
        View button = add.findViewById(R.id.buttonAdd);
        // An empty name and then an empty contact are each refused with an error on that field,
        // and nothing is written to either database.
        button.performClick();
        assertEquals(add.getString(R.string.name_is_required), String.valueOf(name.getError()));
        name.setText("Dana");
        button.performClick();
        assertEquals(add.getString(R.string.please_enter_contact_number), String.valueOf(contact.getError()));
        DatabaseHelperPRO people = People.people(ctx, 1);
        DatabaseCalenderPRO calendar = People.calendar(ctx, 1);
        assertEquals(0, people.getProfilesCount());
        assertEquals(0, calendar.getProfilesCount());

        contact.setText("5551234");
        add.findViewById(R.id.radioButton_female).performClick();
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // The joining month is two months back, or the following month when now is January or
        // February (month 0 or 1). In May (month 4), joined is 2 (March) and the expected status
        // is "Due : 2". In January, joined is 1, a month not yet reached, and the status is "Paid
        // ++".
        int joined = month >= 2 ? month - 2 : month + 1;
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(joined, false);
        // Lets the spinner's selection reach the activity before the add button reads it.
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        // Saving completes asynchronously, and the form finishes once it is done.
        settle(add::isFinishing);

        assertEquals("Dana", people.getName(0));
        assertEquals("(F)", people.getGender(0));
        assertEquals(month >= 2 ? "Due : 2" : "Paid ++", people.getStatus(0));
        assertEquals(year, people.getYear(0));
        // The new person gets a full block of 36 calendar rows. Rows 12 up to 12 + joined − 1 are
        // marked paid, so joined = 2 marks rows 12 and 13.
        assertEquals(36, calendar.getProfilesCount());
        for (int i = 0; i < 36; i++) {
            assertEquals("row " + i, i >= 12 && i < 12 + joined ? 1 : 0, calendar.getBooleanPaid(i));
        }
        assertEquals(add.getString(R.string.contact_enrolled_toast), ShadowToast.getTextOfLatestToast());

        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Dana shows as serial 1, with "Paid ++" shown as "Paid $+", as in the first test.
        assertEquals(Arrays.asList("1 Dana (F)|" + (month >= 2 ? "Due : 2" : "Paid $+")), rows(list(main.get(), 1)));
    }

    @Test
    public void longPressDeletesAndLaterPeopleMoveDownWithTheirCalendars() throws Exception {
        DatabaseCalenderPRO calendar = People.calendar(ctx, 1);
        String[] names = {"Ann", "Ben", "Cid"};
        for (int p = 0; p < 3; p++) {
            People.add(ctx, 1, names[p], "Due : " + p, year);
            // Marks one calendar row inside each person's block, at p*36 + 3 + p: row 3 for Ann,
            // 40 for Ben and 77 for Cid. The dates and amounts tell the three apart.
            calendar.updateData(p * 36 + 3 + p, 1, "0" + p + "-Jan-25", "1" + p);
        }
        Main6Activity.setDefaultsBool("db_modified", true, ctx);
        MainActivity main = start().get();
        ListView one = list(main, 1);
        delete(one, 0);

        DatabaseHelperPRO people = People.people(ctx, 1);
        // Deleting position 0 moves Ben and Cid down one place. The contact "900001", written for
        // Ben at position 1, shows the row was moved and not rewritten.
        assertEquals(2, people.getProfilesCount());
        assertEquals("Ben", people.getName(0));
        assertEquals("900001", people.getContact(0));
        assertEquals("Cid", people.getName(1));
        // Ann's 36 calendar rows go and the later blocks move down 36. Ben's row 40 becomes 4 and
        // Cid's row 77 becomes 41, each carrying its date and amount.
        assertEquals(72, calendar.getProfilesCount());
        for (int i = 0; i < 72; i++) {
            assertEquals("row " + i, i == 4 || i == 41 ? 1 : 0, calendar.getBooleanPaid(i));
        }
        assertEquals("01-Jan-25", calendar.getPaidDate(4));
        assertEquals("12", calendar.getAmount(41));
        // Serial numbers are renumbered from 1 after the delete.
        assertEquals(Arrays.asList("1 Ben (F)|Due : 1", "2 Cid (F)|Due : 2"), rows(one));
    }

    @Test
    public void deletingTheShownRowOfASearchRemovesThatPerson() throws Exception {
        DatabaseCalenderPRO calendar = People.calendar(ctx, 1);
        for (String name : new String[]{"Ann", "Ben", "Cid"}) {
            People.add(ctx, 1, name, "Due : 1", year);
        }
        // Row 5 lies in Ann's block, so it shows whether the delete shifts her calendar.
        calendar.updateData(5, 1, "05-Jan-25", "5");
        Main6Activity.setDefaultsBool("db_modified", true, ctx);
        MainActivity main = start().get();
        ListView one = list(main, 1);
        // Lower-case "cid" narrows the list to Cid, so filtered row 0 is the person at position 2.
        search(main).setQuery("cid", false);
        settle(() -> rows(one).size() == 1);
        delete(one, 0);
        // the last person goes without shifting the others
        assertEquals(Arrays.asList("1 Ann (F)|Due : 1", "2 Ben (F)|Due : 1"), rows(one));
        // Only Cid's block, rows 72 to 107, is removed: 108 rows become 72 and Ann's row 5 stays
        // paid.
        assertEquals(72, calendar.getProfilesCount());
        assertEquals(1, calendar.getBooleanPaid(5));
    }

    @Test
    public void oldCalendarLayoutBecomes36RowsPerPersonOnce() throws Exception {
        // Writes 48 rows in the older layout of 24 per person, for two people. Old rows 3 and 30
        // are marked paid, and each row's date and amount are tagged with its old index.
        DatabaseCalenderPRO calendar = People.calendar(ctx, 1);
        for (int i = 0; i < 48; i++) {
            calendar.insertData(i, i == 3 || i == 30 ? 1 : 0, "d" + i, "a" + i);
        }
        start();
        // With db_modified unset, the start converts the calendar, then sets the flag and
        // dismisses the dialog it showed.
        settle(() -> Main6Activity.getDefaultsBool("db_modified", false, ctx));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(72, calendar.getProfilesCount());
        for (int i = 0; i < 72; i++) {
            // rows 0-11 and 36-47 are new, the rest hold the old rows in order
            int old = i % 36 < 12 ? -1 : i / 36 * 24 + i % 36 - 12;
            // Old row 3 lands at 12 + 3 = 15. Old row 30, the second person's seventh row, lands
            // at 36 + 12 + 6 = 54.
            assertEquals("row " + i, old == 3 || old == 30 ? 1 : 0, calendar.getBooleanPaid(i));
            assertEquals(old < 0 ? "......" : "d" + old, calendar.getPaidDate(i));
            assertEquals(old < 0 ? "...." : "a" + old, calendar.getAmount(i));
        }

        start();
        // The sleep and idle give any background conversion time to run before the count is
        // checked again.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(72, calendar.getProfilesCount());
        // Still one dialog in all, so the second start, with db_modified already set, shows none
        // and converts nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
