/*
 * Counts tickets for the chosen performances. GlobalApp.getChoosenPlaySQLList supplies their ids,
 * which are pasted into each query's IN clause. getEingelassene and getAusgelassene count by
 * Status bits and AusgelassenVonId. getGesamt adds the tickets without a contingent to the totals
 * from getKontingente, and getGescannt and getErwartende combine these counts. Failures are logged
 * through Common.ExceptionLog and a number is still returned: 0, or for getKontingente the sum
 * reached so far.
 */
package de.bratero.smartscan.util;

import android.content.Context;
import android.database.Cursor;

import de.bratero.smartscan.GlobalApp;

public class DatabaseUtils {
    private static final String TAG = DatabaseUtils.class.getSimpleName();

    public static int getEingelassene(Context contextAPP){
        Cursor dbCursor;
        int Ergebnis = 0;

        try {
            // Bit 0 of Status set and bit 4 clear: Status 1 counts, 17 and 16 do not. Count(1)
            // returns one row even when nothing matches, so moveToFirst finds a row.
            dbCursor = GlobalApp.getDatabase(contextAPP).rawQuery("SELECT Count(1) AS Anzahl " +
                    " FROM Ticket WHERE  ((Status >> 0)%2) = 1  AND  ((Status >> 4)%2) = 0 " +
                    " AND VorstellungsId IN ("+GlobalApp.getChoosenPlaySQLList()+" ) ", null);
            int anzahlCol = dbCursor.getColumnIndex("Anzahl");
            dbCursor.moveToFirst();
            Ergebnis = dbCursor.getInt(anzahlCol);
            dbCursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            Ergebnis = 0;
        }
        return Ergebnis;
    }

    public static int getAusgelassene(Context contextAPP){
        Cursor dbCursor;
        int Ergebnis = 0;

        try {
            // Bit 0 clear plus a nonzero AusgelassenVonId. These rows can't also be counted by
            // getEingelassene, which needs bit 0 set.
            dbCursor = GlobalApp.getDatabase(contextAPP).rawQuery("SELECT Count(1) AS Anzahl " +
                    " FROM Ticket WHERE  ((Status >> 0)%2) = 0  AND AusgelassenVonId != 0 " +
                    " AND VorstellungsId IN ("+GlobalApp.getChoosenPlaySQLList()+" ) ", null);
            int anzahlCol = dbCursor.getColumnIndex("Anzahl");
            dbCursor.moveToFirst();
            Ergebnis = dbCursor.getInt(anzahlCol);
            dbCursor.close();
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            Ergebnis = 0;
        }
        return Ergebnis;
    }

    public static int getGescannt(Context contextAPP){
        // Two separate queries; if one fails, only its part counts as 0.
        return getAusgelassene(contextAPP)+getEingelassene(contextAPP);
    }

    public static int getErwartende(Context contextAPP){
        int Ergebnis = 0;

        try {
            // Example: getGesamt 100, getEingelassene 40 and getAusgelassene 5 give 55. Both
            // counts are queried again here, apart from any earlier call.
            Ergebnis = getGesamt(contextAPP)-getEingelassene(contextAPP)-getAusgelassene(contextAPP);
        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex, "While counting expected barcodes");
            Ergebnis = 0;
        }
        return Ergebnis;
    }


    public static int getGesamt(Context contextAPP) {
        Cursor dbCursor;
        int iReturn = 0;

        // Counts rows only for tickets with KontingentId 0 and none of the masked bits. Tickets in
        // a contingent come in instead through the totals from getKontingente.
        try {
            // 8486964 ist die Maske der Sonderstati
            dbCursor = GlobalApp.getDatabase(contextAPP).rawQuery("SELECT Count(1) AS Anzahl " +
                    " FROM Ticket WHERE KontingentId = 0 " +
                    " AND (Status & 8486964) = 0 " +
                    " AND VorstellungsId IN ("+GlobalApp.getChoosenPlaySQLList()+" ) ", null);
            int anzahlCol = dbCursor.getColumnIndex("Anzahl");
            dbCursor.moveToFirst();
            iReturn = dbCursor.getInt(anzahlCol);
            dbCursor.close();
            
            // If getKontingente fails, it logs the error and returns its partial sum, which is
            // still added here.
            iReturn += DatabaseUtils.getKontingente(contextAPP);

        } catch (Exception ex) {
            Common.ExceptionLog(TAG, ex);
            iReturn = 0;
        }
        return iReturn;
    }

    public static int getKontingente(Context contextAPP){
        Cursor dbCursor; // Container for cursor
        int Ergebnis = 0;
        try {
            // DISTINCT * drops only rows that match in every column. PotentzelleTickets is summed
            // over the rest: rows of 10 and 25 give 35, and an empty table gives 0.
            dbCursor = GlobalApp.getDatabase(contextAPP).rawQuery("SELECT DISTINCT * FROM Kontingent", null);
            int TicketCol = dbCursor.getColumnIndex("PotentzelleTickets");

            while(dbCursor.moveToNext()){
                Ergebnis += dbCursor.getInt(TicketCol);
            }
            dbCursor.close();
        } catch(Exception ex)
        {
            Common.ExceptionLog(TAG, ex);
        }
        return Ergebnis;
    }
}
