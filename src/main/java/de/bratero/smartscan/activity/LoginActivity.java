/*
 * Drives the login screen: it prefills stored credentials, sends the login request, and routes the
 * user on once the server answers. requestSession reads the fields and starts an asynchronous
 * session request, then registers a Receiver. The Receiver checks the authentication result and
 * calls login. login saves the credentials in the single-row LogDaten table and requests the
 * organizer list for the new session. When that list arrives, getmehrVeranstalter parses it, and
 * the Receiver opens OrganzierListActivity if there is more than one organizer, otherwise
 * EventListActivity.
 */
package de.bratero.smartscan.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.appreg.ActivityRegistry;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.dialog.MultiDialog;
import de.bratero.smartscan.models.AuthenticationListe;
import de.bratero.smartscan.models.VeranstalterListe;
import de.bratero.smartscan.newtork.Session;
import de.bratero.smartscan.newtork.SessionResult;
import de.bratero.smartscan.util.Common;
import de.bratero.smartscan.util.Show;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {

    public static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Last authentication answer; its AuthenticationObjectResult supplies the session id used in
     * the organizer URL and the UserId handed to GlobalApp.
     */
    private AuthenticationListe listBenutzerDaten;
    public String Benutzer, Pass;
    public EditText etBenutzername, etPassword, etURL, etINTERVALL;
    private CheckBox Zugangsdaten;
    private AlertDialog.Builder alertbox, alertBoxAlteDatenLoeschen;
    /**
     * Server base URL that request paths are appended to; URLchange normalizes it so that it ends
     * with "/".
     */
    public String strUrlName;
    private SQLiteDatabase myDB = null;

    private String defaultAddress = "http://www.scanhost.example/";
    private String domaine;

    private Session session;

    /**
     * Set by the Receiver from the ACTION_GOT_STREAM_STRING broadcast; getmehrVeranstalter reads
     * it, so it must be assigned before that call.
     */
    private SessionResult<String> organizeResult;

    private Receiver receiver;

    private VeranstalterListe availableOrganizers = new VeranstalterListe();

    /**
     * Static flag, so other classes can read whether the last organizer check found more than one
     * organizer; reset to false at the start of every check.
     */
    public static Boolean ChooseOrganizer = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ActivityRegistry.register(this);

        Zugangsdaten = (CheckBox) findViewById(R.id.checkZugangsdaten);

        etBenutzername = (EditText) findViewById(R.id.benutzerText1);
        etPassword = (EditText) findViewById(R.id.passwordText2);

        GlobalApp globalApp = (GlobalApp) getApplication();
        globalApp.setEinstellungPrintHome(false);

        alertbox = new AlertDialog.Builder(this);

        final String[] predefinedHosts = getResources().getStringArray(R.array.settings_host);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the saved server address if there is one; otherwise the first entry of
        // settings_host, or defaultAddress when that array is empty.
        strUrlName = preferences.getString(getResources().getString(R.string.key_settings_network_server_address),
                predefinedHosts.length > 0 ? predefinedHosts[0] : defaultAddress);

        try {

            SQLiteDatabase db = GlobalApp.getDatabase(this);


            // Creates the table on first start so that the query below finds an empty table
            // instead of failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS LogDaten (Benutzername VARCHAR, Password VARCHAR,Url VARCHAR,Zugangsdaten VARCHAR);");

            Cursor cc = db.rawQuery("Select * from LogDaten", null);

            cc.moveToFirst();

            // login() drops and refills LogDaten with one row, so only the first row matters here.
            if (cc.getCount() > 0) {
                int position1Zugangsdaten = cc.getColumnIndex("Zugangsdaten");
                int position0Benutzername = cc.getColumnIndex("Benutzername");
                String Zustand = cc.getString(position1Zugangsdaten);
                // Zugangsdaten holds String.valueOf(checkbox state), so "true" means the user
                // chose to remember the password; otherwise only the user name is restored.
                if (Zustand.equals("true")) {
                    int position2 = cc.getColumnIndex("Password");

                    Benutzer = cc.getString(position0Benutzername);
                    Pass = cc.getString(position2);

                    etBenutzername.setText(Benutzer);

                    SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(this);
                    strUrlName = preferences2.getString(getResources().getString(R.string.key_settings_network_server_address),
                            predefinedHosts.length > 0 ? predefinedHosts[0] : defaultAddress);

                    etPassword.setText(Pass);

                    Zugangsdaten.setChecked(true);

                } else {

                    Benutzer = cc.getString(position0Benutzername);

                    etBenutzername.setText(Benutzer);

                }
            } else {

                // With no stored row, the fields are still empty here, so both values start as
                // empty strings.
                Benutzer = etBenutzername.getText().toString();
                Pass = etPassword.getText().toString();

            }


            cc.close();

        } catch (Exception e) {

            // Any database failure is only logged; the screen then opens with empty fields.
            Common.ExceptionLog(TAG, e);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    public void onClick(View v) {
        // The login view id starts a session request the same way as the login menu item below.
        switch (v.getId()) {
            case R.id.login:
                requestSession();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            case R.id.itemURLaendern: {

                final String[] predefinedHosts = getResources().getStringArray(R.array.settings_host);

                // Builds a yes/no dialog with the predefined hosts as a list above a free-text
                // address field.
                ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.choose_url, null);
                MultiDialog.Builder builder = new MultiDialog.Builder(this, root);
                builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_VIEW, MultiDialog.TYPE_HEAD_TITLE);
                builder.setTitle(getResources().getString(R.string.choose_url));

                ListView lvPredefined = (ListView) root.findViewById(R.id.predefined);
                List<String> adapterList = new ArrayList<String>();
                for (int i = 0; i < predefinedHosts.length; i++) {
                    adapterList.add(predefinedHosts[i]);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.text, adapterList);
                lvPredefined.setAdapter(adapter);

                final EditText edt = (EditText) root.findViewById(R.id.address);
                // With no current address, the first predefined host is shown as a starting
                // suggestion.
                if (strUrlName.isEmpty()) {
                    edt.setText(predefinedHosts[0]);
                } else {
                    edt.setText(strUrlName);
                }

                lvPredefined.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> p, View v, int po, long id) {
                        // Tapping a predefined host copies its text into the address field; the
                        // user still has to confirm with the positive button.
                        if (v instanceof TextView) {
                            edt.setText(((TextView) v).getText());
                        }
                    }
                });

                builder.addListener(new MultiDialog.OnPositive() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        String value = edt.getText().toString();
                        if (!value.startsWith("http://") && !value.startsWith("https://")) {
                            value = "http://" + value;
                        }
                        if (!value.endsWith("/")) {
                            value += "/";
                        }
                        URLchange(value);

                    }
                });


                builder.show();

                break;
            }
            case R.id.login: {
                requestSession();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a login: it validates the input, checks connectivity, then fires the session request
     * whose answer arrives through the Receiver.
     */
    public void requestSession() {
        Benutzer = etBenutzername.getText().toString();
        Pass = etPassword.getText().toString();

        // Stops with a cancelable info dialog if user name, password or server address is empty;
        // no request is sent.
        if (Benutzer.isEmpty() || Pass.isEmpty() || strUrlName.isEmpty()) {
            Show.info(getResources().getString(R.string.error), getResources().getString(R.string.login_error_empty_fields), this).show().setCancelable(true);
            return;
        }
        if (!isOnline()) {
            Show.info(getResources().getString(R.string.error), getResources().getString(R.string.no_internet_connection), this).show().setCancelable(false);
        } else {
            // One Receiver instance is reused across attempts, so onDestroy can always unregister
            // the same object.
            if (null == receiver) {
                receiver = new Receiver();
            }
            // Timeout of 30000 ms, i.e. 30 seconds, for the recreated session.
            int timeout = 30000;
            session = GlobalApp.recreateSession(timeout);
            session.getSession(this, this.Benutzer, this.Pass, strUrlName, true, false);
            // The receiver is registered after the request is started and listens for
            // ACTION_GOT_SESSION; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            ContextCompat.registerReceiver(this, receiver, new IntentFilter(Session.ACTION_GOT_SESSION),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Runs after a successful authentication. It persists the credentials and checkbox state, then
     * requests the organizer list for the session. The Receiver is already registered for
     * ACTION_GOT_STREAM_STRING when this is called.
     */
    public void login() {
        listBenutzerDaten = session.getSession(this, this.Benutzer, this.Pass, strUrlName, false, true).getResult();
        String userSession = null;
        if (null != listBenutzerDaten) {
            userSession = listBenutzerDaten.AuthenticationObjectResult.Session;
        }

        try {

            myDB = GlobalApp.getDatabase(this);


            // Dropping and recreating the table leaves LogDaten with exactly the one row inserted
            // below, which is the row onCreate reads on the next start.
            myDB.execSQL("DROP TABLE IF EXISTS LogDaten;");


            myDB.execSQL("CREATE TABLE IF NOT EXISTS LogDaten (Benutzername VARCHAR, Password VARCHAR,Url VARCHAR,Zugangsdaten VARCHAR);");

            // Values are bound as parameters; the checkbox state is stored as the text "true" or
            // "false", which onCreate compares against.
            myDB.execSQL("INSERT INTO LogDaten (Benutzername,Password,Url,Zugangsdaten) VALUES (?,?,?,?);",
                    new Object[]{this.Benutzer, this.Pass, strUrlName, String.valueOf(Zugangsdaten.isChecked())});

        } catch (Exception e) {

            Log.e("Error", "Error", e);

        }

        // Reads the server address back from the row just written, so domaine equals strUrlName at
        // this point.
        Cursor cc = myDB.rawQuery("Select * from LogDaten", null);

        cc.moveToFirst();

        int position0Url = cc.getColumnIndex("Url");

        domaine = cc.getString(position0Url);
        cc.close();

        String sessionId = listBenutzerDaten.AuthenticationObjectResult.Session;
        String url = domaine + "Services/BarcodeService/organizer/?session=" + sessionId;

        session.getConnectionStreamString(this, url, true, false);

    }

    /**
     * Makes strU the current server address and saves it under the server-address preference;
     * commit writes synchronously, so the value is stored before the method goes on.
     */
    public void URLchange(String strU) {
        strUrlName = strU;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(getResources().getString(R.string.key_settings_network_server_address), strU).commit();
        try {

            myDB = GlobalApp.getDatabase(this);
            ContentValues newValues = new ContentValues();
            newValues.put("Url", strUrlName);
            myDB.update("LogDaten", newValues, "Url=?", new String[]{strUrlName});

        } catch (Exception e) {

            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * Reports whether the Ticket table holds any row; it returns false for an empty table and also
     * when the query throws.
     */
    public Boolean Datenvorhanden() {

        Boolean Vorhanden = false;

        try {

            SQLiteDatabase db = GlobalApp.getDatabase(this);

            Cursor cc = db.rawQuery("SELECT * FROM Ticket", null);

            cc.moveToFirst();

            if ((cc.getCount() == 0)) {
                Vorhanden = false;

            } else {
                Vorhanden = true;
            }


            cc.close();

        } catch (Exception e) {

            Common.ExceptionLog(TAG, e);
        }

        return Vorhanden;

    }

    /**
     * Empties eight local data tables in sequence. There is no try block, so a failing statement
     * throws to the caller and leaves the tables after it untouched.
     */
    public void AlleAlteDatenLoeschen() {
        SQLiteDatabase db = GlobalApp.getDatabase(this);
        db.execSQL("DELETE FROM Ticket ;");
        db.execSQL("DELETE FROM Rabatt ;");
        db.execSQL("DELETE FROM PlatzInfo ;");
        db.execSQL("DELETE FROM VVK ;");
        db.execSQL("DELETE FROM Kunden ;");
        db.execSQL("DELETE FROM Kontingent ;");
        db.execSQL("DELETE FROM Events ;");
        db.execSQL("DELETE FROM ServicesDaten;");
    }

    /**
     * Decides whether the user must pick an organizer: it parses organizeResult and returns true
     * only when it lists more than one organizer. It returns false when no authentication result
     * is available, when parsing yields null, or when an exception occurs before the flag is set.
     */
    public boolean getmehrVeranstalter() {
        try {
            ChooseOrganizer = false;
            SQLiteDatabase db = GlobalApp.getDatabase(this);
            Cursor cc = db.rawQuery("Select * from LogDaten", null);
            cc.moveToFirst();
            int position0Benutzername = cc.getColumnIndex("Benutzername");
            int position0Password = cc.getColumnIndex("Password");

            cc.getString(position0Benutzername);
            cc.getString(position0Password);
            cc.close();

            listBenutzerDaten = session.getSession(this, Benutzer, Pass, strUrlName, false, true).getResult();
            if (null == listBenutzerDaten) {
                return false;
            }
            // organizeResult must already hold the organizer response, which the Receiver assigns
            // just before calling this method.
            String organizers = organizeResult.getResult();

            // Renaming the key lets Gson map the response onto the VeranstalterResult field of
            // VeranstalterListe.
            VeranstalterListe veranstalter = new Gson().fromJson(organizers.replace("VeranstalterV2Result", "VeranstalterResult"), VeranstalterListe.class);
            availableOrganizers = veranstalter;
            if (null == availableOrganizers) {
                return false;
            }

            // Example: two organizers set the flag and lead to the selection list; one or zero go
            // straight to the event list.
            if (availableOrganizers.VeranstalterResult.size() > 1) {
                ChooseOrganizer = true;

            } else {
                ChooseOrganizer = false;

            }

        } catch (Exception e) {
            e.printStackTrace();
            Common.ExceptionLog(TAG, e);

        }

        return ChooseOrganizer.booleanValue();
    }

    /**
     * Handles the two asynchronous answers in order: first the session (ACTION_GOT_SESSION), then
     * the organizer list (ACTION_GOT_STREAM_STRING).
     */
    public class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Session.ACTION_GOT_SESSION.equals(action)) {
                // Unregisters before handling, so each registration serves exactly one broadcast;
                // the next step registers again if it needs to.
                unregisterReceiver(this);
                SessionResult<AuthenticationListe> result;
                result = (SessionResult<AuthenticationListe>) intent.getSerializableExtra(Session.EXTRA_AUTHENTICATION);

                // Accepts only a successful result whose RechteGruppeId lies between 1 and 10;
                // e.g. 5 passes, while 0 or 11 take the no-rights branch below.
                if (result.getErrorcode() == SessionResult.ERROR_NO && (result.getResult().AuthenticationObjectResult.RechteGruppeId < 11 && result.getResult().AuthenticationObjectResult.RechteGruppeId > 0)) {
                    listBenutzerDaten = result.getResult();
                    // Registers for the organizer answer before login() sends that request, so the
                    // response can't arrive while nothing is listening.
                    ContextCompat.registerReceiver(context, receiver, new IntentFilter(Session.ACTION_GOT_STREAM_STRING),
                            ContextCompat.RECEIVER_NOT_EXPORTED);
                    Log.d("Login", "before");
                    login();
                    Log.d("Login", "after");
                } else if (result.getErrorcode() == SessionResult.ERROR_NO && ((result.getResult().AuthenticationObjectResult.RechteGruppeId >= 11 || result.getResult().AuthenticationObjectResult.RechteGruppeId <= 0))) {
                    MultiDialog.Builder builder = new MultiDialog.Builder(LoginActivity.this);
                    builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
                    builder.setMessage(getResources().getString(R.string.login_norights)).show();
                } else if ((result.getErrorcode() & SessionResult.ERROR_JSON) > 0) {
                    MultiDialog.Builder builder = new MultiDialog.Builder(LoginActivity.this);
                    builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
                    builder.setMessage(getResources().getString(R.string.login_invalid)).show();
                } else if ((result.getErrorcode() & SessionResult.ERROR_HTTP) > 0) {
                    MultiDialog.Builder builder = new MultiDialog.Builder(LoginActivity.this);
                    builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
                    builder.setMessage(getResources().getString(R.string.login_no_server)).show();
                } else if ((result.getErrorcode() & SessionResult.ERROR_CONNECTION) > 0) {
                    MultiDialog.Builder builder = new MultiDialog.Builder(LoginActivity.this);
                    builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
                    builder.setMessage(getResources().getString(R.string.login_no_server)).show();
                }
            } else if (Session.ACTION_GOT_STREAM_STRING.equals(action)) {
                unregisterReceiver(this);
                organizeResult = (SessionResult<String>) intent.getSerializableExtra(Session.EXTRA_STREAM_STRING);
                if (organizeResult.getErrorcode() == SessionResult.ERROR_NO) {
                    // The user id is stored in GlobalApp on both paths before the next screen
                    // opens.
                    if (getmehrVeranstalter()) {
                        GlobalApp globalApp = (GlobalApp) getApplication();
                        globalApp.setBenutzerId(listBenutzerDaten.AuthenticationObjectResult.UserId);
                        Intent i = new Intent(LoginActivity.this, OrganzierListActivity.class);
                        // Hands the parsed organizer list to the selection screen, so it does not
                        // have to request the list again.
                        i.putExtra("EXTRA_AVAILABLE_ORGANIZERS", availableOrganizers);
                        startActivity(i);
                    } else {
                        GlobalApp globalApp = (GlobalApp) getApplication();
                        globalApp.setBenutzerId(listBenutzerDaten.AuthenticationObjectResult.UserId);
                        Intent i = new Intent(LoginActivity.this, EventListActivity.class);
                        startActivity(i);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not currently
        // registered, e.g. after its one-shot broadcast was already handled; that case is ignored.
        try {
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // no login is waiting for an answer
        }
        super.onDestroy();
    }

    /**
     * True when an active network exists and is connected or still connecting; no active network
     * counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


}
