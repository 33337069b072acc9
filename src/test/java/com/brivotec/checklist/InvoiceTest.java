/*
 * Covers two outputs of Main5Activity: a reminder image shared with ACTION_SEND, and an invoice
 * PDF written to the external "invoices" folder and opened with ACTION_VIEW. It reuses
 * ChecklistTest's open, latest and idle, and seeds calendar rows using the same 36-rows-per-person
 * layout. The invoice path runs first through a trial dialog gated by the TRIAL_COUNT preference
 * and then through a settings dialog. The PDF is read back with PdfBox to check which rows it
 * lists. Native graphics mode lets bitmap drawing produce real image bytes.
 */
package com.brivotec.checklist;

import static com.brivotec.checklist.ChecklistTest.idle;
import static com.brivotec.checklist.ChecklistTest.latest;
import static com.brivotec.checklist.ChecklistTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/** The reminder image and the invoice PDF from Main5Activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceTest {

    /**
     * Month names indexed like Calendar.MONTH, matched against the invoice text.
     */
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private final Context c = RuntimeEnvironment.getApplication();
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private final int month = Calendar.getInstance().get(Calendar.MONTH);

    /** FileProvider caches its roots statically; each Robolectric test has new temp folders. */
    @Before
    public void clearFileProviderCache() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void reminderSharesImageFromExternalCache() {
        People.add(c, 1, "Ann", "x", year);
        int p = People.add(c, 1, "Bob", "x", year);
        Main5Activity a = open(1, p);
        // The reminder opens from a layout row. Its dialog takes the due amount that the share
        // text quotes.
        a.findViewById(R.id.linearLayout_whatsapp_reminder).performClick();
        AlertDialog d = latest();
        ((TextView) d.findViewById(R.id.editText_due_amount)).setText("500");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's last segment names a file in the external cache, which must be non-empty for
        // the image to count as written.
        assertTrue(new File(a.getExternalCacheDir(), uri.getLastPathSegment()).length() > 0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dear Bob, this is to notify you that your payment of 500 is pending"));
    }

    @Test
    public void invoiceListsPaidMonthsOfSavedYear() throws Exception {
        People.add(c, 2, "Ann", "x", year);
        int p = People.add(c, 2, "Bob", "x", year);
        DatabaseCalenderPRO cal = People.calendar(c, 2);
        // Ann's current February (row 13) and Bob's previous February (s+1) hold 777 and 111,
        // which must stay out of Bob's invoice. Rows s+13 and s+16 are Bob's current February and
        // May.
        cal.updateData(13, 1, "01-Feb-00", "777");
        cal.updateData(p * 36 + 13, 1, "05-Feb-00", "300");
        cal.updateData(p * 36 + 16, 1, "07-May-00", "450");
        cal.updateData(p * 36 + 1, 1, "09-Feb-99", "111");
        Main5Activity a = open(2, p);
        invoiceButton(a.getWindow().getDecorView()).performClick();
        // On first use the button reads "START TRIAL". Confirming raises TRIAL_COUNT from 0 to 1
        // and opens the settings dialog.
        AlertDialog trial = latest();
        assertEquals("START TRIAL", trial.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Main6Activity.getDefaultsInt("TRIAL_COUNT", 0, c));
        AlertDialog set = latest();
        ((TextView) set.findViewById(R.id.editText_invoice_amount)).setText("300");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String text = pdfText(a);
        // December must appear even though it is unpaid, unlike the monthly invoice below.
        for (String s : new String[]{"Bob", "Year: " + year, "05-Feb-00", "300", "07-May-00", "450", "December"}) {
            assertTrue(s, text.contains(s));
        }
        assertFalse(text.contains("777"));
        assertFalse(text.contains("111"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void monthlyInvoiceOfPrevYearDuringTrial() throws Exception {
        People.add(c, 1, "Ann", "x", year);
        int p = People.add(c, 1, "Bob", "x", year);
        // Row s+month is the current month's slot of the previous year, the year shown after one
        // step back.
        People.calendar(c, 1).updateData(p * 36 + month, 1, "03-03-99", "65");
        // With five trials used, the button is expected to read "TRIAL 6".
        Main6Activity.setDefaultsInt("TRIAL_COUNT", 5, c);
        Main5Activity a = open(1, p);
        a.findViewById(R.id.imgBtn_yearBack).performClick();
        invoiceButton(a.getWindow().getDecorView()).performClick();
        AlertDialog trial = latest();
        assertEquals("TRIAL 6", trial.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog set = latest();
        ((Spinner) set.findViewById(R.id.spinner_invoice_gen)).setSelection(1);
        idle();
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String text = pdfText(a);
        assertTrue(text.contains("Year: " + (year - 1)));
        assertTrue(text.contains(MONTHS[month] + " Paid 03-03-99 65"));
        // The next month's name must be absent, so only one month is listed.
        assertFalse(text.contains(MONTHS[(month + 1) % 12]));
    }

    @Test
    public void expiredTrialMakesNoPdf() {
        People.add(c, 1, "Ann", "x", year);
        // At thirty used trials the dialog offers only "GOT IT". Confirming leaves the count at
        // 30, writes no PDF and starts no activity.
        Main6Activity.setDefaultsInt("TRIAL_COUNT", 30, c);
        Main5Activity a = open(1, 0);
        invoiceButton(a.getWindow().getDecorView()).performClick();
        AlertDialog d = latest();
        assertEquals("GOT IT", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(30, Main6Activity.getDefaultsInt("TRIAL_COUNT", 0, c));
        File dir = a.getExternalFilesDir("invoices");
        // list() returns null when the folder has not been created.
        assertTrue(dir.list() == null || dir.list().length == 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The layout's invoice button has no id, only android:onClick="createInvoicePdf". */
    private static Button invoiceButton(View v) {
        // Depth-first search over the view tree. The first Button whose text is exactly "Invoice"
        // is returned, or null if none matches.
        if (v instanceof Button && "Invoice".contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = invoiceButton(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static String pdfText(Main5Activity a) throws Exception {
        // Exactly one PDF is expected, so each test must start with an empty folder.
        File[] pdfs = a.getExternalFilesDir("invoices").listFiles();
        assertEquals(1, pdfs.length);
        // PdfBox-Android loads its resources from a Context before it parses a document.
        PDFBoxResourceLoader.init(a);
        try (PDDocument doc = PDDocument.load(pdfs[0])) {
            return new PDFTextStripper().getText(doc);
        }
    }
}
