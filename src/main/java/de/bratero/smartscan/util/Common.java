/*
 * Static helpers used across the app: the table names used in queries, bit operations on long
 * status masks, and exception reports appended to a text file on external storage. removeStatus
 * and setStatus return a new mask and leave the argument alone, so callers must store the result.
 * ExceptionLog writes to SmartScan/Logfile.txt and then to Logcat. It catches IOException and any
 * other Exception itself, so the caller does not get one back.
 */
package de.bratero.smartscan.util;

import android.os.Environment;
import android.util.Log;

import de.bratero.smartscan.activity.BarcodescanMainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Arrays;

public final class Common {

    private static final String TAG = Common.class.getSimpleName();
    public static final String DB_TABLE_LOGDATEN = "LogDaten",
            DB_TABLE_KONTIGENTLISTE = "KontingentListe",
            DB_TABLE_VVK = "VVK",
            DB_TABLE_CONTINGENT = "Kontingent",
            DB_TABLE_PLATZINFO = "PlatzInfo",
            DB_TABLE_KUNDE = "Kunden",
            DB_TABLE_TICKET = "Ticket",
            DB_TABLE_EVENTS = "Events",
            DB_TABLE_RABATT = "Rabatt",
	        DB_TABLE_SERVICEDATEN = "ServicesDaten",
            DB_TABLE_AKTUELLEZEIT = "Aktuellezeit",
            DB_TABLE_MESSAGE = "Message",
	        DB_TABLE_BARCODELOG = "BarcodeLog",
		    DB_TABLE_KOLLISIONSLISTE = "KollisionsListe";
    
    public static final long MAX_SESSION_TIME_MS = 3600000; //3600000ms entsprechen 60min

    private static long _SessionTime;
    private static String _Session = "";

    private static boolean cacheRuns = false;

    /**
     * Entfernt die Bits eines Status
     *
     * @param Status Der aktuelle Status
     * @param Bit    Die zu entfernenden Bits bspw. STATUS_EINGELASSEN
     * @return New long. It's your own problem, if you save this in the old long as well you know ;_;
     */
    public static long removeStatus(long Status, long Bit)
    {
        // Example: Status 0b0111 and Bit 0b0010 overlap, so 0b0111 & ~0b0010 = 0b0101 is returned.
        // Bit 0b1000 shares no bit, so 0b0111 is returned unchanged.
        if ((Status & Bit) == 0) {
            return Status; // kein Änderungsbedarf, Bit war schon nicht gesetzt
        } else {
            // Bit ist gesetzt: logisches UND mit umgekehrter Bitmaske
            long temp = Status & (~Bit);
            // Only removing exactly STATUS_SERVERDEF is logged, before and after the change, which
            // records each time that flag is cleared.
            if ((Bit == BarcodescanMainActivity.STATUS_SERVERDEF) && ((Status & BarcodescanMainActivity.STATUS_SERVERDEF)!=0)) {
                Log.e(TAG, "Status("+Status+") is STATUS_SERVERDEF");
                if((temp & BarcodescanMainActivity.STATUS_SERVERDEF)==0)
                    Log.e(TAG, "Status("+temp+") is nomore STATUS_SERVERDEF");
            }
            return temp;
        }
    }

    public static void ExceptionLog(String TagFromCaller, Exception e){
        // Info stays null, so no Info line is written to the file.
        ExceptionLog(TagFromCaller, e, null);
    }

    public static void ExceptionLog(String TagFromCaller, Exception ex, String Info) {
        StackTraceElement[] trace = null;
        BufferedWriter LogFile = null;
        try {
            String PfadExternerSpeicher = Environment.getExternalStorageDirectory().toString();

            File Ordner = new File(PfadExternerSpeicher + "/SmartScan");
            // Creates the folder on first use. Its result is not checked, so a failure shows up as
            // an exception from the FileWriter, which the handlers below catch.
            Ordner.mkdirs();
            File file = new File(Ordner, "Logfile.txt");
            // Append mode keeps earlier entries; each call adds a blank line, a date-time stamp
            // and the report.
            LogFile = new BufferedWriter(new FileWriter(file, true));
            LogFile.newLine();

            LogFile.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
            LogFile.newLine();

            if (ex != null) {
                trace = ex.getStackTrace();
                LogFile.append("Exception occured : " + ex.getClass().getName());
                if (Info != null)
                LogFile.append("\nInfo: "+ Info + "\n");
                // A null cause prints as "null", and the whole stack trace goes on one line
                // through Arrays.toString.
                LogFile.append("Caused: " + ex.getCause() + "\n" +
                (trace == null ? "StackTraceElement[] is null" : Arrays.toString(trace)));
            }
            else
                LogFile.append("given exception is null !!");

            LogFile.newLine();
            // This runs only after the file write succeeds, since an exception above jumps
            // straight to the catch blocks.
            Log.e(TagFromCaller, Info, ex);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // LogFile is null when opening failed, so only a writer that was opened is flushed and
            // closed.
            if (null != LogFile) {
                try {
                    LogFile.flush();
                    LogFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static boolean checkStatus(long aktuellerStatus, long zuPrüfenderStatus) {
        // True if any one bit of the second mask is set, not only if all are: 0b0110 against
        // 0b0011 gives true.
        if ((aktuellerStatus & zuPrüfenderStatus) != 0)
            return true;
        else
            return false;
    }

    public static boolean contains(int mainStatus, int isStatus) {
        // Int form of checkStatus, testing the AND result with > 0.
        return((mainStatus & isStatus ) > 0);
    }
    /**
     * Setzt das Bit für den Status
     *
     * @param mainStatus Der aktuelle Status
     * @param isStatus   Der zu setzende Status z.B. STATUS_EINGELASSEN
     * @return New long, make sure you overwrite the one you've send in here <(")
     */
    public static long setStatus(long mainStatus, long isStatus) {
        // OR adds bits and keeps the others; a bit that is already set changes nothing, e.g.
        // 0b0101 | 0b0100 = 0b0101.
        return mainStatus | isStatus;
    }

}
