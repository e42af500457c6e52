/*
 * Shows ticket statistics for the chosen plays and turns them into a PDF report. The figures come
 * from count queries that test bits of the Status column in the local SQLite Ticket table.
 * onCreate fills every counter once and starts a background thread; every 3 seconds that thread
 * posts to a main-thread Handler, which re-reads five of the overall counters through
 * DatabaseUtils. The PDF button only opens the system save dialog: when its result returns with
 * code 2, onActivityResult renders the report in memory with iText, one section after another
 * between a header and a footer image, and copies it into the chosen document. The view button
 * opens a document picker whose result, with code 1, is handed to a PDF viewer. Most counters run
 * their own query, log any failure and fall back to 0.
 */
package de.bratero.smartscan.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.util.Common;
import de.bratero.smartscan.util.DatabaseUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is the click listener for both PDF buttons, and its menu items go through the same
 * id dispatch. All figures are read from the database owned by GlobalApp; the activity keeps no
 * copy of them.
 */
public class StatisticsActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "StatisticsActivity";

    private File testFile;
    private static final int SelectFileId = 1;
    /**
     * SelectFileId and OPEN_PDF_REQUEST_CODE are both 1. A result from the picker that
     * selectPDFUri starts therefore lands in the OPEN_PDF_REQUEST_CODE branch of onActivityResult,
     * which opens the chosen file in a viewer.
     */
    private static final int OPEN_PDF_REQUEST_CODE = 1;

    /**
     * createFile starts its save dialog with this value, 1, so onActivityResult treats that result
     * like the open-PDF result and not like the write-PDF result.
     */
    private static final int CREATE_FILE = 1;

    static Button btnButtonPDF;
    static Button btnButtonPDFAnzeige;
    /**
     * Decoded again from drawables each time a PDF is written in onActivityResult, so these static
     * fields hold the header and footer of the most recent report.
     */
    public static Bitmap ObenBild;
    public static Bitmap UntenBild;

    /**
     * Bound in onCreate. BesucherUpdater later rewrites only tvGesamt, tvAnwesende,
     * tvNochErwartende, tvAusgelassene and tvGescannt; the per-type views keep the values set in
     * onCreate until the activity is recreated.
     */
    static TextView tvGesamt;
    static TextView tvAnwesende;
    static TextView tvAusgelassene;
    static TextView tvGescannt;
    static TextView tvNochErwartende;
    static TextView tvNochErwartende_Normal;
    static TextView tvNochErwartende_PatH;
    static TextView tvNochErwartende_Thermo;
    static TextView tvNochErwartende_Contingent;

    static TextView tvPrintAtHome;
    static TextView tvOriginal;
    static TextView tvThermo;
    static TextView tvContingent;
    /**
     * Value 2 differs from the other request codes, which are all 1. This is the only code for
     * which onActivityResult builds and writes the PDF.
     */
    private static final int CREATE_PDF_REQUEST_CODE = 2;

    /**
     * Binds every view, fills all counters once on the main thread, then starts the refresh
     * thread. The thread sleeps 3 seconds before its first post, and the handler relies on the
     * static views bound here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);

        tvGesamt = findViewById(R.id.total_expected);
        tvOriginal = findViewById(R.id.total_original);
        tvPrintAtHome = findViewById(R.id.total_print_at_home);
        tvThermo = findViewById(R.id.total_thermo);
        tvContingent = findViewById(R.id.total_contingent);
        tvAnwesende = findViewById(R.id.total_present);
        tvAusgelassene = findViewById(R.id.total_letout);
        tvNochErwartende = findViewById(R.id.rest_expected);
        tvNochErwartende_Normal = findViewById(R.id.rest_expected_normal);
        tvNochErwartende_PatH = findViewById(R.id.rest_expected_print_at_home);
        tvNochErwartende_Thermo = findViewById(R.id.rest_expected_thermo);
        tvNochErwartende_Contingent = findViewById(R.id.rest_expected_contingent);
        tvGescannt = findViewById(R.id.total_scanned);
        btnButtonPDF = findViewById(R.id.buttonPDF);
        btnButtonPDFAnzeige = findViewById(R.id.buttonPDFAnzeige);
        btnButtonPDF.setOnClickListener(this);
        btnButtonPDFAnzeige.setOnClickListener(this);
        // The overall figures (total, present, remaining, let out, scanned) come from
        // DatabaseUtils. The per-type breakdowns come from this class's own queries.
        tvGesamt.setText(String.valueOf(DatabaseUtils
                .getGesamt(this)));

        // Appending "" turns the int into text. TextView.setText(int) would read the number as a
        // string resource id instead.
        tvOriginal.setText(getGesamtOriginal() + "");
        tvPrintAtHome.setText(getGesamtprintAtHome() + "");
        tvThermo.setText(getThermoGesamt(this) + "");
        tvContingent.setText(DatabaseUtils
                .getKontingente(this) + "");
        tvAnwesende.setText(String.valueOf(DatabaseUtils
                .getEingelassene(this)));
        tvNochErwartende.setText(String.valueOf(DatabaseUtils
                .getErwartende(this)));
        tvNochErwartende_Normal.setText(getErwarteteOriginal() + "");
        tvNochErwartende_PatH.setText(getErwartetePrintAtHome() + "");
        tvNochErwartende_Thermo.setText(getErwarteteThermo(this) + "");
        // The remaining Kontingent figure is not limited to the chosen plays: its query takes play
        // keys from the Events table.
        tvNochErwartende_Contingent.setText(getErwarteteKontingent(this) + "");
        tvAusgelassene.setText(String.valueOf(DatabaseUtils
                .getAusgelassene(this)));
        tvGescannt.setText(String.valueOf(DatabaseUtils
                .getGescannt(this)));

        // A Thread can be started only once; a second start throws IllegalThreadStateException.
        // The field is created with each activity instance, so each instance starts its own thread
        // here.
        UpdateBesucherListe.start();

    }

    /**
     * Counts tickets of the chosen plays with KontingentId 0 and none of 65536, 32, 16, 32768 or
     * 8388608 set. addBrateRo subtracts the Print@home and Thermo counts from this figure.
     */
    public static int getBrateRoGesamt(StatisticsActivity Statistik) {
        Cursor cursor;

        int gesamt = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            // The chosen-play list is concatenated into the IN clause, so the count covers only
            // tickets of those plays.
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE "
                                    + " (Status &65536) = 0 AND (Status &32) = 0 AND (Status &16) = 0"
                                    + " AND (Status &32768) = 0 AND (Status &8388608) = 0 AND KontingentId = 0 "

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) ", null);

            int indexAnzahl = cursor.getColumnIndex("Anzahl");
            // A Count(1) query without GROUP BY always returns exactly one row, with 0 when
            // nothing matches. moveToFirst therefore always lands on a row.
            cursor.moveToFirst();

            gesamt = cursor.getInt(indexAnzahl);

            cursor.close();

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }

        return gesamt;
    }

    /**
     * Same scope as getBrateRoGesamt, but it requires bit 2 and does not exclude 65536 or 32.
     */
    public static int getBrateRoGesamtBezahlt(StatisticsActivity Statistik) {
        Cursor cursor;

        int gesamt = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            // (Status & 2) <> 0 keeps tickets whose bit of value 2 is set. For example, Status 3
            // (1+2) is counted and Status 4 is not.
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE "
                                    + "(Status & 2) <> 0 "

                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND (Status &8388608) = 0 AND KontingentId = 0 "

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) ", null);

            int indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            gesamt = cursor.getInt(indexAnzahl);
            cursor.close();

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }

        return gesamt;
    }

    /**
     * Menu items are routed through the same switch as the buttons, so a menu entry only acts if
     * its id is buttonPDF or buttonPDFAnzeige. The super call still does the default handling and
     * supplies the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        responseSelection(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true makes the inflated menu_statistics entries visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        return true;
    }

    /**
     * Shared dispatch for button clicks and menu selections. buttonPDF starts the save flow,
     * buttonPDFAnzeige starts the open flow, and any other id is ignored.
     */
    public void responseSelection(int aItemId) {
        switch (aItemId) {


            case R.id.buttonPDF:

                createPDF();
                break;
            case R.id.buttonPDFAnzeige:

                StatistikPDFAnzeige();
                break;


            default:
                break;
        }
    }

    /**
     * Both buttons arrive here, and their view ids select the action.
     */
    @Override
    public void onClick(View aV) {
        responseSelection(aV.getId());
    }

    public void sharePDF() {
        try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            // The path is built by string concatenation: root + "/SmartScan", then the file
            // Statistik.pdf inside it.
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/SmartScan");
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(new File(myDir, "Statistik.pdf")));

            startActivity(shareIntent);
        } catch (Exception ex) {
            Log.e(TAG, "While sharing pdf", ex);
        }
    }

    /**
     * Builds a mail whose body lists every Vorstellung in the Events table, one per line, and
     * attaches the same fixed-path PDF that sharePDF uses.
     */
    public void EmailVersand(String aE_Mail) {
        try {
            Cursor cursor;
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            // The query has no filter, so all events are listed, not just the chosen plays. An
            // empty table leaves an empty line in the body.
            cursor = database.rawQuery("SELECT * FROM Events", null);

            int indexVorstellung = cursor.getColumnIndex("Vorstellung");
            String Vorstellung = "";
            // Each title is followed by a newline. With two events A and B, the body contains
            // "A\nB\n".
            while (cursor.moveToNext()) {
                Vorstellung += cursor.getString(indexVorstellung)
                        + "\n";
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            // Hier die E-Mail Adresse vom Empfänger
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{aE_Mail,""});
            email.putExtra(Intent.EXTRA_SUBJECT, "Statistik Übersicht");
            email.putExtra(Intent.EXTRA_TEXT, "Sehr geehrte Damen und Herren,\n\n in der Anhang"
                    + " befindet sich der PDF mit der Statistik Übersicht von der Vorstellung\n"
                    + Vorstellung
                    + "\n\n Mit freundlichen Grüßen \n\n Musterfirma");
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/SmartScan");
            email.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(new File(myDir, "Statistik.pdf")));
            // The type is set last and is text/plain, so the chooser offers apps that accept text
            // even though a PDF stream is attached.
            email.setType("text/plain");
            startActivity(email);
        } catch (Exception e) {
            // Failures, such as a missing Vorstellung column or no matching app, are logged and no
            // mail is started.
            Common.ExceptionLog(TAG, e);
        }
    }


    /**
     * Writes nothing itself. It asks for the storage permission, then opens the system save
     * dialog; the report is built only when onActivityResult receives code 2.
     */
    public void createPDF() {

        // The permission request is asynchronous and its result is not awaited, so the save dialog
        // opens either way.
        isStoragePermissionGranted();

        Document document = new Document();
        // Points the dialog's starting location at the public Downloads directory; mkdirs creates
        // that directory if it is missing.
        File file = new File("" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

        testFile = new File(file, "Statistik.pdf");
        file.mkdirs();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("application/pdf");
        // Suggests Statistik.pdf as the file name. The user may change it, and the chosen URI is
        // what gets written.
        intent.putExtra(Intent.EXTRA_TITLE, "Statistik.pdf");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, file);
        // Code 2 routes the result to the branch of onActivityResult that writes the PDF.
        startActivityForResult(intent, CREATE_PDF_REQUEST_CODE);
    }

    /**
     * Two branches. Code 2 writes the report into the chosen document; code 1 opens the chosen PDF
     * in a viewer. A cancelled result, a null intent or a null URI does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == CREATE_PDF_REQUEST_CODE && resultCode == RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    try {
                        // The target stream comes from the content resolver, because a save-dialog
                        // result is a content URI and not a file path.
                        OutputStream outputStream = getContentResolver().openOutputStream(uri);
                        if (outputStream != null) {
                            // PDFDokument erstellen
                            ByteArrayOutputStream pdfByteArrayOutputStream = new ByteArrayOutputStream();
                            // The PDF goes into memory first. iText completes the file only on
                            // close, and only then are the bytes copied to the target stream.
                            Document document = new Document(PageSize.A4);
                            // The writer must be attached before open; content added afterwards is
                            // written into pdfByteArrayOutputStream.
                            PdfWriter.getInstance(document, pdfByteArrayOutputStream);

                            // Bilder laden in ByteArrayOutputStream
                            ByteArrayOutputStream obenByteArrayOutputStream = new ByteArrayOutputStream();
                            ByteArrayOutputStream untenByteArrayOutputStream = new ByteArrayOutputStream();

                            ObenBild = BitmapFactory.decodeResource(getResources(), R.drawable.proticketbogenoben);
                            // PNG is lossless, so the quality argument 0 is ignored and the full
                            // image is kept.
                            ObenBild.compress(Bitmap.CompressFormat.PNG, 0, obenByteArrayOutputStream);

                            UntenBild = BitmapFactory.decodeResource(getResources(), R.drawable.proticketbogenunten);
                            UntenBild.compress(Bitmap.CompressFormat.PNG, 0, untenByteArrayOutputStream);

                            // Bilder in den PDF-Inhalt einfügen
                            Image obenImage = Image.getInstance(obenByteArrayOutputStream.toByteArray());
                            Image untenImage = Image.getInstance(untenByteArrayOutputStream.toByteArray());
                            obenByteArrayOutputStream.close();
                            untenByteArrayOutputStream.close();

                            // Scales each image in proportion to fit a 525 by 200 point box; A4 is
                            // about 595 by 842 points.
                            obenImage.scaleToFit(525, 200);
                            untenImage.scaleToFit(525, 200);

                            // Content can only be added after open; adding to an unopened document
                            // throws.
                            document.open();

                            // The order of these calls is the order of the sections in the PDF.
                            // Each add method catches its own exceptions, so a failing section is
                            // left out and the rest is still written.
                            document.add(obenImage);
                            addAdresse(document);
                            addEvents(document);
                            addTicket(document);
                            addGesamtEinlassKontrolleDetails(document);
                            addGesammt(document);
                            addEingelasseneKontingente(document);
                            document.add(untenImage);
                            // Closing finishes the PDF bytes in memory; only after this is the
                            // buffer a complete file.
                            document.close();

                            // PDF-Inhalt in den Ausgabe-Stream schreiben
                            outputStream.write(pdfByteArrayOutputStream.toByteArray());

                            outputStream.close();
                            // Shown only after the bytes were written and the stream closed.
                            Toast.makeText(this, "PDF wurde erstellt", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Fehler beim Öffnen des Ausgabe-Streams", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any error while decoding images, building sections or writing ends here.
                        // A document already created by the dialog may then be empty or partial.
                        Toast.makeText(this, "Fehler beim Erstellen des PDFs", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == OPEN_PDF_REQUEST_CODE && resultCode == RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(uri, "application/pdf");
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(pdfIntent);
                }
            }
        }
    }

    /**
     * Writes the header address lines and the sales point name, found through the Kunden row of
     * the current user (GlobalApp.BenutzerId).
     */
    public void addAdresse(Document aDocument) {
        Cursor cursor;
        String VVKName = "";
        try {
            GlobalApp.getSession(10000);

            SQLiteDatabase database = GlobalApp.getDatabase(this);

            // The subquery gives the user's VVKId. If no Kunden row matches, the comparison with
            // NULL matches nothing and the cursor is empty.
            cursor = database.rawQuery(
                    "SELECT * FROM VVK WHERE Id = (SELECT VVKId FROM Kunden WHERE Id ="
                            + GlobalApp.BenutzerId + ")", null);


            // On an empty result VVKName stays "", so the line reads "VVK-Stelle: " with no name.
            if (cursor.getCount() > 0) {
                int indexVVKName = cursor.getColumnIndex("Name");

                cursor.moveToFirst();

                VVKName = cursor.getString(indexVVKName);


            }
            cursor.close();

            // Fixed text lines written before the sales point line; they do not come from the
            // database.
            aDocument.add(new Paragraph("Musterfirma AG "));
            aDocument.add(new Paragraph("Musterstr. 1"));
            aDocument.add(new Paragraph("12345 Musterstadt"));
            aDocument.add(Chunk.NEWLINE);
            aDocument.add(new Paragraph("VVK-Stelle: " + VVKName));
            aDocument.add(Chunk.NEWLINE);
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
    }

    /**
     * Writes one bold paragraph per Events row (title, date and time, venue, place), then a
     * "created at" line with the current time.
     */
    public void addEvents(Document aDocument) {

        try {
            Cursor cursor;
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            cursor = database.rawQuery("SELECT * FROM Events", null);

            int indexVorstellung = cursor.getColumnIndex("Vorstellung");
            int indexstamp = cursor.getColumnIndex("stamp");
            int indexVenue = cursor.getColumnIndex("Venue");
            int indexPlace = cursor.getColumnIndex("Place");

            // Pattern "EE dd.MM.yyyy HH:mm" with German locale: short German weekday name,
            // day.month.year, then 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("EE dd.MM.yyyy HH:mm",
                    Locale.GERMANY);
            // Event stamps are formatted in UTC, so the stored value is shown as UTC wall-clock
            // time. For example, 72,000,000 ms past a midnight prints 20:00 whatever the device
            // zone is.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Font zeit = new Font(Font.FontFamily.HELVETICA, 12,
                    Font.BOLD);
            while (cursor.moveToNext()) {

                // Date(long) takes milliseconds, so the stamp column is read as milliseconds since
                // the epoch.
                long stamp = cursor.getLong(indexstamp);

                Date date = new Date(stamp);

                aDocument.add(new Paragraph(cursor.getString(indexVorstellung) + " am "
                        + sdf.format(date) + " Uhr"
                        + "\n" + cursor.getString(indexVenue)
                        + ", " + cursor.getString(indexPlace),zeit));

            }
            aDocument.add(Chunk.NEWLINE);
            // The creation time uses Europe/Berlin instead of UTC, so it shows local German time
            // while the event times above stay in UTC.
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

            Date date1 = new Date();
            String Datum = sdf.format(date1);
            aDocument.add(new Paragraph("Erstellt am: " + Datum, zeit));
            // Restores UTC on the formatter. It is local to this call and is not used again after
            // this line.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            aDocument.add(Chunk.NEWLINE);
            cursor.close();
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * Builds the nine-column "Ticket Auswertung" table: a title cell spanning all columns, a
     * header row, and then the rows for the four ticket groups.
     */
    public void addTicket(Document aDocument) {
        try {

            // Every row method below must add exactly nine cells. iText fills the table cell by
            // cell, so a row with fewer cells would shift all later cells into the wrong columns.
            int columns = 9;
            PdfPTable table = new PdfPTable(columns);

            // 105 percent makes the table slightly wider than the text area.
            table.setWidthPercentage(105f);

            Font font = new Font(Font.FontFamily.HELVETICA, 12,
                    Font.BOLD);

            PdfPCell cells = new PdfPCell(new Paragraph("Ticket Auswertung",
                    font));

            cells.setColspan(9); //to marge all columns

            // we add the cell with table, so it extends all columns
            table.addCell(cells);

            table.addCell("Name");
            table.addCell("Gedruckt/Reserviert");
            table.addCell("Storniert/" + "  Blacklist");
            table.addCell("VVK-" + "      Zahlen");
            table.addCell("Bezahlt");
            table.addCell("Ein-" + " gelassen");
            table.addCell("Aus-" + " gelassen");
            table.addCell("Erfasst");
            table.addCell("Gesamt   Erwartet");

            // Row order: the computed first row, Print@home, Thermo, then one row per Kontingent.
            // The first row subtracts the Print@home and Thermo figures from broader counts.
            addBrateRo(table);
            addPrintAtHomeTicket(table);
            addThermo(table);
            addKontingent(table);

            aDocument.add(table);
            aDocument.add(Chunk.NEWLINE);

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
    }

    /**
     * Adds one nine-cell row per Kontingent record. Each row runs three count queries over tickets
     * whose KontingentId or RabattId equals that Kontingent's Id.
     */
    public void addKontingent(PdfPTable table) {

        try {
            Cursor cursor;
            SQLiteDatabase database = GlobalApp.getDatabase(this);


            // DISTINCT together with GROUP BY over the same columns collapses identical Kontingent
            // rows, so each distinct record gives one table row.
            cursor = database
                    .rawQuery(
                            "SELECT DISTINCT Id, Name, PotentzelleTickets, Ausgegeben, Gedruckte, VVKZahlen "
                                    + "FROM Kontingent"
                                    + " GROUP BY Id, Name, PotentzelleTickets, Ausgegeben, Gedruckte, VVKZahlen ",
                            null
                    );
            int indexKontingentId = cursor.getColumnIndex("Id");
            int indexKontingentName = cursor.getColumnIndex("Name");
            int indexKontingentAusgegeben = cursor.getColumnIndex("Ausgegeben");
            int indexKontingentGedructe = cursor.getColumnIndex("Gedruckte");
            int indexKontingentVVKZahlen = cursor.getColumnIndex("VVKZahlen");
            int indexKontingentPotentzelleEintrittskarten = cursor.getColumnIndex("PotentzelleTickets");

            Cursor cursorAnzahl;
            Cursor cursorAnzahlReserviert;
            while (cursor.moveToNext()) {


                // ((Status >> 0)%2) = 1 just tests whether Status is odd, that is whether the bit
                // of value 1 is set. Status 513 (512+1) passes, Status 512 does not.
                cursorAnzahl = database.rawQuery(
                        "SELECT Count(1) AS Anzahl "
                                + " FROM Ticket WHERE"
                                + " ((Status >> 0)%2) = 1 "
                                + " AND (KontingentId='" + cursor.getLong(indexKontingentId) + "' OR RabattId='" + cursor.getLong(indexKontingentId) + "' ) "
                                + " AND VorstellungsId IN ("
                                + GlobalApp.getChoosenPlaySQLList()
                                + " ) ", null);
                int indexAnzahl = cursorAnzahl.getColumnIndex("Anzahl");
                cursorAnzahl.moveToFirst();

                // The second count takes tickets with the bit of value 1 clear and a nonzero
                // AusgelassenVonId. It fills the "Ausgelassen" column.
                cursorAnzahlReserviert = database.rawQuery(
                        "SELECT Count(1) AS Anzahl "
                                + " FROM Ticket WHERE"
                                + " ((Status >> 0)%2) = 0 "
                                + " AND AusgelassenVonId != 0 "
                                + " AND (KontingentId='" + cursor.getLong(indexKontingentId) + "' OR RabattId='" + cursor.getLong(indexKontingentId) + "' ) "
                                + " AND VorstellungsId IN ("
                                + GlobalApp.getChoosenPlaySQLList()
                                + " ) ", null);
                int indexAnzahlReserviert = cursorAnzahlReserviert.getColumnIndex("Anzahl");
                cursorAnzahlReserviert.moveToFirst();

                int eingeAnzahl = cursorAnzahl.getInt(indexAnzahl);
                int ausgelasseneAnzahl = cursorAnzahlReserviert.getInt(indexAnzahlReserviert);
                cursorAnzahl.close();

                cursorAnzahlReserviert.close();
                // total is the sum of both counts and fills the "Erfasst" column. For example, 12
                // admitted and 3 let out give 15.
                int total = eingeAnzahl + ausgelasseneAnzahl;



                Cursor cursorAnzahl1;
                // The third count takes all tickets of this Kontingent without the bit of value
                // 65536. It is the fallback for the second column.
                cursorAnzahl1 = database.rawQuery(
                        "SELECT Count(1) AS Anzahl "
                                + " FROM Ticket WHERE"
                                + " (KontingentId='" + cursor.getLong(indexKontingentId) + "' OR RabattId='" + cursor.getLong(indexKontingentId) + "' ) "
                                + " AND (Status &65536) = 0 "
                                + " AND VorstellungsId IN ("
                                + GlobalApp.getChoosenPlaySQLList()
                                + " ) ", null);
                int indexAnzahl1 = cursorAnzahl1.getColumnIndex("Anzahl");
                cursorAnzahl1.moveToFirst();

                int GesamtAnzahl = cursorAnzahl1.getInt(indexAnzahl1);

                cursorAnzahl1.close();
                // If Gedruckte is nonzero, the count is replaced by Ausgegeben minus Gedruckte.
                // For example, Ausgegeben 50 and Gedruckte 20 give the cell "20/30"; with
                // Gedruckte 0 the cell reads "0/" followed by the ticket count.
                if (cursor.getInt(indexKontingentGedructe) != 0) {
                    GesamtAnzahl = cursor.getInt(indexKontingentAusgegeben) - cursor.getInt(indexKontingentGedructe);
                }

                table.addCell(cursor.getString(indexKontingentName));
                table.addCell(cursor.getInt(indexKontingentGedructe) + "/" + GesamtAnzahl);
                // The Storniert/Blacklist and Bezahlt columns are fixed at "0" for Kontingent
                // rows; only VVKZahlen comes from the record.
                table.addCell("0");
                table.addCell(cursor.getInt(indexKontingentVVKZahlen) + "");
                table.addCell("0");
                table.addCell(eingeAnzahl + "");
                table.addCell(ausgelasseneAnzahl + "");
                table.addCell(total + "");
                // The last column shows PotentzelleTickets from the Kontingent record, not a
                // ticket count.
                table.addCell(cursor.getInt(indexKontingentPotentzelleEintrittskarten) + "");
            }
            cursor.close();

        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * The first data row. Each figure is a broad count minus the matching Print@home and Thermo
     * counts. For example, 100 total, 30 Print@home and 20 Thermo give 50.
     */
    public void addBrateRo(PdfPTable table) {
        try {


            table.addCell("Musterfirma");
            // Each getter runs its own query, so this row runs more than twenty queries. Values
            // read at different moments can differ slightly while scanning goes on.
            table.addCell(getBrateRoGesamt(this) - getGesamtprintAtHome() - getThermoGesamt(this) + "");
            // Cancelled and blacklisted counts are reduced the same way and joined as
            // "cancelled/blacklisted". For example, (8-2-1) and (4-1-0) give "5/3".
            table.addCell((getAnuliert(this)
                    - getAnuliertPrintAtHome(this)
                    - getAnuliertThermo(this))
                    + "/"
                    + (getBlacklist(this)
                    - getBlacklistPrintAtHome(this)
                    - getBlacklistThermo(this)));
            // The VVK-Zahlen column is fixed at "0" for this row.
            table.addCell("0");
            table.addCell((getBrateRoGesamtBezahlt(this) - getBezahltprintAtHome() - getThermoGesamtBezahlt(this)) + "");
            table.addCell((getProAnwesende(this) - getEingelasseneprintAtHome() - getThermoAnwesende(this)) + "");
            table.addCell("" + ((getProAusgelassene(this) - getAusgelasseneprintAtHome() - getThermoAusgelassene(this))));
            // Erfasst is admitted plus let out, computed again with fresh queries rather than
            // taken from the two cells before.
            table.addCell("" + ((getProAnwesende(this) - getEingelasseneprintAtHome() - getThermoAnwesende(this)) + (getProAusgelassene(this) - getAusgelasseneprintAtHome() - getThermoAusgelassene(this))));
            table.addCell((getBrateRoGesamt(this) - getGesamtprintAtHome() - getThermoGesamt(this)) + "");
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * The Print@home row uses the counts directly, with no subtraction. Erfasst is admitted plus
     * let out, and the last column repeats the total.
     */
    public void addPrintAtHomeTicket(PdfPTable table) {
        try {


            table.addCell("Print@  home");
            table.addCell(getGesamtprintAtHome() + "");
            table.addCell(getAnuliertPrintAtHome(this) + "/" + getBlacklistPrintAtHome(this));
            table.addCell("0");
            table.addCell(getBezahltprintAtHome() + "");
            table.addCell(getEingelasseneprintAtHome() + "");
            table.addCell(getAusgelasseneprintAtHome() + "");
            table.addCell((getEingelasseneprintAtHome() + getAusgelasseneprintAtHome()) + "");
            table.addCell(getGesamtprintAtHome() + "");
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * Counts tickets without the bit of value 128, with RohlingNr above 0, and with none of the
     * bits 16, 32768 or 8388608 set, limited to the chosen plays.
     */
    public int getGesamtOriginal() {
        Cursor cursor;
        int GesamtOriginal = 0;
        try {
            SQLiteDatabase database = GlobalApp.getDatabase(
                    this);
            cursor = database
                    .rawQuery(
                            "SELECT count(*) AS GesamtOriginal"
                                    + " FROM Ticket WHERE"
                                    + " (Status &128) = 0 AND RohlingNr > 0 "

                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND (Status &8388608) = 0 "

                                    + "AND VorstellungsId IN ("
                                    + GlobalApp.getChoosenPlaySQLList()
                                    + " ) ", null);


            int indexGesamtOriginal = cursor.getColumnIndex("GesamtOriginal");
            cursor.moveToFirst();

            GesamtOriginal = cursor.getInt(indexGesamtOriginal);
            cursor.close();


        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
        return GesamtOriginal;
    }

    /**
     * Same filter as getGesamtOriginal, and the bits of value 1 and 512 must also be clear. Status
     * 0 is counted; Status 1 and Status 512 are not.
     */
    public int getErwarteteOriginal() {
        Cursor cursor;
        int GesamtOriginal = 0;
        try {
            SQLiteDatabase database = GlobalApp.getDatabase(
                    this);
            cursor = database
                    .rawQuery(
                            "SELECT count(*) AS GesamtOriginal"
                                    + " FROM Ticket WHERE"
                                    + " (Status &128) = 0 AND RohlingNr > 0 "

                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND (Status &8388608) = 0"
                                    + " AND (Status &1) = 0"
                                    + " AND (Status &512) = 0"
                                    + " AND VorstellungsId IN ("
                                    + GlobalApp.getChoosenPlaySQLList()
                                    + " ) ", null);


            int indexGesamtOriginal = cursor.getColumnIndex("GesamtOriginal");
            cursor.moveToFirst();

            GesamtOriginal = cursor.getInt(indexGesamtOriginal);
            cursor.close();


        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
        return GesamtOriginal;
    }

    /**
     * Counts tickets with the bit of value 128 set and neither 16 nor 32768 set. There is no
     * KontingentId or 8388608 filter here, unlike some of the other getters.
     */
    public int getGesamtprintAtHome() {
        Cursor cursor;
        int GesamtOriginal = 0;
        try {
            SQLiteDatabase database = GlobalApp.getDatabase(
                    this);
            cursor = database
                    .rawQuery(
                            "SELECT count(*) AS GesamtPrinAtHome"
                                    + " FROM Ticket WHERE"
                                    + " (Status &128) <> 0"

                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp.getChoosenPlaySQLList()
                                    + " ) ", null);

            int indexGesamtPrinAtHome = cursor.getColumnIndex("GesamtPrinAtHome");
            cursor.moveToFirst();

            GesamtOriginal = cursor.getInt(indexGesamtPrinAtHome);
            cursor.close();


        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
        return GesamtOriginal;
    }

    /**
     * Same as getGesamtprintAtHome, and the bits of value 1, 512 and 8388608 must also be clear.
     */
    public int getErwartetePrintAtHome() {
        Cursor cursor;
        int GesamtOriginal = 0;
        try {
            SQLiteDatabase database = GlobalApp.getDatabase(
                    this);
            cursor = database
                    .rawQuery(
                            "SELECT count(*) AS GesamtPrinAtHome"
                                    + " FROM Ticket WHERE"
                                    + " (Status &128) <> 0"

                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND (Status &1) = 0"
                                    + " AND (Status &512) = 0"
                                    + " AND (Status &8388608) = 0"
                                    + " AND VorstellungsId IN ("
                                    + GlobalApp.getChoosenPlaySQLList()
                                    + " ) ", null);

            int indexGesamtPrinAtHome = cursor.getColumnIndex("GesamtPrinAtHome");
            cursor.moveToFirst();

            GesamtOriginal = cursor.getInt(indexGesamtPrinAtHome);
            cursor.close();


        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
        return GesamtOriginal;
    }


    /**
     * (Status >> 7)%2 = 1 is the bit of value 128 and (Status >> 1)%2 = 1 is the bit of value 2.
     * For example, Status 130 (128+2) is counted.
     */
    public int getBezahltprintAtHome() {
        Cursor cursor;

        int indexGesamtPrinAtHome = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            cursor = database
                    .rawQuery(
                            "SELECT count(*) AS GesamtPrinAtHome"
                                    + " FROM Ticket WHERE"
                                    + " (Status >> 7)%2 = 1 "

                                    + " AND  (Status >> 1)%2 = 1 "

                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND KontingentId = 0 "

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) ", null);

            indexGesamtPrinAtHome = cursor.getColumnIndex("GesamtPrinAtHome");
            cursor.moveToFirst();

            // The same variable first holds the column index and is then overwritten with the
            // count. On failure it is reset to 0.
            indexGesamtPrinAtHome = cursor.getInt(indexGesamtPrinAtHome);
            cursor.close();

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexGesamtPrinAtHome = 0;
        }

        return indexGesamtPrinAtHome;
    }

    /**
     * Counts tickets with the bit of value 128 set and the bit of value 2 clear, with no other
     * status filter. Status 128 is counted; 130 is not.
     */
    public int getNichtBezahltprintAtHome() {
        Cursor cursor;

        int indexGesamtPrinAtHome = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            cursor = database
                    .rawQuery(
                            "SELECT count(*) AS GesamtPrinAtHome"
                                    + " FROM Ticket WHERE"
                                    + " (Status >> 7)%2 = 1"

                                    + " AND  (Status >> 1)%2 = 0 "

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) ", null);

            indexGesamtPrinAtHome = cursor.getColumnIndex("GesamtPrinAtHome");
            cursor.moveToFirst();

            indexGesamtPrinAtHome = cursor.getInt(indexGesamtPrinAtHome);
            cursor.close();

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexGesamtPrinAtHome = 0;
        }

        return indexGesamtPrinAtHome;
    }


    /**
     * Counts tickets with the bits of value 128 and 1 both set, for example Status 129.
     */
    public int getEingelasseneprintAtHome() {
        Cursor cursor;
        int GesamtEingelassene = 0;
        try {
            SQLiteDatabase database = GlobalApp.getDatabase(
                    this);
            cursor = database
                    .rawQuery(
                            "SELECT count(*) AS GesamtPrinAtHome "
                                    + " FROM Ticket WHERE"
                                    + " (Status >> 7)%2 = 1"

                                    + " AND  (Status >> 0)%2 = 1 "

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) ", null);


            int indexGesamtPrinAtHome = cursor.getColumnIndex("GesamtPrinAtHome");
            cursor.moveToFirst();

            GesamtEingelassene = cursor.getInt(indexGesamtPrinAtHome);
            cursor.close();


        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
        return GesamtEingelassene;
    }

    /**
     * Counts tickets with the bits of value 128 and 512 set, a nonzero AusgelassenVonId, and the
     * bit of value 8388608 clear.
     */
    public int getAusgelasseneprintAtHome() {
        Cursor cursor;
        int GesamtAusgelassene = 0;
        try {
            SQLiteDatabase database = GlobalApp
                    .getDatabase(this);
            cursor = database.rawQuery("SELECT count(*) AS GesamtPrinAtHome "
                    + " FROM Ticket WHERE" + " (Status >> 7)%2 = 1 " + " AND (Status & 512) <> 0 "
                    + "AND AusgelassenVonId != 0 " + "AND (Status & 8388608) = 0 "
                    + "AND VorstellungsId IN (" + GlobalApp.getChoosenPlaySQLList()
                    + " ) ", null);


            int indexGesamtPrinAtHome = cursor.getColumnIndex("GesamtPrinAtHome");
            cursor.moveToFirst();

            GesamtAusgelassene = cursor.getInt(indexGesamtPrinAtHome);
            cursor.close();


        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
        return GesamtAusgelassene;
    }


    /**
     * Builds a six-column table with one row per user who admitted at least one ticket of the
     * chosen plays. Each row shows in and out counts, KollisionsListe counts and their sum.
     */
    public void addGesamtEinlassKontrolleDetails(Document aDocument) {
        try {
            Cursor cursor;
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            // Because of the join on EingelassenVonID, a user who has only let tickets out and
            // never admitted one gets no row. GROUP BY K.Id gives one row per user.
            cursor = database.rawQuery("SELECT Id, Nachname, Vorname FROM Ticket AS T, Kunden K "
                    + "WHERE T.EingelassenVonID = K.Id "
                    + " AND VorstellungsId IN (" + GlobalApp.getChoosenPlaySQLList()
                    + " ) "
                    + " GROUP BY K.Id", null);

            int indexid = cursor.getColumnIndex("Id");
            int indexNachname = cursor.getColumnIndex("Nachname");
            int indexVorname = cursor.getColumnIndex("Vorname");

            int columns = 6;
            PdfPTable table = new PdfPTable(columns);
            table.setWidthPercentage(105f);

            Font font = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);

            PdfPCell cells = new PdfPCell(new Paragraph(
                    "Bereits ein-/ausgelassene Karten von den jeweiligen Einlasskontrollen:", font));
            cells.setColspan(6); //to marge all columns
            table.addCell(cells);

            table.addCell("Name");
            table.addCell("Eingelassene");
            table.addCell("Ausgelassene");
            table.addCell("Trotzdem Ein");
            table.addCell("Trotzdem Aus");
            table.addCell("Erfasst");

            // Je Einlasskontrolle: eingelassene und ausgelassene Karten zählen

            Cursor cursorAnzahl;
            Cursor cursorAnzahlReserviert;

            while (cursor.moveToNext()) {
                // Per user: tickets that this user admitted and whose bit of value 1 is still set.
                cursorAnzahl = database.rawQuery(
                        "SELECT count(*) AS AnzahlEingelassen FROM Ticket WHERE EingelassenVonId = " + cursor.getInt(indexid)
                                + " AND  (Status >> 0)% 2 = 1 "
                                + " AND VorstellungsId IN (" + GlobalApp.getChoosenPlaySQLList() + " ) ", null);
                int indexAnzahl = cursorAnzahl.getColumnIndex("AnzahlEingelassen");
                cursorAnzahl.moveToFirst();

                // Per user: tickets that this user let out and whose bit of value 1 is clear. Both
                // counts are limited to the chosen plays.
                cursorAnzahlReserviert = database
                        .rawQuery(
                                "SELECT count(*) AS AnzahlEingelassen FROM Ticket WHERE AusgelassenVonId = " + cursor.getInt(indexid)
                                        + " AND  (Status >> 0)% 2 = 0 "
                                        + " AND VorstellungsId IN ("
                                        + GlobalApp.getChoosenPlaySQLList()
                                        + " ) ", null);

                int indexAnzahlReserviert = cursorAnzahlReserviert.getColumnIndex("AnzahlEingelassen");
                cursorAnzahlReserviert.moveToFirst();

                String itemName = cursor.getString(indexVorname) + " " + cursor.getString(indexNachname);
                int eingeAnzahl = cursorAnzahl.getInt(indexAnzahl);
                int ausgelasseneAnzahl = cursorAnzahlReserviert.getInt(indexAnzahlReserviert);
                // Erfasst is the sum of both counts. For example, 40 in and 5 out give 45.
                int erfasstAnzahl = eingeAnzahl + ausgelasseneAnzahl;


                table.addCell(itemName);
                table.addCell(eingeAnzahl + "");
                table.addCell(ausgelasseneAnzahl + "");
                // The Trotzdem counts come from KollisionsListe by user id and are not filtered by
                // play.
                table.addCell(getTrotzdemEin(cursor.getInt(indexid)) + "");
                table.addCell(getTrotzdemAus(cursor.getInt(indexid)) + "");
                table.addCell(erfasstAnzahl + "");


                // Both per-user cursors are closed after their cells are added, so each loop step
                // leaves none open.
                cursorAnzahlReserviert.close();
                cursorAnzahl.close();

            }
            cursor.close();
            aDocument.add(table);
            aDocument.add(Chunk.NEWLINE);
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
    }

    /**
     * Builds the two-column visitor summary. Admitted counts three groups: own tickets, tickets
     * with the bit of value 4 set, and Kontingent barcodes; let-out counts two groups: own and
     * bit-4 tickets.
     */
    public void addGesammt(Document aDocument) {

        try {

            SQLiteDatabase database = GlobalApp.getDatabase(this);

            int columns = 2;
            PdfPTable table = new PdfPTable(columns);
            table.setWidthPercentage(105f);

            Font font = new Font(Font.FontFamily.HELVETICA, 12,
                    Font.BOLD);
            PdfPCell cells = new PdfPCell(new Paragraph("Gesamt Besucher Info:", font));
            cells.setColspan(2); //to marge all columns
            table.addCell(cells);

            // Ausgelassene adds own let-out tickets (bit 4 clear) to let-out tickets with bit 4
            // set, so the two parts do not overlap.
            int Ausgelassene = getProAusgelassene(this) + getFremdAusgelassene(this);
            int Eingelassene = getProAnwesende(this) + getFremdAnwesende(this) + getKontingentAnwesende(this);

            int TotalVerwendete = Eingelassene + Ausgelassene;

            table.addCell("Gesamt erwartete:");
            int GesamtErwartende = DatabaseUtils.getGesamt(this);
            table.addCell(GesamtErwartende + "");

            table.addCell("Eingelassene:");
            table.addCell(Eingelassene + "");

            table.addCell("Ausgelassene:");
            table.addCell(Ausgelassene + "");


            table.addCell("Noch zu erwartende:");
            // Remaining is the expected total minus everything recorded. For example, 200
            // expected, 120 in and 10 out give 70.
            table.addCell((GesamtErwartende - TotalVerwendete) + "");

            table.addCell("Erfasst:");
            table.addCell(TotalVerwendete + "");

            table.addCell("Konflikte:");
            // Konflikte counts tickets of the chosen plays with the bit of value 16384 set.
            table.addCell(getConflicted(this) + "");

            aDocument.add(table);
            aDocument.add(Chunk.NEWLINE);

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }
    }


    /**
     * Counts admitted tickets (bit of value 1 set) with the bit of value 4 clear, excluding bits
     * 32768 and 8388608. Status 1 is counted; Status 5 (1+4) is not.
     */
    public int getProAnwesende(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE "
                                    + " ((Status >> 0)%2) = 1 "
                                    + " AND ((Status >> 2)%2) = 0"

                                    + " AND (Status & 32768) = 0"
                                    + " AND (Status & 8388608) = 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) "
                            , null);

            // The variable holds the column index first and then the count; a failure resets it to
            // 0.
            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * (Status >> 9)%2 = 1 tests the bit of value 512. The method counts tickets with that bit set,
     * a nonzero AusgelassenVonId, the bit of value 4 clear and the bit of value 8388608 clear.
     */
    public int getProAusgelassene(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE "
                                    + " ((Status >> 9)%2) = 1 "
                                    + " AND AusgelassenVonId != 0"
                                    + " AND ((Status >> 2)%2) = 0"

                                    + " AND (Status & 8388608) = 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) "
                            , null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Counts distinct barcodes whose tickets have the bits 16, 32, 8, 1 and 512 clear and the bit
     * 8388608 set, for the plays listed in the Events table.
     */
    public int getErwarteteKontingent(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            // Ticket and Kontingent are combined without a join condition. DISTINCT keeps each
            // barcode once, but an empty Kontingent table yields no rows and a result of 0.
            cursor = database
                    .rawQuery(
                            "SELECT DISTINCT Barcode "
                                    + " FROM Ticket, Kontingent WHERE"
                                    + " ((Status >> 4) % 2 ) = 0 "
                                    + " AND   ((Status >> 5) % 2 ) = 0 "
                                    + " AND   ((Status >> 3) % 2 ) = 0 "
                                    + " AND   ((Status >> 0) % 2 ) = 0 "
                                    + " AND   ((Status >> 9) % 2 ) = 0 "
                                    + " AND   (Status & 8388608) <> 0"

                                    + " AND VorstellungsId IN ("
                                    + "   SELECT [Key] FROM Events"
                                    + " ) "
                            , null);

            cursor.moveToFirst();
            // getCount gives the number of distinct barcodes; moveToFirst does not change that
            // count.
            indexAnzahl = cursor.getCount();
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }

        return indexAnzahl;
    }

    /**
     * Counts distinct barcodes of admitted tickets (bit of value 1 set) whose RabattId matches a
     * Kontingent Id, with the bits 16, 32, 8, 4 and 512 clear.
     */
    public int getKontingentAnwesende(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            // DISTINCT Barcode means a barcode is counted once, even if it appears on several
            // tickets for the plays listed in Events.
            cursor = database
                    .rawQuery(
                            "SELECT DISTINCT Barcode "
                                    + " FROM Ticket, Kontingent WHERE"
                                    + " ((Status >> 4) % 2 ) = 0 "
                                    + " AND   ((Status >> 5) % 2 ) = 0 "
                                    + " AND   ((Status >> 3) % 2 ) = 0 "
                                    + " AND   ((Status >> 2) % 2 ) = 0 "
                                    + " AND   ((Status >> 9) % 2 ) = 0 "
                                    + " AND   ((Status >> 0) % 2 ) <> 0 "

                                    + " AND Ticket.RabattId = Kontingent.Id"

                                    + " AND VorstellungsId IN ("
                                    + "   SELECT [Key] FROM Events"
                                    + " ) "
                            , null);

            cursor.moveToFirst();
            indexAnzahl = cursor.getCount();
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }

        return indexAnzahl;
    }

    /**
     * Counts admitted tickets that also have the bit of value 4 set, for example Status 5. It has
     * no other exclusions.
     */
    public static int getFremdAnwesende(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE "
                                    + " ((Status >> 0)%2) = 1 "
                                    + " AND ((Status >> 2)%2) = 1"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) "
                            , null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Counts let-out tickets (bit of value 512 set, nonzero AusgelassenVonId) that also have the
     * bit of value 4 set.
     */
    public static int getFremdAusgelassene(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE "
                                    + " ((Status >> 9)%2) = 1 "
                                    + " AND AusgelassenVonId != 0 "
                                    + " AND ((Status >> 2)%2) = 1"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) "
                            , null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Builds a five-column table. For each Kontingent it adds a title row, a header row, and one
     * row per ticket of that Kontingent that was admitted or let out.
     */
    public void addEingelasseneKontingente(Document aDocument) {
        try {

            int columns = 5;
            PdfPTable table = new PdfPTable(columns);
            table.setWidthPercentage(105f);

            Font font1 = new Font(Font.FontFamily.HELVETICA, 12,
                    Font.BOLD);
            Font font2 = new Font(Font.FontFamily.HELVETICA, 11,
                    Font.NORMAL);
            PdfPCell cells1 = new PdfPCell(new Paragraph("Eingelassene Fremd Barcodes", font1));
            cells1.setColspan(5); //to marge all columns
            table.addCell(cells1);

            Cursor cursor;
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            // Uses the same Kontingent query as addKontingent, so both tables list the records in
            // the same grouping.
            cursor = database
                    .rawQuery(
                            "SELECT DISTINCT Id, Name, PotentzelleTickets, Ausgegeben, Gedruckte, VVKZahlen "
                                    + "FROM Kontingent"
                                    + " GROUP BY Id, Name, PotentzelleTickets, Ausgegeben, Gedruckte, VVKZahlen ",
                            null
                    );
            int indexKontingentId = cursor.getColumnIndex("Id");
            int indexKontingentName = cursor.getColumnIndex("Name");

            // Je Kontingent: ein- und ausgelassene Barcodes auflisten
            while (cursor.moveToNext()) {

                PdfPCell cells = new PdfPCell(new Paragraph(cursor.getString(indexKontingentName), font1));
                // Title cells span all five columns. The barcode cells below span two, so every
                // data row has exactly five cells.
                cells.setColspan(columns); //to marge all columns
                table.addCell(cells);

                PdfPCell cells2 = new PdfPCell(new Paragraph("Barcode"));
                cells2.setColspan(2); //to marge all columns
                table.addCell(cells2);
                table.addCell("Status");
                table.addCell("Einlasszeit");
                table.addCell("Auslasszeit");
                Cursor cursorAnzahl;
                // In SQLite, ((Status & 1) <> 0) returns 1 or 0, which becomes the EinlassStatus
                // column tested below.
                cursorAnzahl = database.rawQuery("SELECT "
                        + " Barcode, ((Status & 1) <> 0) AS EinlassStatus, EingelassenTime,AusgelassenTime "
                        + " FROM Ticket WHERE"
                        + " (KontingentId='" + cursor.getLong(indexKontingentId) + "' OR RabattId='"
                        + cursor.getLong(indexKontingentId) + "' ) "
                        + " AND ((Status & 1) <> 0 "
                        + " OR (Status & 512) <> 0 ) "
                        + " AND VorstellungsId IN ("
                        + GlobalApp.getChoosenPlaySQLList()
                        + " ) ", null);

                int indexbarcodeName = cursorAnzahl.getColumnIndex("Barcode");
                int indexStatus = cursorAnzahl.getColumnIndex("EinlassStatus");
                int indexEinlassTime = cursorAnzahl.getColumnIndex("EingelassenTime");
                int indexAuslassTime = cursorAnzahl.getColumnIndex("AusgelassenTime");

                while (cursorAnzahl.moveToNext()) {
                    PdfPCell cellsA = new PdfPCell(new Paragraph(
                            cursorAnzahl.getString(indexbarcodeName), font2));
                    cellsA.setColspan(2); //to marge all columns
                    table.addCell(cellsA);

                    String Status = "Ausgelassen";
                    // A nonzero EinlassStatus means "Eingelassen". Every other listed ticket has
                    // only the bit of value 512 set and is shown as "Ausgelassen".
                    if (cursorAnzahl.getInt(indexStatus) > 0) {
                        Status = "Eingelassen";
                    }
                    PdfPCell cellsA1 = new PdfPCell(new Paragraph(Status, font2));
                    table.addCell(cellsA1);

                    long EinlassTime = cursorAnzahl.getLong(indexEinlassTime);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm",
                            Locale.GERMANY);
                    // format is given a long, which the formatter reads as epoch milliseconds.
                    // With no time zone set it uses the device's default zone, unlike the UTC
                    // times in addEvents.
                    String Einlasszeit = formatter.format(EinlassTime);
                    PdfPCell cellsA2 = new PdfPCell(new Paragraph(Einlasszeit, font2));
                    table.addCell(cellsA2);
                    long AuslassTime = cursorAnzahl.getLong(indexAuslassTime);

                    String Auslasszeit = formatter.format(AuslassTime);
                    // A leave time earlier than the admit time is left blank. For example, admit
                    // 5000 and leave 0 show an empty cell.
                    if (AuslassTime < EinlassTime) {
                        Auslasszeit = "";
                    }
                    PdfPCell cellsA3 = new PdfPCell(new Paragraph(Auslasszeit, font2));
                    table.addCell(cellsA3);
                }
                cursorAnzahl.close();
            }
            cursor.close();
            aDocument.add(table);
            aDocument.add(Chunk.NEWLINE);
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * Builds a content URI for the public Documents directory through the app's FileProvider and
     * uses it as the picker's starting location.
     */
    public void StatistikPDFAnzeige() {
        File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        Uri path = FileProvider.getUriForFile(this, "de.bratero.smartscan.provider", pdfFile);

        try {

            // The picked document comes back with code 1 and is opened in a viewer by
            // onActivityResult.
            selectPDFUri(path);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No Application Available to View PDF",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system picker for PDF documents. Any failure to start it is shown as a long toast
     * with the exception message.
     */
    private void selectPDFUri(Uri path) {

        try {
            Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("application/pdf");
            getContentIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, path);

            startActivityForResult(getContentIntent, SelectFileId);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a save dialog for Statistik.pdf at the given location, with code 1.
     */
    private void createFile(Uri path) {
        Intent createFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        createFileIntent.setType("application/pdf");
        createFileIntent.putExtra(Intent.EXTRA_TITLE, "Statistik.pdf");
        createFileIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, path);
        startActivityForResult(createFileIntent, CREATE_FILE);
    }

    /**
     * Wakes every 3 seconds and only posts an empty message, so the refresh runs on the handler's
     * thread, not here. The loop ends only when the thread is interrupted during sleep, which
     * onDestroy does.
     */
    @Override
    protected void onDestroy() {
        // Interrupting ends the refresh loop. If the interrupt arrives between sleeps, the flag
        // stays set, so the next sleep throws at once and the loop still stops.
        UpdateBesucherListe.interrupt();
        super.onDestroy();
    }

    /**
     * Created together with the activity and started in onCreate. The anonymous Runnable uses
     * updateStartClient and TAG from this activity.
     */
    Thread UpdateBesucherListe = new Thread(new Runnable() {

        // Each pass sleeps first, so the first refresh comes 3 seconds after start. It only sends
        // message 0; it never touches views itself.
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Common.ExceptionLog(TAG, e);
                    // The break is the only way out of the otherwise endless loop.
                    break;
                }
                updateStartClient.sendEmptyMessage(0);
            }
        }
    });

    /**
     * Made with the no-argument constructor, so it is tied to the looper of the thread that
     * constructs the activity. That lets BesucherUpdater update views.
     */
    private final Handler updateStartClient = new Handler() {
        // Every message, whatever its content, triggers one refresh.
        @Override
        public void handleMessage(Message msg) {
            BesucherUpdater();

        }
    };

    /**
     * Runs on the handler's thread. Each call runs five DatabaseUtils queries and rewrites the
     * matching text views; the per-type counters are not refreshed here.
     */
    public void BesucherUpdater() {

        tvGesamt.setText(String.valueOf(DatabaseUtils
                .getGesamt(this)));
        tvAnwesende.setText(String.valueOf(DatabaseUtils
                .getEingelassene(this)));
        tvNochErwartende.setText(String.valueOf(DatabaseUtils
                .getErwartende(this)));
        tvAusgelassene.setText(String.valueOf(DatabaseUtils
                .getAusgelassene(this)));
        tvGescannt.setText(String.valueOf(DatabaseUtils
                .getGescannt(this)));
    }


    /**
     * Counts KollisionsListe rows of the given user with the bit of value 1 set, with no play
     * filter.
     */
    public int getTrotzdemEin(int anUser_ID) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM KollisionsListe WHERE "
                                    + " ((Status >> 0)%2) = 1"
                                    + " AND user_Id = " + anUser_ID
                            , null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Counts KollisionsListe rows of the given user with the bit of value 1 clear and a nonzero
     * AusgelassenVonId.
     */
    public int getTrotzdemAus(int an_user_ID) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(this);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM KollisionsListe WHERE "
                                    + " ((Status >> 0)%2) = 0"
                                    + " AND AusgelassenVonId != 0 "
                                    + " AND user_Id = " + an_user_ID
                            , null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Counts bit 16 across all ticket types. addBrateRo subtracts the Print@home and Thermo
     * subsets from it.
     */
    public static int getAnuliert(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database.rawQuery("SELECT Count(1) AS Anzahl "
                    + " FROM Ticket WHERE"
                    + " (Status & 16) <> 0 "
                    + " AND VorstellungsId IN ("
                    + GlobalApp
                    .getChoosenPlaySQLList() + " ) "
                    , null);
            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Counts tickets of the chosen plays with the bit of value 32768 set, for all ticket types.
     * addBrateRo subtracts the Print@home and Thermo parts.
     */
    public static int getBlacklist(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database.rawQuery("SELECT Count(1) AS Anzahl "
                    + " FROM Ticket WHERE"
                    + " (Status & 32768) <> 0 "
                    + " AND VorstellungsId IN ("
                    + GlobalApp
                    .getChoosenPlaySQLList() + " ) "
                    , null);
            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Cancelled subset with the bit of value 128 set, used directly in the Print@home row and
     * subtracted in the first row.
     */
    public static int getAnuliertPrintAtHome(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database.rawQuery("SELECT Count(1) AS Anzahl "
                    + " FROM Ticket WHERE"
                    + " (Status & 16) <> 0"
                    + " AND (Status &128) <> 0"
                    + " AND VorstellungsId IN ("
                    + GlobalApp
                    .getChoosenPlaySQLList() + " ) "
                    , null);
            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Blacklisted subset with the bit of value 128 set, used the same way as
     * getAnuliertPrintAtHome.
     */
    public static int getBlacklistPrintAtHome(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database.rawQuery("SELECT Count(1) AS Anzahl "
                    + " FROM Ticket WHERE"
                    + " (Status & 32768) <> 0 "
                    + " AND (Status &128) <> 0"
                    + " AND VorstellungsId IN ("
                    + GlobalApp
                    .getChoosenPlaySQLList() + " ) "
                    , null);
            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * If the permission is missing, it starts the asynchronous request with request code 1 and
     * returns without waiting for the user's answer.
     */
    public boolean isStoragePermissionGranted() {
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return true;
        }
    }

    /**
     * The Thermo row, nine cells with no subtraction. Erfasst is admitted plus let out, and the
     * last column repeats the Thermo total.
     */
    public void addThermo(PdfPTable table) {
        try {


            table.addCell("Thermo");
            table.addCell(getThermoGesamt(this) + "");
            table.addCell(getAnuliertThermo(this)
                    + "/"
                    + getBlacklistThermo(this));
            table.addCell("0");
            table.addCell(getThermoGesamtBezahlt(this) + "");
            table.addCell(getThermoAnwesende(this) + "");
            table.addCell(getThermoAusgelassene(this) + "");
            table.addCell((getThermoAnwesende(this) + getThermoAusgelassene(this)) + "");
            table.addCell(getThermoGesamt(this) + "");
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * Counts tickets with RohlingNr 0, KontingentId 0 and the bit of value 1048576 set. Bits
     * 65536, 32, 16, 32768 and 128 must be clear.
     */
    public static int getThermoGesamt(StatisticsActivity Statistik) {
        Cursor cursor;

        int gesamt = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE"
                                    + " RohlingNr = 0 "
                                    + " AND KontingentId = 0 "

                                    + " AND (Status &65536) = 0"

                                    + " AND (Status &32) = 0"
                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND (Status &128) = 0"
                                    + " AND (Status &1048576) <> 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) ", null);

            int indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            gesamt = cursor.getInt(indexAnzahl);

            cursor.close();

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }

        return gesamt;
    }

    /**
     * Same filter as getThermoGesamt, and the bits of value 1 and 512 must also be clear, so only
     * tickets neither admitted nor let out are counted.
     */
    public static int getErwarteteThermo(StatisticsActivity Statistik) {
        Cursor cursor;

        int gesamt = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE"
                                    + " RohlingNr = 0 "
                                    + " AND KontingentId = 0 "

                                    + " AND (Status &65536) = 0"

                                    + " AND (Status &32) = 0"
                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND (Status &128) = 0"


                                    + " AND (Status &1) = 0"
                                    + " AND (Status &512) = 0"

                                    + " AND (Status &1048576) <> 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) ", null);

            int indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            gesamt = cursor.getInt(indexAnzahl);
            cursor.close();

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }

        return gesamt;
    }


    /**
     * Paid Thermo tickets need the bit of value 2 set. Unlike getThermoGesamt, bits 65536 and 32
     * are not excluded.
     */
    public static int getThermoGesamtBezahlt(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE "
                                    + " " +
                                    "RohlingNr = 0 "
                                    + " AND (Status & 2) <> 0 "

                                    + " AND (Status &128) = 0"
                                    + " AND (Status &16) = 0 AND (Status &32768) = 0"
                                    + " AND (Status &1048576) <> 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) "
                                    + " AND KontingentId = 0 ", null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Cancelled tickets (bit of value 16) with RohlingNr 0, KontingentId 0 and the bit of value
     * 128 clear. The bit 1048576 is not required here.
     */
    public static int getAnuliertThermo(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database.rawQuery("SELECT Count(1) AS Anzahl "
                    + " FROM Ticket WHERE "
                    + " RohlingNr = 0 "
                    + " AND (Status & 16) <> 0 "
                    + " AND (Status &128) = 0"
                    + " AND VorstellungsId IN ("
                    + GlobalApp
                    .getChoosenPlaySQLList() + " ) "
                    + " AND KontingentId = 0 ", null);
            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Blacklisted tickets (bit of value 32768) with the same RohlingNr, KontingentId and bit-128
     * filter as getAnuliertThermo.
     */
    public static int getBlacklistThermo(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database.rawQuery("SELECT Count(1) AS Anzahl "
                    + " FROM Ticket WHERE "
                    + " RohlingNr = 0 "
                    + " AND (Status & 32768) <> 0 "
                    + " AND (Status &128) = 0"
                    + " AND VorstellungsId IN ("
                    + GlobalApp
                    .getChoosenPlaySQLList() + " ) "
                    + " AND KontingentId = 0 ", null);
            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Admitted Thermo tickets: the bit of value 1 set, the bit of value 4 clear, RohlingNr 0,
     * KontingentId 0, the bit of value 128 clear and the bit of value 1048576 set.
     */
    public int getThermoAnwesende(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE"
                                    + " RohlingNr = 0 "
                                    + " AND ((Status >> 0)%2) = 1 "
                                    + "  AND ((Status >> 2)%2) = 0 "
                                    + " AND KontingentId = 0"
                                    + " AND (Status &128) = 0"
                                    + " AND (Status &1048576) <> 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) "
                            , null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Let-out Thermo tickets: the bit of value 512 set, a nonzero AusgelassenVonId, the bit of
     * value 4 clear, KontingentId 0, the bit 8388608 clear and the bit 1048576 set.
     */
    public int getThermoAusgelassene(StatisticsActivity Statistik) {
        Cursor cursor;

        int indexAnzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(Statistik);
            cursor = database
                    .rawQuery(
                            "SELECT Count(1) AS Anzahl "
                                    + " FROM Ticket WHERE"
                                    + " ((Status >> 9)%2) = 1 "
                                    + " AND AusgelassenVonId != 0 "
                                    + " AND ((Status >> 2)%2) = 0 "
                                    + " AND KontingentId = 0"
                                    + " AND (Status &8388608) = 0"

                                    + " AND (Status &1048576) <> 0"

                                    + " AND VorstellungsId IN ("
                                    + GlobalApp
                                    .getChoosenPlaySQLList() + " ) "
                            , null);

            indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            indexAnzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            indexAnzahl = 0;
        }

        return indexAnzahl;
    }

    /**
     * Counts tickets of the chosen plays with the bit of value 16384 set. On failure it returns 0
     * and logs the error.
     */
    public static int getConflicted(StatisticsActivity Statistik) {
        Cursor cursor;

        int anzahl = 0;

        try {
            SQLiteDatabase database = GlobalApp.getDatabase(
                    Statistik);
            cursor = database.rawQuery("SELECT Count(1) AS Anzahl "
                    + " FROM Ticket WHERE"
                    + " (Status &16384) <> 0"
                    + " AND VorstellungsId IN ("
                    + GlobalApp
                    .getChoosenPlaySQLList() + " ) "
                    , null);

            int indexAnzahl = cursor.getColumnIndex("Anzahl");
            cursor.moveToFirst();

            anzahl = cursor.getInt(indexAnzahl);
            cursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
        }

        return anzahl;
    }

}
