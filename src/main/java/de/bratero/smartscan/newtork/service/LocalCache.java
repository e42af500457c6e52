/*
 * Keeps a local SQLite copy of ticket data in step with a web service, running as an Android
 * Service with a background worker thread. onStartCommand reads the server URL, an event key and a
 * session string from the database, then starts the Updater thread when the ServicesDaten auto
 * flag is "true". Each Update pass walks the chosen plays, uploads ticket rows whose Status lacks
 * the STATUS_SERVERDEF bit in packages, and merges each JSON answer into the Ticket, Rabatt,
 * Kontingent, Kunden, VVK and Clients tables. A static instance reference, the FORCE_STOP
 * broadcast and the volatile forceStop flag coordinate starting and stopping across the main
 * thread and the worker. Progress is reported by broadcasts, and bound clients reach the service
 * object through CachBinder.
 */
package de.bratero.smartscan.newtork.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import de.bratero.BuildConfig;
import de.bratero.smartscan.CachedPlay;
import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.models.AuthenticationListe;
import de.bratero.smartscan.models.DatabaseClient;
import de.bratero.smartscan.models.Kontingente;
import de.bratero.smartscan.models.Kunden;
import de.bratero.smartscan.models.VVK;
import de.bratero.smartscan.models.rabatt;
import de.bratero.smartscan.models.tickets;
import de.bratero.smartscan.newtork.Session;
import de.bratero.smartscan.util.Common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCache extends Service {
    /**
     * Path appended to httpUrl in Update, followed by "?session=" and the current session string,
     * to form the upload endpoint.
     */
    private static final String url = "Services/BarcodeService/update/";
    /**
     * Broadcast action names prefixed with the class name. FORCE_STOP is consumed by Receiver,
     * SERVICE_STOPPED is sent when the worker loop ends, SERVICE_UPDATED is sent after each
     * Update, and GOT_ALL_TICKETS is sent once per instance.
     */
    public static final String GOT_ALL_TICKETS = LocalCache.class.getName() + ".GOT_ALL_TICKETS", GOT_TICKETS = LocalCache.class.getName() + ".GOT_TICKETS", SERVICE_UPDATED = LocalCache.class.getName() + ".SERVICE_UPDATED", FORCE_STOP = LocalCache.class.getName() + ".FORCE_STOP", SERVICE_STOPPED = LocalCache.class.getName() + ".SERVICE_STOPPED";
    private static final String TAG = LocalCache.class.getSimpleName();

    /**
     * EXTRA_BLOCK is read once in onStartCommand to decide whether the first Update pass runs
     * inside a database transaction.
     */
    public static final String EXTRA_TICKETS = "TICKETS", EXTRA_SOLD_TICKETS = "SOLD_TICKETS", EXTRA_BLOCK = "BLOCK";

    ArrayList<String> VorstellungsIdListe = new ArrayList<>();
    /**
     * Set in Listerstellen from the Key column of the last row of the Events table.
     */
    int Key = 0;

    /**
     * Obtained in onStartCommand and used to fetch the session string in Listerstellen and before
     * every package upload.
     */
    Session session;
    /**
     * Holds "true" when no ServicesDaten row has VorstellungsId 0, otherwise that row's Auto
     * column as text. Only the exact string "true" starts the worker thread.
     */
    String isAutoClick;

    /**
     * Appended as a query parameter to every upload URL. It is refreshed in Listerstellen and
     * again before each package is sent.
     */
    String sessionString = "";
    long SessionZeit;
    /**
     * Update interval in seconds. The start intent sets it, and the worker then overwrites it from
     * shared preferences at the top of every loop.
     */
    int intervall = 3;
    /**
     * Duration in milliseconds of the latest Update call. It is written by the worker thread,
     * hence volatile.
     */
    volatile long lastUpdate;

    public String httpUrl;

    /**
     * Guards the one-time setup in onStartCommand, which can run several times for one service
     * object. The setup starts UpdateStart, and a Thread can be started only once.
     */
    private boolean initialized = false;

    private volatile boolean alive = false;

    /**
     * Ensures GOT_ALL_TICKETS is broadcast only after the first pass that finishes all plays
     * without an exception.
     */
    private boolean gotAll = false;
    /**
     * When true, the next Update wraps its writes in a transaction and then clears this flag, so
     * only that first pass is transactional.
     */
    private boolean blockOnUpdate = false;

    /**
     * Set by Receiver and onDestroy on the main thread and read by the worker loop. Volatile makes
     * the change visible across threads.
     */
    private volatile boolean forceStop = false;

    private Receiver rec = new Receiver();
    private Updater updater = new Updater();
    /**
     * The worker thread is created with the service object. It is started at most once, from
     * Listerstellen.
     */
    private Thread UpdateStart = new Thread(updater);

    public boolean isBlockOnUpdate() {
        return blockOnUpdate;
    }

    /**
     * Worker loop that runs Update, then sleeps so that one cycle lasts about the configured
     * interval. It exits when stop() is called or forceStop is set.
     */
    public class Updater implements Runnable {
        /**
         * Separate from the outer alive flag. stopService clears it through stop(), while the
         * broadcast path uses forceStop instead.
         */
        private volatile boolean alive = true;

        public void stop() {
            alive = false;
        }

        @Override
        public void run() {
            try {
                //noinspection LoopConditionNotUpdatedInsideLoop
                while (this.alive && !LocalCache.this.forceStop) {
                    // Re-reading the preference on every cycle lets an interval change take effect
                    // on the next cycle without restarting the service.
                    LocalCache.this.intervall = PreferenceManager.getDefaultSharedPreferences(LocalCache.this)
                            .getInt(LocalCache.this.getResources().getString(R.string.key_settings_general_interval), LocalCache.this.getResources().getInteger(R.integer.default_key_settings_general_interval));

                    Log.d("LocalCache.Update", "Starting update");
                    long time = System.currentTimeMillis();
                    LocalCache.this.Update();
                    LocalCache.this.lastUpdate = System.currentTimeMillis() - time;

                    long sleep;
                    // Example with intervall 3, which gives 3000 ms: an update taking 800 ms gives
                    // 800 + 2000 < 3000, so the loop sleeps 2200 ms. An update taking 1500 ms
                    // fails the test and sleeps a flat 5000 ms. A negative duration, from the
                    // clock going backwards, also falls to 5000.
                    if (LocalCache.this.lastUpdate >= 0 && LocalCache.this.lastUpdate + 2000 < LocalCache.this.intervall * 1000L) {
                        sleep = LocalCache.this.intervall * 1000L - LocalCache.this.lastUpdate;
                    } else {
                        sleep = 5000;
                    }

                    Log.d("LocalCache.Update", "Stopping update, time: " + Long.toString(LocalCache.this.lastUpdate) + " | to sleep: " + sleep);
                    // Stop requests are only seen after this sleep ends, so a stop can wait up to
                    // one full sleep. An interrupt here jumps straight to the catch and skips the
                    // reset, broadcast and stopSelf below.
                    Thread.sleep(sleep);
                }

                this.alive = false;

                // Clears the static reference only if it still points at this object, because a
                // newer service may already have replaced it.
                if (LocalCache.instance == LocalCache.this) {
                    LocalCache.instance = null;
                }

                LocalCache.this.sendBroadcast(new Intent(LocalCache.SERVICE_STOPPED));
                LocalCache.this.stopSelf();
                Log.e(TAG, "Forced Stop");
            } catch (InterruptedException e) {
                Common.ExceptionLog(TAG, e);
            }
        }
    }

    /**
     * Registered without export in onStartCommand and unregistered in onDestroy. Its only job is
     * to turn a FORCE_STOP broadcast into the forceStop flag.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocalCache.FORCE_STOP.equals(intent.getAction())) {
                forceStop = true;
            }
        }

    }

    /**
     * The most recently created or started service object. The static startService and stopService
     * methods consult it to avoid duplicate starts.
     */
    private static LocalCache instance = null;

    /**
     * Sends the start intent only while no instance is recorded. Extras such as the interval or
     * EXTRA_BLOCK on a second call are therefore dropped while a service runs.
     */
    public static void startService(Context context, Intent intent) {
        if (instance == null) {
            Log.d(TAG, "START");
            context.startService(intent);
        }
    }

    /**
     * instance is cleared right away and the service is stopped, so startService starts a new
     * service before this one's thread has exited.
     */
    public static void stopService(Context context) {
        // Stops the worker flag first, then clears instance, then broadcasts FORCE_STOP for the
        // Receiver. stopService then triggers onDestroy, which also sets forceStop. The loop still
        // finishes its current sleep before it exits.
        if (instance != null) {
            Intent broadcast = new Intent(FORCE_STOP);
            instance.updater.stop();
            instance = null;
            context.sendBroadcast(broadcast);
            context.stopService(new Intent(context, LocalCache.class));
            Log.d(TAG, "STOP");
        }
    }

    @Override
    public void onCreate() {

        // Stops any earlier service object still recorded, so the static reference tracks a single
        // live service.
        if (instance != null && instance != this) {
            instance.stopSelf();
        }

        instance = this;

        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeats the onCreate handover because start commands can reach an object that did not
        // pass through onCreate as the recorded instance.
        if (instance != null && instance != this) {
            instance.stopSelf();
        }

        instance = this;

        session = GlobalApp.getSession(3000);

        // The intent can be null, so the interval extra is applied only when present. The default
        // comes from the integer resource.
        if (intent != null) {
            this.intervall = intent.getIntExtra(getResources().getString(R.string.key_settings_general_interval), getResources().getInteger(R.integer.default_key_settings_general_interval));
        }

        // The first start command reads EXTRA_BLOCK, registers the receiver and builds the local
        // state. Later commands only refresh the session and interval.
        if (!this.initialized) {
            if (intent != null) {
                this.blockOnUpdate = intent.getBooleanExtra(EXTRA_BLOCK, false);
            }
            this.alive = true;
            ContextCompat.registerReceiver(this, this.rec, new IntentFilter(FORCE_STOP), ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "Create List");
            // KontingentListe only opens the database. Listerstellen then loads the URL and
            // session and may start the worker.
            KontingentListe();
            Listerstellen();
            Log.d(TAG, "Create List ---------------------------------------------------------------------------------");
            this.initialized = true;
        } else {
            Log.d(TAG, "Already initialized");
        }

        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // another startService call arrives.
        return START_NOT_STICKY;
    }

    public LocalCache() {
        super();
    }

    @Override
    public void onDestroy() {
        // Setting forceStop here makes the worker loop exit at its next check even if stopService
        // was never called.
        this.alive = false;
        unregisterReceiver(this.rec);
        this.forceStop = true;
        super.onDestroy();
    }

    /**
     * One-time setup: reads the server URL from the first LogDaten row, the event key from the
     * last Events row, and a session. It then starts the worker when the auto flag is "true". Any
     * exception is logged and the worker stays unstarted.
     */
    public void Listerstellen() {
        try {
            SQLiteDatabase db = GlobalApp.getDatabase(this);

            String log = "SELECT * FROM LogDaten";
            Cursor cc = db.rawQuery(log, null);
            int urlCol = cc.getColumnIndex("Url");
            // If LogDaten is empty, the getString below throws on the empty cursor. The catch then
            // ends setup without starting the worker.
            cc.moveToFirst();

            this.httpUrl = cc.getString(urlCol);

            String eventsQuery = "Select * from Events";
            Cursor cKey = db.rawQuery(eventsQuery, null);
            // With no Events row, setup stops here after closing both cursors. No session is
            // fetched and the worker is not started.
            if (!cKey.moveToLast()) {
                cKey.close();
                cc.close();
                return;
            }

            this.Key = cKey.getInt(cKey.getColumnIndex("Key"));
            cKey.close();

            // The session string fetched here is used for the first upload URL. SessionZeit
            // records when it was obtained.
            AuthenticationListe AutenKey = session.getLocalSession(this, this.httpUrl, false, true);
            this.sessionString = AutenKey.AuthenticationObjectResult.Session;
            this.SessionZeit = System.currentTimeMillis();

            // The row with VorstellungsId 0 carries the Auto setting for the whole service.
            String autom = "Select * from ServicesDaten WHERE VorstellungsId = 0";
            Cursor cAuto = db.rawQuery(autom, null);
            int AutoCount = cAuto.getColumnIndex("Auto");

            int Intervall = cAuto.getColumnIndex("Intervall");
            cAuto.moveToFirst();

            // A missing row counts as auto-update on.
            if (cAuto.getCount() == 0) this.isAutoClick = "true";
            else
                this.isAutoClick = cAuto.getString(AutoCount);

            cAuto.close();

            // The URL is read again from the still-open LogDaten cursor, and a null column value
            // falls back to the default address.
            this.httpUrl = cc.getString(urlCol);
            if (this.httpUrl == null) this.httpUrl = "http://www.scanservice.example/";

            // A null Auto column makes this equals call throw. The catch below then ends setup
            // without starting the worker.
            if (this.isAutoClick.equals("true")) {
                this.UpdateStart.start();
                Log.d(TAG, "Service Started");
            } else {
                Log.d(TAG, "Liste wurde erstellet");
            }
            // This close is skipped if anything above throws, because it is not in a finally
            // block.
            cc.close();
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
            Log.e("Error", "Error", e);
        }

    }

    /**
     * Posts an update request with an empty ticket list, Timestamp 0 and a limit of 50 barcodes to
     * url + webservice + "/". It returns the raw response body without checking the HTTP status.
     */
    public String getPostTicketsTabelle(String url, String webservice, int VorstellungsId)
            throws JSONException, ClientProtocolException, IOException {
        JSONObject obj = new JSONObject();
        JSONObject updateObject = new JSONObject();
        updateObject.putOpt("Tickets", new JSONArray());
        updateObject.put("Timestamp", 0);
        updateObject.put("VorstellungsId", VorstellungsId);
        updateObject.put("GetMaxBarcodes", 50);
        obj.put("UpdateListe", updateObject);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url + webservice + "/");

        StringEntity input = new StringEntity(obj.toString());

        postRequest.setHeader("Content-type", "application/json");
        // Parentheses are stripped from the version, model and fingerprint so they cannot break
        // the bracketed part of the "SS-AD/version/code (model fingerprint)" header.
        postRequest.setHeader("User-Agent",
                String.format("SS-AD/%s (%s %s)",
                        BuildConfig.VERSION_NAME.replaceAll("[)(]", "") + "/" + BuildConfig.VERSION_CODE,
                        Build.MODEL.replaceAll("[)(]", ""),
                        Build.FINGERPRINT.replaceAll("[)(]", "")));

        postRequest.setEntity(input);

        HttpResponse responseServer = httpClient.execute(postRequest);

        return EntityUtils.toString(responseServer.getEntity());

    }

    @SuppressWarnings("static-method")
    public InputStream getConnectionStream(String url) {
        // response from GET request
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(request);

            int status = response.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK) {
                Log.w(this.getClass().getSimpleName(), "Error " + status + " for URL " + url);
                return null;
            }

            return response.getEntity().getContent();

        } catch (IOException e) {
            Common.ExceptionLog(TAG, e);
            request.abort();
            Log.w(this.getClass().getSimpleName(), "Error for URL " + url, e);
        }

        return null;

    }

    public int getCurrentIntervall() {
        return this.intervall;
    }

    /**
     * Returns the highest stored Timestamp for one play. Update sends it with every package as the
     * device's sync point. A query error leaves the result at 0.
     */
    public long getMaxTimestampByVorstellungsId(long VorstellungsId) {
        Cursor c = null;
        int TimestampCol;
        long Timestamp = 0;
        try {
            SQLiteDatabase db = GlobalApp.getDatabase(this);

            // MAX yields exactly one row even when no tickets match. In that case its column is
            // NULL, which getLong reads as 0.
            String query = "SELECT MAX(Timestamp) as Timestamp FROM Ticket WHERE VorstellungsId =" + VorstellungsId;
            c = db.rawQuery(query, null);
            TimestampCol = c.getColumnIndex("Timestamp");
            c.moveToFirst();
            if (c.getCount() != 0) {

                Log.d(TAG, "Tickettime(" + VorstellungsId + ") " + c.getString(TimestampCol));

                Timestamp = c.getLong(TimestampCol);

            }
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        } finally {
            if (c != null)
                c.close();
        }

        return Timestamp;

    }

    /**
     * Returns the device clock in milliseconds. It is attached to each uploaded ticket as
     * ServerTime.
     */
    public long getCurrentServerMilliseconds() {

        return System.currentTimeMillis();
    }

    /**
     * Upserts server tickets into Ticket, keyed by normalized barcode. A null or empty list does
     * nothing. PlatzInfo rows are written only when a barcode is first inserted.
     */
    private void updateTickets(int VorstellungsId, List<tickets> ticketsFromServer, SQLiteDatabase db) {
        if (ticketsFromServer == null) return;

        Log.d(TAG, "Tickets: " + ticketsFromServer.size());
        if (ticketsFromServer.isEmpty()) return;

        for (tickets CRM : ticketsFromServer) {

            String EingelassenTime;
            String AusgelassenTime;

            EingelassenTime = "";
            if (CRM.EingelassenTime != null) {

                // Extracts the number from the server's date form. For example,
                // "/Date(12345+0200)/" becomes "12345", and "/Date(12345)/" also becomes "12345".
                // Text without this pattern is stored unchanged.
                EingelassenTime = Pattern.compile("\\/(Date\\((.*?)(\\+.*)?\\))\\/").matcher(CRM.EingelassenTime).replaceAll("$2");

            }

            AusgelassenTime = "";
            if (CRM.AusgelassenTime != null) {

                AusgelassenTime = Pattern.compile("\\/(Date\\((.*?)(\\+.*)?\\))\\/").matcher(CRM.AusgelassenTime).replaceAll("$2");
            }

            // The row, the lookup and PlatzInfo use the trimmed, lower-cased barcode.
            String barcode = CRM.Barcode.trim().toLowerCase();

            ContentValues ticket = new ContentValues();
            ticket.put("VorstellungsId", VorstellungsId);
            ticket.put("Barcode", barcode);
            ticket.put("RabattId", CRM.RabattId);
            // OR-ing STATUS_SERVERDEF marks the row as matching the server, so Update's upload
            // query, which selects rows without this bit, skips it.
            ticket.put("Status", CRM.Status | BarcodescanMainActivity.STATUS_SERVERDEF);
            ticket.put("EingelassenVonId", CRM.EingelassenVonId);
            ticket.put("AusgelassenVonId", CRM.AusgelassenVonId);
            ticket.put("EingelassenTime", EingelassenTime);
            ticket.put("AusgelassenTime", AusgelassenTime);
            ticket.put("Timestamp", CRM.Timestamp);
            ticket.put("RohlingNr", CRM.RohlingNr);
            ticket.put("KontingentId", CRM.KontingentId);
            ticket.put("KontingentName", CRM.KontingentName);
            ticket.put("AnnulierungsGrund", CRM.AnnullierungsGrund);
            ticket.put("AuftragsId", CRM.AuftragsId);
            ticket.put("LieferkundeId", CRM.LieferkundeId);
            ticket.put("MitarbeiterId", CRM.MitarbeiterId);
            ticket.put("Abo", CRM.Abo);
            ticket.put("Gedruckt", CRM.Gedruckt);
            ticket.put("GedrucktVonId", CRM.GedrucktVonId);
            ticket.put("ZahlungsArt", CRM.ZahlungsArt);
            ticket.put("ZahlungsArtId", CRM.ZahlungsArtId);

            String sql = "SELECT Barcode FROM Ticket WHERE Barcode=? ";
            Cursor ticketBarcodeCursor = db.rawQuery(sql, new String[]{barcode});

            ticketBarcodeCursor.moveToFirst();
            // An existing barcode is updated in place. Its PlatzInfo row is left unchanged,
            // because seat data is only added on insert.
            if (ticketBarcodeCursor.getCount() != 0) {
                db.update("Ticket", ticket, "Barcode = ?", new String[]{barcode});
            } else {
                db.insert("Ticket", null, ticket);

                // A PlatzInfo TicketId of 0 means no seat data is stored for the ticket.
                if (CRM.PlatzInfo.TicketId != 0) {
                    ContentValues platzInfo = new ContentValues();

                    platzInfo.put("Barcode", barcode);
                    platzInfo.put("Bereich", CRM.PlatzInfo.Bereich);
                    platzInfo.put("PK", CRM.PlatzInfo.PK);
                    platzInfo.put("Platz", CRM.PlatzInfo.Platz);
                    platzInfo.put("Reihe", CRM.PlatzInfo.Reihe);
                    platzInfo.put("Seite", CRM.PlatzInfo.Seite);
                    platzInfo.put("TicketId", CRM.PlatzInfo.TicketId);
                    platzInfo.put("Unterbereich", CRM.PlatzInfo.Unterbereich);

                    db.insert("PlatzInfo", null, platzInfo);
                }
            }

            ticketBarcodeCursor.close();
        }

        Log.d(TAG, "Tickets-----------------------------------------");
    }

    /**
     * Upserts discounts by Id. An exception stops the loop, so the remaining discounts in the list
     * are skipped, and the exception is only printed.
     */
    private void updateDiscounts(List<rabatt> discountsFromServer, SQLiteDatabase db) {

        try {
            for (rabatt discount : discountsFromServer) {

                ContentValues rabatt = new ContentValues();
                rabatt.put("Id", discount.Id);
                rabatt.put("Rabatt", discount.Rabatt);


                String sql = "SELECT Id FROM Rabatt WHERE Id = ? ";
                Cursor discountIdCursor = db.rawQuery(sql, new String[]{"" + discount.Id});
                discountIdCursor.moveToFirst();
                if (discountIdCursor.getCount() != 0) {
                    db.update("Rabatt", rabatt, "Id = ?", new String[]{"" + discount.Id});
                } else {
                    db.insert("Rabatt", null, rabatt);
                }

                discountIdCursor.close();

            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Upserts client rows keyed by the pair of play id and UserId, with LastSeen converted like
     * the ticket times. A UserId of 0 is never inserted, but an existing row with that id is still
     * updated.
     */
    private void updateClients(int VorstellungsId, List<DatabaseClient> clients, SQLiteDatabase db) {

        for (DatabaseClient userC : clients) {
            String lastSeen = null;
            if (userC.LastSeen != null) {

                lastSeen = Pattern.compile("\\/(Date\\((.*?)(\\+.*)?\\))\\/").matcher(userC.LastSeen).replaceAll("$2");
            }

            ContentValues valueClient = new ContentValues();
            valueClient.put("LastSeen", lastSeen);
            valueClient.put("UserId", userC.UserId);
            valueClient.put("VorstellungsId", VorstellungsId);
            Log.d(TAG, "Got Client: " + VorstellungsId + "," + userC.UserId + "," + lastSeen);

            // The ids are concatenated into the SQL as numbers, unlike the parameter binding used
            // for tickets and discounts.
            String save = "SELECT UserId FROM Clients WHERE VorstellungsId = " + VorstellungsId + " AND UserId = " + userC.UserId;
            Cursor cur = db.rawQuery(save, null);
            cur.moveToFirst();
            if (cur.getCount() != 0) {
                Log.d(TAG, "Update Client: " + VorstellungsId + "," + userC.UserId + "," + lastSeen);
                db.update("Clients", valueClient, "VorstellungsId = " + VorstellungsId + " AND UserId = " + userC.UserId, null);
            } else {

                if (userC.UserId != 0) {
                    Log.d(TAG, "Insert Client: " + VorstellungsId + "," + userC.UserId + "," + lastSeen);
                    db.insert("Clients", null, valueClient);
                }

            }
            cur.close();

        }
    }

    /**
     * Upserts presale rows by Id, using the same select-then-update-or-insert pattern as the other
     * merge methods.
     */
    private void updatePresale(List<VVK> presale, SQLiteDatabase db) {

        for (VVK presaleCRM : presale) {
            ContentValues values = new ContentValues();
            values.put("Id", presaleCRM.Id);
            values.put("Name", presaleCRM.Name);
            values.put("Ort", presaleCRM.Ort);
            values.put("Timestamp", presaleCRM.Timestamp);


            String sql = "SELECT Id FROM VVK WHERE Id = " + presaleCRM.Id;
            Cursor cur = db.rawQuery(sql, null);
            cur.moveToFirst();
            if (cur.getCount() != 0) {
                db.update("VVK", values, "Id = " + presaleCRM.Id, null);
            } else {
                db.insert("VVK", null, values);
            }
            cur.close();
        }
    }

    /**
     * Upserts customer rows by Id. Each row keeps its VVKId as sent by the server.
     */
    private void updateCustomers(List<Kunden> customers, SQLiteDatabase db) {

        for (Kunden kunden : customers) {
            ContentValues values = new ContentValues();
            values.put("Id", kunden.Id);
            values.put("Nachname", kunden.Nachname);
            values.put("Vorname", kunden.Vorname);
            values.put("Strasse", kunden.Strasse);
            values.put("Timestamp", kunden.Timestamp);
            values.put("VVKId", kunden.VVKId);

            String sql = "SELECT Id FROM Kunden WHERE Id = " + kunden.Id;
            Cursor cur = db.rawQuery(sql, null);
            cur.moveToFirst();
            if (cur.getCount() != 0) {
                db.update("Kunden", values, "Id = " + kunden.Id, null);
            } else {
                db.insert("Kunden", null, values);
            }
            cur.close();
        }

    }

    /**
     * Upserts contingents by Id. It then clears KontingentListe when the server sent at least as
     * many contingents as that table holds.
     */
    private void updateContingents(List<Kontingente> contingents, SQLiteDatabase db) {

        Log.d(TAG, "Got contingents:" + contingents.size());

        for (Kontingente contingent : contingents) {
            Log.d(TAG, "contingent:" + contingent.Name + "," + contingent.Id);
            ContentValues contingentValues = new ContentValues();
            contingentValues.put("Id", contingent.Id);
            contingentValues.put("TestRegex", contingent.TestRegex);
            contingentValues.put("Name", contingent.Name);
            contingentValues.put("PotentzelleTickets", contingent.PotentzelleTickets);
            contingentValues.put("BekannteTickets", contingent.BekannteTickets);
            contingentValues.put("Timestamp", contingent.Timestamp);
            contingentValues.put("Ausgegeben", contingent.Ausgegeben);
            contingentValues.put("Gedruckte", contingent.Gedruckte);
            contingentValues.put("VVKZahlen", contingent.VVKZahlen);


            String sql = "SELECT Id,TestRegex,Name FROM Kontingent WHERE Id = ?";
            Cursor contingentCursor = db.rawQuery(sql, new String[]{"" + contingent.Id});

            contingentCursor.moveToFirst();
            if (contingentCursor.getCount() != 0) {
                Log.d(TAG, "Update contingent " + contingent.Id + "," + contingent.Name + "," + contingent.TestRegex);
                db.update("Kontingent", contingentValues, "Id = ?", new String[]{"" + contingent.Id});
            } else {
                Log.d(TAG, "Insert contingent " + contingent.Id + "," + contingent.Name + "," + contingent.TestRegex);
                db.insert("Kontingent", null, contingentValues);
            }

            contingentCursor.close();
        }
        String countAll = "SELECT * FROM KontingentListe";
        Cursor cur = db.rawQuery(countAll, null);
        int CountColi = cur.getCount();
        cur.close();

        // For example, 3 received against 2 listed rows clears the table, while 1 received against
        // 2 rows keeps it. An empty list against an empty table runs the delete as a no-op.
        if (contingents.size() >= CountColi) {

            String delet = "DELETE FROM KontingentListe";
            db.execSQL(delet);

            Log.e(TAG, "Clear KontingentListe");
        }

        Log.d(TAG, "Got contingents -----------------------------------------------------------------------------------------------------------------------");
    }

    /**
     * Splits the ticket cursor into packages of at most maxBarcodes JSON tickets, each with the
     * contingents it introduces. The method closes the cursor. It returns null on a JSONException,
     * which makes the caller's use of the result throw and end the pass.
     */
    private TicketPackage[] ticketsToJsonArrays(int maxBarcodes, Cursor tickets, SQLiteDatabase db) {

        try {
            TicketPackage[] result;
            JSONObject obj = new JSONObject();
            int BarcodeCol = tickets.getColumnIndex("Barcode");
            int StatusCol = tickets.getColumnIndex("Status");
            int RabattIdCol = tickets.getColumnIndex("RabattId");
            int IdKontigentCol = tickets.getColumnIndex("KontingentId");
            int AusgelassenVonIdCol = tickets.getColumnIndex("AusgelassenVonId");
            int AusgelassenTimeCol = tickets.getColumnIndex("AusgelassenTime");
            int EingelassenVonIdCol = tickets.getColumnIndex("EingelassenVonId");
            int EingelassenTimeCol = tickets.getColumnIndex("EingelassenTime");
            // With no tickets, the else branch still returns one empty package, so Update sends
            // one request per round just to fetch server changes.
            if (tickets.getCount() > 0) {
                int packages = 1;

                if (tickets.getCount() > maxBarcodes) {
                    // Ceiling division. For example, 450 tickets with a limit of 200 gives 450 /
                    // 200 = 2, plus 1 for the remainder of 50, so 3 packages of 200, 200 and 50.
                    // Exactly 400 gives 2.
                    packages = tickets.getCount() / maxBarcodes + (((tickets.getCount() % maxBarcodes) != 0) ? 1 : 0);
                }
                result = new TicketPackage[packages];

                tickets.moveToFirst();
                // contingents already sent in an earlier package are not sent again
                ArrayList<Long> sentKontingentIds = new ArrayList<>();
                // The outer loop advances package_nr for each package. The inner loop resets
                // ticketsRead and moves the shared cursor, so each package continues where the
                // previous one stopped.
                for (int package_nr = 0, ticketsRead = 0; !tickets.isAfterLast(); package_nr++) {
                    TicketPackage ticketPackage = new TicketPackage();
                    JSONArray ticketsArray = new JSONArray();
                    JSONArray contingentsArray = new JSONArray();
                    for (ticketsRead = 0; !tickets.isAfterLast() && ticketsRead < maxBarcodes; tickets.moveToNext(), ticketsRead++) {

                        long ServerTime = getCurrentServerMilliseconds();

                        JSONObject ticketObject = new JSONObject();

                        ticketObject.put("Barcode", tickets.getString(BarcodeCol));
                        // STATUS_ANDROID is OR-ed into the uploaded status so the server receives
                        // the ticket's stored Status with that bit set.
                        ticketObject.put("Status", tickets.getLong(StatusCol) | BarcodescanMainActivity.STATUS_ANDROID);
                        ticketObject.put("RabattId", tickets.getLong(RabattIdCol));
                        ticketObject.put("EingelassenVonId", tickets.getInt(EingelassenVonIdCol));
                        ticketObject.put("AusgelassenVonId", tickets.getInt(AusgelassenVonIdCol));
                        // Times are wrapped back into the "/Date(n)/" form, the reverse of the
                        // regex used when storing server tickets.
                        ticketObject.put("EingelassenTime", "/Date(" + tickets.getLong(EingelassenTimeCol) + ")/");
                        ticketObject.put("AusgelassenTime", "/Date(" + tickets.getLong(AusgelassenTimeCol) + ")/");
                        ticketObject.put("ServerTime", ServerTime);

                        Log.d(TAG, "Loading up Ticket:" + tickets.getString(BarcodeCol) + "," + tickets.getLong(IdKontigentCol));
                        // A ticket's contingent is looked up first in Kontingent, with
                        // KontingentListe as the fallback when Kontingent has no match.
                        Cursor FindKontigent = db.rawQuery("SELECT * FROM Kontingent WHERE Id = " + tickets.getInt(IdKontigentCol), null);
                        Cursor FindKontigentListe = db.rawQuery("SELECT * FROM KontingentListe WHERE Id = " + tickets.getInt(IdKontigentCol), null);
                        int kontingentNameCol = FindKontigent.getColumnIndex("Name");
                        int IdKontigentIdCol = FindKontigent.getColumnIndex("Id");

                        Log.d(TAG, "Have contingents: " + (FindKontigentListe.getCount() + FindKontigent.getCount()));

                        FindKontigent.moveToFirst();

                        if (FindKontigent.getCount() > 0) {

                            do {
                                // Because of the sentKontingentIds check, only the first ticket of
                                // each contingent, across all packages, gets KontingentId and
                                // KontingentName in its JSON.
                                if (!sentKontingentIds.contains(FindKontigent.getLong(IdKontigentIdCol))) {
                                    JSONObject currentContingent = new JSONObject();

                                    currentContingent.put("Name", FindKontigent.getString(kontingentNameCol));
                                    currentContingent.put("Id", FindKontigent.getLong(IdKontigentIdCol));
                                    currentContingent.put("Timestamp", 0);


                                    ticketObject.put("KontingentId", FindKontigent.getLong(IdKontigentIdCol));
                                    ticketObject.put("KontingentName", FindKontigent.getString(kontingentNameCol));
                                    sentKontingentIds.add(FindKontigent.getLong(IdKontigentIdCol));
                                    contingentsArray.put(currentContingent);



                                    Log.d(TAG, "Loading up Contingent:" + FindKontigent.getString(kontingentNameCol) + "," + FindKontigent.getLong(IdKontigentIdCol));
                                }

                            } while (FindKontigent.moveToNext());

                        } else {

                            // The fallback reads the KontigentName column and sends an empty
                            // TestRegex. It is not de-duplicated, so each ticket using it adds
                            // another copy of the contingent to the package.
                            int KontigentListeName = FindKontigentListe.getColumnIndex("KontigentName");
                            int KontigentListeId = FindKontigentListe.getColumnIndex("Id");
                            if (FindKontigentListe.getCount() > 0) {

                                FindKontigentListe.moveToFirst();
                                JSONObject currentContingent = new JSONObject();

                                currentContingent.put("Name", FindKontigentListe.getString(KontigentListeName));
                                currentContingent.put("Id", FindKontigentListe.getLong(KontigentListeId));
                                currentContingent.put("TestRegex", "");
                                currentContingent.put("Timestamp", 0);

                                ticketObject.put("KontingentId", FindKontigentListe.getLong(KontigentListeId));
                                ticketObject.put("KontingentName", FindKontigentListe.getString(KontigentListeName));
                                contingentsArray.put(currentContingent);
                                Log.d(TAG, "Loading up Contingent:" + FindKontigentListe.getString(KontigentListeName) + "," + FindKontigentListe.getLong(KontigentListeId));
                            }

                        }
                        Log.d(TAG, "Have contingents-----------------------------------------------------------------------------------------------");
                        FindKontigent.close();
                        FindKontigentListe.close();

                        ticketsArray.put(ticketObject);

                    }

                    ticketPackage.setContingents(contingentsArray);
                    ticketPackage.setTicketList(ticketsArray);

                    result[package_nr] = ticketPackage;
                }


            } else {
                result = new TicketPackage[1];

                result[0] = new TicketPackage();
                result[0].setTicketList(new JSONArray());
                result[0].setContingents(new JSONArray());
            }

            tickets.close();
            return result;

        } catch (JSONException e) {
            Common.ExceptionLog(TAG, e);
        }

        return null;
    }

    /**
     * Updates Database.
     * Sends tickets that need to be Synced to server, checks locally available plays
     * and requests a list of tickets, updates local Tickets.
     * Uses an SQL transaction while blockOnUpdate is set.
     */
    public void Update() {
        // One sync pass. The start of the method comment is already given above. A failure inside
        // the play loop ends the whole pass, but SERVICE_UPDATED is still broadcast afterwards.
        SQLiteDatabase db = null;

        try {
            Log.d(TAG, "start Update ------------------------------");

            db = GlobalApp.getDatabase(this);

            ArrayList<CachedPlay> cl = GlobalApp.getChoosenPlays();

            if (cl != null && cl.size() != 0) {//If a play is selected

                // Iterating over a shallow copy keeps the loop independent of changes to the
                // shared chosen-play list during the pass.
                @SuppressWarnings("unchecked")
                ArrayList<CachedPlay> chooselist = (ArrayList<CachedPlay>) cl.clone();

                //send, receive & apply changes
                boolean moreTicketsAvailable;

                //Get the URL
                String log = "SELECT * FROM LogDaten";
                Cursor cc = db.rawQuery(log, null);
                int urlCol = cc.getColumnIndex("Url");
                cc.moveToFirst();
                // The URL is re-read on every pass, falling back to the default address when
                // LogDaten is empty.
                if (cc.getCount() != 0) {
                    this.httpUrl = cc.getString(urlCol);
                } else {
                    this.httpUrl = "http://www.scanservice.example/";
                }

                if (this.isBlockOnUpdate()) {
                    // A non-exclusive transaction lets other connections keep reading while this
                    // pass writes.
                    db.beginTransactionNonExclusive();
                }
                try {

                    for (CachedPlay p : chooselist) {

                        moreTicketsAvailable = true;

                        // Each round uploads every package for one play. The play keeps being
                        // polled while each response returns a full 1000 tickets.
                        while (moreTicketsAvailable) {

                            //prepare http connection
                            HttpClient httpClient = new DefaultHttpClient();
                            // The URL is built before the session refresh below, so this request
                            // carries the session string from the previous fetch.
                            HttpPost postRequest = new HttpPost(this.httpUrl + url + "?session=" + this.sessionString);

                            //Get TicketData from local DB
                            JSONObject obj = new JSONObject();
                            JSONObject updateObject = new JSONObject();

                            long lastTimestamp = this.getMaxTimestampByVorstellungsId(p.getId());

                            // Only rows without the STATUS_SERVERDEF bit are uploaded. Rows merged
                            // from server answers carry that bit and are excluded.
                            String getTickets = "SELECT * FROM Ticket WHERE VorstellungsId=" + p.getId() + " AND (Status & " + BarcodescanMainActivity.STATUS_SERVERDEF + " ) = 0";

                            Cursor tickets = db.rawQuery(getTickets, null);
                            tickets.moveToFirst();

                            // Uploads go in packages of 200, while GetMaxBarcodes below asks the
                            // server for up to 1000 tickets per answer.
                            TicketPackage[] packages = ticketsToJsonArrays(200, tickets, db);

                            int i = 0;

                            // all packages are sent before checking for more tickets
                            while (i < packages.length) {

                                TicketPackage tpackages = packages[i];
                                JSONArray contingents = tpackages.getContingents();
                                JSONArray jarray = tpackages.getTicketList();
                                Log.d(TAG, "Sending: package " + i + " contains " + jarray.length() + " tickets and " + contingents.length() + " contingents");

                                // updateObject and obj are reused across packages. Every key is
                                // overwritten, so each request carries only the current package.
                                updateObject.putOpt("Kontingente", contingents);
                                updateObject.putOpt("Tickets", jarray);
                                updateObject.put("Timestamp", lastTimestamp);
                                updateObject.put("VorstellungsId", p.getId());
                                // This limit of 1000 must stay equal to the size check further
                                // down, which decides whether more tickets remain.
                                updateObject.put("GetMaxBarcodes", 1000);


                                Log.d(TAG, "GetMaxBarcodes : " + 1000 + "(" + this.intervall + "," + this.lastUpdate + ")");

                                //put it in httpRequest
                                obj.put("UpdateListe", updateObject);

                                //Get SessionString
                                AuthenticationListe authlist = this.session.getLocalSession(this, this.httpUrl, false, true);

                                // The session is refreshed before each package, and the new value
                                // is used by the next request built in this loop.
                                this.sessionString = authlist.AuthenticationObjectResult.Session;

                                String requestString = obj.toString();
                                if (requestString.length() <= 500) {
                                    Log.d(TAG, "Request: " + requestString);
                                } else {
                                    Log.d(TAG, "Request: " + requestString.substring(0, 500) + "...");
                                }

                                //Send request, get response
                                StringEntity input = new StringEntity(requestString);
                                postRequest.setHeader("Content-Type", "application/json");

                                postRequest.setHeader("User-Agent",
                                        String.format("SS-AD/%s (%s %s)",
                                                BuildConfig.VERSION_NAME.replaceAll("[)(]", "") + "/" + BuildConfig.VERSION_CODE,
                                                Build.MODEL.replaceAll("[)(]", ""),
                                                Build.FINGERPRINT.replaceAll("[)(]", "")));

                                postRequest.setEntity(input);

                                HttpResponse response = httpClient.execute(postRequest);

                                StatusLine status = response.getStatusLine();
                                // A non-200 answer throws and is caught by the inner catch. The
                                // remaining packages and plays are then skipped for this pass, and
                                // GOT_ALL_TICKETS is not sent.
                                if (status.getStatusCode() != HttpStatus.SC_OK) throw new IOException(status.getReasonPhrase());

                                String responseString = EntityUtils.toString(response.getEntity());

                                Gson gson = new Gson();
                                if (responseString.length() <= 500) {
                                    Log.d(TAG, "Response: " + responseString);
                                } else {
                                    Log.d(TAG, "Response: " + responseString.substring(0, 500) + "...");
                                }
                                // The server answers with UpdateV2Result; rename it so it maps onto UpdateResult
                                AuthenticationListe update = gson.fromJson(responseString.replace("UpdateV2Result", "UpdateResult"), AuthenticationListe.class);

                                //handle json response
                                if (update == null) {
                                    Log.e(TAG, "update object is null means response is empty");
                                    moreTicketsAvailable = false;
                                } else {
                                    //update local current timestamp
                                    ContentValues aktuelleZeit = new ContentValues();
                                    aktuelleZeit.put("zeit", System.currentTimeMillis());
                                    // Records the time of the last usable response in Aktuellezeit
                                    // row 1.
                                    db.update("Aktuellezeit", aktuelleZeit, "id = " + "'" + 1 + "'", null);//updaten

                                    ContentValues values = new ContentValues();
                                    if (update.UpdateResult.IsPrintAtHome != null) {
                                        values.put("IsPrintAtHome", update.UpdateResult.IsPrintAtHome);
                                    } else {
                                        values.put("IsPrintAtHome", false);
                                    }
                                    if (update.UpdateResult.Message != null) {
                                        String UpdateMessage = "INSERT INTO Message(message)VALUES(?);";
                                        db.execSQL(UpdateMessage, new Object[]{update.UpdateResult.Message});
                                    }
                                    if (update.UpdateResult.Tickets != null) {
                                        this.updateTickets(p.getId(), update.UpdateResult.Tickets, db);
                                        // A single short answer ends the round. For example, with
                                        // 3 packages where the second answer holds 400 tickets,
                                        // the flag stays false and the third package is the last
                                        // one sent for this play.
                                        if (update.UpdateResult.Tickets.size() < 1000) {
                                            moreTicketsAvailable = false;
                                        }
                                    } else {
                                        moreTicketsAvailable = false;
                                    }

                                    if (update.UpdateResult.Rabatte != null) {
                                        this.updateDiscounts(update.UpdateResult.Rabatte, db);
                                    }

                                    if (update.UpdateResult.Kontingente != null) {
                                        this.updateContingents(update.UpdateResult.Kontingente, db);
                                    }

                                    if (update.UpdateResult.Kunden != null) {
                                        this.updateCustomers(update.UpdateResult.Kunden, db);
                                    }
                                    if (update.UpdateResult.VVK != null) {
                                        this.updatePresale(update.UpdateResult.VVK, db);
                                    }
                                    if (update.UpdateResult.Clients != null) {
                                        this.updateClients(p.getId(), update.UpdateResult.Clients, db);
                                    }
                                }

                                Log.d(TAG, "Sending --------------------------------------------------------------------------------");
                                ++i;
                            }
                            //release tickets list
                            tickets.close();
                        }// End while(moreTicketsAvailable)
                    }//end for(plays)

                    // The broadcast is reached only when every chosen play finished without an
                    // exception. After that, gotAll stays true for this service object.
                    if (!this.gotAll) {
                        Log.d(TAG, "gotAll broadcast");
                        this.gotAll = true;
                        Intent intent = new Intent(GOT_ALL_TICKETS);
                        intent.putExtra("gotAll", this.gotAll);
                        sendBroadcast(intent);
                    }

                } catch (Exception ex) {
                    Common.ExceptionLog(TAG, ex, "Update failed");
                } finally {
                    // When a transaction is open, it is marked successful even after an exception,
                    // so rows merged before a failure are kept. Clearing blockOnUpdate makes later
                    // passes run without a transaction.
                    if (this.isBlockOnUpdate()) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        this.blockOnUpdate = false;
                    }

                    cc.close();
                }
            }

            // Sent after every pass, including passes with no chosen play, unless an exception
            // escapes before this line.
            sendBroadcast(new Intent(SERVICE_UPDATED));

        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        } finally {
            Log.d(TAG, "Update unlocked.");
        }
        Log.d(TAG, "end Update -----------------------------------------------------");
    }

    /**
     * Only opens the database, so later code finds it ready. A failure is logged and does not stop
     * onStartCommand.
     */
    public void KontingentListe() {
        try {
            GlobalApp.getDatabase(this);
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and every binder hands out this same service object.
        return new CachBinder();
    }

    /**
     * Binder whose only job is to return the running LocalCache, giving bound components direct
     * access to its public methods.
     */
    public class CachBinder extends Binder {

        public LocalCache getService() {
            return LocalCache.this;
        }

    }
}
