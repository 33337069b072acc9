/*
 * Builds a one-page A4 invoice with PDFBox. Its header comes from the caller's values, and each
 * listed month adds the paid flag, paid date and amount read from the tab's calendar database. The
 * PDF is saved under the app's external "invoices" folder and opened through an ACTION_VIEW intent
 * that carries a FileProvider URI. The constructor must run first because it initialises PDFBox's
 * resource loader. All text sits at fixed coordinates working down from the top, and nothing wraps
 * or moves to a new page. A failure while building or saving is shown in a Toast instead of being
 * thrown.
 */
package com.brivotec.checklist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;

/**
 * Writes one person's invoice for one year (or one month of it) as a PDF and opens it in a viewer.
 */
public class PdfMaker {

    /**
     * Used for resources, the external files directory, the FileProvider and starting the viewer.
     */
    private final Context context;

    PdfMaker(Context context) {
        this.context = context;
        // PDFBox reads its font metrics from the app's assets.
        PDFBoxResourceLoader.init(context.getApplicationContext());
    }

    /**
     * startRow is the first of the year's 12 calendar rows. A monthly invoice lists only the row of
     * the given month (0 = January), otherwise all 12 months are listed.
     */
    public void createInvoice(int tab, int startRow, String organisation, String orgContact, String name, String contact,
                              String address, String date, String year, String amount, boolean isMonthly, int month) {
        // Both names are resource strings with the tab number appended, so tab 3 opens the third
        // batch's calendar database and table.
        DatabaseCalenderPRO databaseCalenderPRO = new DatabaseCalenderPRO(context, context.getResources().getString(R.string.dbCalender_pro) + tab, context.getResources().getString(R.string.dbCalender_table_pro) + tab);

        // The same month names Main4Activity's spinner shows, January first.
        String[] monthNames = context.getResources().getStringArray(R.array.month_list);
        // first and last bound a half-open range of month indexes. The full year runs from 0 to
        // 12, while a monthly invoice for month 4 runs from 4 to 5, which is one row.
        int first = 0;
        int last = 12;
        if (isMonthly) {
            first = month;
            last = month + 1;
        }

        // The file name keeps only letters, digits and '_' of the name, so it is a valid path.
        File file = new File(context.getExternalFilesDir("invoices"),
                "Invoice_" + name.replaceAll("\\W", "_") + "_" + year + "_" + System.currentTimeMillis() + ".pdf");
        // Set in the catch below, so null afterwards means the PDF was saved.
        String errMsg = null;
        // Closed in the finally block whether or not saving succeeded, which releases PDFBox's
        // buffers.
        PDDocument document = new PDDocument();
        try {
            // In PDF points A4 is about 595 by 842, with the origin at the bottom-left, so larger
            // y is higher on the page.
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            // The content stream must be closed before save, or the page's drawing is not
            // finalised.
            PDPageContentStream stream = new PDPageContentStream(document, page);

            // y is the baseline of the current line, and each y -= step moves down before drawing.
            // For example, the organisation sits at 790, its contact line at 772 and the INVOICE
            // heading at 732.
            float y = 790;
            writeText(stream, PDType1Font.HELVETICA_BOLD, 18, 50, y, organisation);
            writeText(stream, PDType1Font.HELVETICA, 11, 50, y -= 18, orgContact);
            // The date shares the contact line's baseline and is placed to the right at x = 400.
            writeText(stream, PDType1Font.HELVETICA, 11, 400, y, "Date: " + date);
            writeText(stream, PDType1Font.HELVETICA_BOLD, 14, 50, y -= 40, "INVOICE");
            writeText(stream, PDType1Font.HELVETICA, 12, 50, y -= 25, "Name: " + name);
            writeText(stream, PDType1Font.HELVETICA, 12, 50, y -= 18, "Contact: " + contact);
            writeText(stream, PDType1Font.HELVETICA, 12, 50, y -= 18, "Address: " + address);
            writeText(stream, PDType1Font.HELVETICA, 12, 50, y -= 18, "Year: " + year);
            // A null amount prints as a dash.
            writeText(stream, PDType1Font.HELVETICA, 12, 50, y -= 18, "Fee: " + (amount == null ? "-" : amount));

            // The table header sits 35 points below the Fee line at 635, so it lands at 600. The
            // columns start at x = 50, 180, 280 and 420.
            y -= 35;
            writeText(stream, PDType1Font.HELVETICA_BOLD, 12, 50, y, "Month");
            writeText(stream, PDType1Font.HELVETICA_BOLD, 12, 180, y, "Status");
            writeText(stream, PDType1Font.HELVETICA_BOLD, 12, 280, y, "Paid on");
            writeText(stream, PDType1Font.HELVETICA_BOLD, 12, 420, y, "Amount");
            // Each month's calendar row is startRow plus the month index, so with startRow 24,
            // March (i = 2) reads row 26. Rows are 20 points apart, so twelve months end at y =
            // 360, well above the page bottom.
            for (int i = first; i < last; i++) {
                int row = startRow + i;
                y -= 20;
                writeText(stream, PDType1Font.HELVETICA, 12, 50, y, monthNames[i]);
                // A paid flag of 1 prints Paid, and any other value prints Due.
                writeText(stream, PDType1Font.HELVETICA, 12, 180, y, databaseCalenderPRO.getBooleanPaid(row) == 1 ? "Paid" : "Due");
                writeText(stream, PDType1Font.HELVETICA, 12, 280, y, databaseCalenderPRO.getPaidDate(row));
                writeText(stream, PDType1Font.HELVETICA, 12, 420, y, databaseCalenderPRO.getAmount(row));
            }
            stream.close();
            // The file name includes the current time in milliseconds, so repeated invoices for
            // the same person and year do not overwrite each other.
            document.save(file);
        } catch (Exception e) {
            // Also catches text that the standard fonts cannot encode.
            errMsg = String.valueOf(e);
        } finally {
            // A close failure is only logged; if the save worked, the invoice is still opened.
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (errMsg == null) {
            // The authority must match the FileProvider the reminder uses.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/pdf");
            // Lets the receiving viewer read the content URI without needing storage permission of
            // its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Without a PDF viewer the file stays saved, and its path is shown instead.
                Toast.makeText(context, "No app found to open the PDF ! Saved to " + file.getPath(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "Invoice could not be written: " + errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each call is a self-contained text object with its own font and position. Because every text
     * object starts its line matrix at the origin, the offset acts as an absolute page position.
     */
    private void writeText(PDPageContentStream stream, PDFont font, float size, float x, float y, String text) throws IOException {
        stream.beginText();
        stream.setFont(font, size);
        stream.newLineAtOffset(x, y);
        stream.showText(text);
        stream.endText();
    }
}
