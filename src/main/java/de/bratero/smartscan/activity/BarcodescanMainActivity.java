/*
 * Runs the ticket entry screen. A camera scan, a hardware scanner's keystrokes or manual entry
 * each end in getBarcode, which looks the code up in the local SQLite Ticket table. A known row
 * goes to UpdateBarcodeByStatus; an unknown code goes through the play and contingent dialogs.
 * UpdateBarcodeByStatus decodes the status bit flags, writes the new let-in or let-out state, logs
 * to BarcodeLog and stores a ScanResult in lastResult, which handleScanResult turns into a popup
 * with sound and vibration. The doLetin field, set by two toggle buttons, picks the direction for
 * every check. A LocalCache service is started on create and on resume, and its broadcasts close
 * the first-load spinner, refresh the counters on a background thread and, after a stop request,
 * finish the activity.
 */
package de.bratero.smartscan.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.bratero.smartscan.CachedPlay;
import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.adapter.ChoosenPlayTextAdapter;
import de.bratero.smartscan.appreg.ActivityRegistry;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.dialog.MultiDialog;
import de.bratero.smartscan.models.AuthenticationListe;
import de.bratero.smartscan.models.BarcodeScannerState;
import de.bratero.smartscan.models.InfoResults;
import de.bratero.smartscan.newtork.Session;
import de.bratero.smartscan.newtork.service.CacheConnection;
import de.bratero.smartscan.newtork.service.LocalCache;
import de.bratero.smartscan.util.Common;
import de.bratero.smartscan.util.DatabaseUtils;
import de.bratero.smartscan.util.MatchList;
import de.bratero.smartscan.util.ScanResult;
import de.bratero.smartscan.util.ScanResultExtra;
import de.bratero.smartscan.util.Show;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the let-in toggle, the let-out toggle and the scanner
 * image button. onClick tells them apart by view identity, and tells the info and play buttons
 * apart by id.
 */
public class BarcodescanMainActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Request code for the camera scanner activity. onActivityResult matches on it and handles
	 * request code 1 separately, as the return from the settings screen.
	 */
	public static final int REQUEST_CODE_SCAN = 0;

	/**
	 * Result types passed to ScanResult. Whether a result counts as OK decides, in
	 * handleScanResult, whether a popup appears during instant or hand scanning.
	 */
	public static final int RESULT_TYPE_OK = 0;
	public static final int RESULT_TYPE_ERROR = 1;
	public static final int RESULT_TYPE_WARNING = 2;

	/**
	 * Vibration length in milliseconds used with error results, which is one second.
	 */
	public static final long VIBRATION_TIME = 1000L;
	/**
	 * Raw audio resources played through ScanResultExtra. The alert sound is attached to cancelled
	 * tickets; the other sound is attached to invalid codes, wrong plays and repeated scans.
	 */
	public static final int SOUND_ALERT = R.raw.alarmanlage;
	public static final int SOUND_ALREADY_LETIN = R.raw.zonk;

	/**
	 * Intent extra key. When it is true at launch, onCreate shows a spinner until the service
	 * broadcasts GOT_ALL_TICKETS, and then writes false back so a recreated activity skips the
	 * spinner.
	 */
	public static final String IS_NEW = "IS_NEW";
	
	/**
	 * Ticket status bit flags kept in the Ticket.Status column. Each is a distinct power of two,
	 * so several combine in one long: STATUS_UEBERBRUECKEN | STATUS_EINGELASSEN = 2048 + 1 = 2049.
	 * The flags below 32 are not declared in ascending order, but no two values overlap.
	 */
	public static final long STATUS_KONTINGENT      = 8388608L;
	public static final long STATUS_COMPLIMENTARY   = 4194304L;
	public static final long STATUS_CUSTOM_DISCOUNT = 2097152L;
	public static final long STATUS_THERMO          = 1048576L;
	public static final long STATUS_WEB             = 524288L;
	public static final long STATUS_ANDROID         = 262144L;
	public static final long STATUS_RICHCLIENT      = 131072L;
	public static final long STATUS_PREDICTION      = 65536L;
	public static final long STATUS_BLACKLISTED     = 32768L;
	public static final long STATUS_CONFLICTED      = 16384L;
	public static final long STATUS_JUST_LOG        = 8192L;
	public static final long STATUS_JUST_IMPORT     = 4096L;
	public static final long STATUS_UEBERBRUECKEN   = 2048L;
	public static final long STATUS_EINUNDAUSLASSEN = 1024L;
	public static final long STATUS_AUSGELASSEN     = 512L;
	public static final long STATUS_DECTECT         = 256L;
	public static final long STATUS_PRINTATHOME     = 128L;
	public static final long STATUS_SERVERDEF       = 64L;
	public static final long STATUS_UNGUELTIG       = 32L;
	public static final long STATUS_FALSCHEVORSTELLUNG = 8L;
	public static final long STATUS_FREMDSYSTEM     = 4L;
	public static final long STATUS_ANNULIERT       = 16L;
	public static final long STATUS_BEZAHLT         = 2L;
	public static final long STATUS_EINGELASSEN     = 1L;
    
	/**
	 * Bit index of each of the lower twelve flags, so that STATUS_X equals 1L << POSITION_X. For
	 * example POSITION_AUSGELASSEN is 9, and 1 << 9 = 512 = STATUS_AUSGELASSEN.
	 */
	public static final long POSITION_EINGELASSEN     = 0;
	public static final long POSITION_BEZAHLT         = 1;
	public static final long POSITION_FREMDSYSTEM     = 2;
	public static final long POSITION_FALSCHEVORSTELLUNG= 3;
	public static final long POSITION_ANNULIERT       = 4;
	public static final long POSITION_UNGUELTIG       = 5;
	public static final long POSITION_SERVERDEF       = 6;
	public static final long POSITION_PRINTATHOME     = 7;
	public static final long POSITION_DECTECT         = 8;
	public static final long POSITION_AUSGELASSEN     = 9;
	public static final long POSITION_EINUNDAUSLASSEN = 10;
	public static final long POSITION_UEBERBRUECKEN   = 11;

	/**
	 * Discount name and id of the most recently looked-up ticket, set in getBarcode and read by
	 * the discount-control toasts. The name keeps its previous value when the ticket's RabattId
	 * has no Rabatt row. Both fields are static, so they outlive this activity instance.
	 */
	public static String currentDiscount;
	public static long currentDiscountid;
	public static BarcodeScannerState barcodeScannerState = new BarcodeScannerState();
	/**
	 * When discountCheck is true, letting in a ticket whose discount id is in discountList shows
	 * an extra warning toast. Both fields are static and shared by every instance.
	 */
	public static boolean discountCheck = false;
	public static HashSet<Long> discountList = new HashSet<Long>();
	
	/*---------------------------Button und TextView---------------------------------------------------- */
	public ToggleButton BtnReinlassen = null;
	/**
	 * BtnReinlassen and this button form the direction toggle. onClick always checks exactly one
	 * of them and mirrors the choice into doLetin and GlobalApp.
	 */
	public ToggleButton BtnRauslassen = null;
	public ImageButton ImgBtnScanner = null;
	public View gesamtLayout = null;
	/**
	 * Set once the offline message box has been shown, so the background update shows it only once
	 * per offline period. It is cleared as soon as an update finds the device online again.
	 */
	boolean OfflineMeldungAnzeige=false;
	/**
	 * Button inside the options menu's action view. Its listener only ever switches instant
	 * scanning on.
	 */
	private Button instantScanSwitch;				//i.e. DAUER-SCAN
	/*---------------------------AlertDialog---------------------------------------------------- */
	private AlertDialog.Builder Alert_MessageBox = null;
	/**
	 * Builders created once in onCreate and reused. Each show() applies whatever message and
	 * buttons were last set, so a second caller replaces the listeners of the first.
	 */
	private AlertDialog.Builder Alert_KontingentEingabe = null;
	private AlertDialog.Builder Alert_Message = null;
	private AlertDialog.Builder Alert_trotzdemEinlass = null;
	private AlertDialog.Builder Alert_trotzdemAuslassen = null;
	private AlertDialog.Builder Alert_IsPrintAtHomeStatusEinstellung = null;
	private AlertDialog.Builder Alert_trotzdemEinlassenPrintAtHome = null;
	private AlertDialog.Builder DauerScan = null;
	/**
	 * Play id used by Einlass logging and by foreign-ticket insertion. It is set by
	 * setVorstellungsID, by KennnumerUeberPruefung and through the play chooser dialogs.
	 */
	int VORSTELLUNGSID;
	
	/*---------------------------TextView---------------------------------------------------- */
	private TextView letin = null;
	private TextView letout = null;
	private TextView codeAmount = null;
	/**
	 * Shows the last sync time. onCreate fills it with the current time until the first service
	 * update replaces it with getLastUpdate().
	 */
	private TextView timeLastUpdate = null;
	
	/**
	 * waitDialog spins during the first load until GOT_ALL_TICKETS arrives. waitForService spins
	 * after the user confirms leaving, until the service reports it stopped.
	 */
	private ProgressDialog waitDialog;
	private ProgressDialog waitForService;
	
	/**
	 * Outcome of the latest lookup. Every processing path replaces it and hands it to
	 * handleScanResult, which marks it shown so the same result never pops up twice.
	 */
	private ScanResult lastResult = null;
	/**
	 * The one shared MultiDialog. Each method dismisses a visible one before creating the next, so
	 * at most one dialog held in this field is on screen.
	 */
	private MultiDialog.Builder builder = null;
	  
	private boolean isNew = true;
	/*---------------------------String---------------------------------------------------- */
	private String moreItems="";
	/**
	 * Localized labels read in onCreate. chooseContingent appends newEntry as the last list item
	 * and compares the clicked label against these strings to route the choice.
	 */
	private String newEntry="";
	/*---------------------------static Variable---------------------------------------------------- */
	private static final String TAG = "BarcodeScanMainActivity";
	public static Resources mResources;
	ConnectivityManager connectivity = null;
	/**
	 * Last camera-scanned code after the QR prefix is removed. It is also pushed into GlobalApp,
	 * so a new instance can preload its info list.
	 */
	public String gescannterBarcode = "";
	public String Barcode = null;
	MediaPlayer mediaPlayer;
	MediaPlayer schoneingelassenTon = null;
	/**
	 * Guards for getMessage. messageBekommen stops the Message table from being re-queried while a
	 * message waits for confirmation, and messageDialogOffen stops a second dialog from opening.
	 */
	Boolean messageBekommen = false;
	Boolean messageDialogOffen = false;
	String MainUrl = null;
	/**
	 * Scan direction: true lets tickets in, false lets them out. The toggle buttons set it, and
	 * every branch of UpdateBarcodeByStatus reads it.
	 */
	public Boolean doLetin = true;
	NetworkInfo wifiInfo, mobileInfo;
	ArrayList<String> VorstellungsIdListe = new ArrayList<String>();
	/**
	 * Set in onSaveInstanceState and cleared on restore. While it is true, onDestroy leaves the
	 * cache service running, so recreating the activity does not stop synchronization.
	 */
	private boolean goingToRestore;
	/**
	 * Puffer für die per Tastatur bzw. Handscanner eingegebenen Zeichen
	 */
	String barcode = "";
	/**
	 * Details for the last looked-up code, built by ErstelleInfoListe and passed to
	 * TicketInfoActivity by showInfos.
	 */
	private ArrayList<InfoResults> infoResults;
	/**
	 * True between onStart and onStop. The SERVICE_UPDATED broadcast starts a counter refresh only
	 * while it is true.
	 */
	private boolean alive;
	private Session session;
	private CacheConnection cc;
	/**
	 * Intent for the LocalCache service that carries the sync interval. onResume, the refresh menu
	 * item and the settings result all reuse it.
	 */
	private Intent serviceIntent;
	private Receiver initReceiver = new Receiver();
	/**
	 * Screen wake lock. It is created in onCreate, acquired or released in onResume to follow the
	 * keep-screen-on setting, and released in onDestroy.
	 */
	private PowerManager.WakeLock scanwakeLock;

	/**
	 * Builds the view and loads the session with the configured timeout. It then wires the
	 * buttons, registers initReceiver for three service broadcasts, starts the LocalCache service
	 * and fills the counters from the database.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		moreItems=getResources().getString(R.string.more_items);
		newEntry=getResources().getString(R.string.new_entry);

		Log.e(TAG, "Create");
		// The session timeout comes from the default shared preferences and falls back to the
		// integer resource default when it has not been set.
		session = GlobalApp.getSession(PreferenceManager.getDefaultSharedPreferences(this).getInt(
				getResources().getString(R.string.key_settings_general_timeout),
				getResources().getInteger(R.integer.default_key_settings_general_timeout)));
		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		gesamtLayout = findViewById(R.id.linearLayout1);
		// Registering here lets ActivityRegistry.finishAll close this screen from the exit and
		// reset menu items.
		ActivityRegistry.register(this);

		letin = (TextView) findViewById(R.id.total_letin);
		letout = (TextView) findViewById(R.id.total_letout);
		codeAmount = (TextView) findViewById(R.id.total_expected);
		timeLastUpdate=(TextView) findViewById(R.id.lblLastUpdate);
		DateFormat formatter = DateFormat.getDateTimeInstance();
		// java.sql.Date is used only as a Date that holds the current time for the platform
		// date-time formatter.
		timeLastUpdate.setText(formatter.format(new java.sql.Date(System
				.currentTimeMillis())));
		BtnReinlassen = (ToggleButton) findViewById(R.id.Reinlassen);
		BtnReinlassen.setOnClickListener(this);
		BtnRauslassen = (ToggleButton) findViewById(R.id.Rauslassen);
		BtnRauslassen.setOnClickListener(this);
		ImgBtnScanner = (ImageButton) findViewById(R.id.imageScannen);
		ImgBtnScanner.setOnClickListener(this);

		Alert_trotzdemAuslassen = new AlertDialog.Builder(this);
		Alert_trotzdemEinlass = new AlertDialog.Builder(this);
		Alert_IsPrintAtHomeStatusEinstellung = new AlertDialog.Builder(this);
		Alert_trotzdemEinlassenPrintAtHome = new AlertDialog.Builder(this);
		Alert_Message = new AlertDialog.Builder(this);
		Alert_MessageBox = new AlertDialog.Builder(this);
		DauerScan = new AlertDialog.Builder(this);
		Alert_KontingentEingabe = new AlertDialog.Builder(this);

		// A barcode left in GlobalApp by an earlier scan preloads the info list, so the info
		// button works straight away.
		if (((GlobalApp) getApplication()).getBarcode() != "")
			ErstelleInfoListe(((GlobalApp) getApplication()).getBarcode());
		// Every new activity starts in let-in mode, whatever direction GlobalApp last stored.
		doLetin = true;// standard
		BtnReinlassen.setChecked(true);
		BtnRauslassen.setChecked(false);
		
		// One receiver handles all three service actions and tells them apart by action string in
		// onReceive. It is unregistered in onDestroy.
		ContextCompat.registerReceiver(this, initReceiver, new IntentFilter(LocalCache.GOT_ALL_TICKETS), ContextCompat.RECEIVER_EXPORTED);
		ContextCompat.registerReceiver(this, initReceiver, new IntentFilter(LocalCache.SERVICE_UPDATED), ContextCompat.RECEIVER_EXPORTED);
		ContextCompat.registerReceiver(this, initReceiver, new IntentFilter(LocalCache.GOT_TICKETS), ContextCompat.RECEIVER_EXPORTED);
	    serviceIntent = new Intent(this, LocalCache.class);
	    serviceIntent.putExtra(getResources().getString(R.string.key_settings_general_interval),
				PreferenceManager.getDefaultSharedPreferences(this).getInt( getResources().getString(R.string.key_settings_general_interval),
				getResources().getInteger(R.integer.default_key_settings_general_interval)));
	    // The BLOCK flag from the launching intent is forwarded to the service only on this first
	    // start.
	    serviceIntent.putExtra("BLOCK", getIntent().getBooleanExtra("BLOCK", false));
	    LocalCache.startService(this, serviceIntent);

		// A fresh intent without BLOCK replaces the one just used. Later restarts from onResume,
		// the refresh item and the settings result therefore carry only the interval.
		serviceIntent = new Intent(this, LocalCache.class);
		serviceIntent.putExtra(
				getResources().getString(R.string.key_settings_general_interval),
				PreferenceManager.getDefaultSharedPreferences(this).getInt(
					getResources().getString(R.string.key_settings_general_interval),
					getResources().getInteger(R.integer.default_key_settings_general_interval)
				)
		);
		// getUpdateZeit returns let-in, let-out and total counts as strings, or three dashes when
		// the sync-time query failed. Only the first two are shown here; the expected count is
		// read directly.
		String[] zeit = getUpdateZeit();
		letin.setText(zeit[0]);
		letout.setText(zeit[1]);
		codeAmount.setText("" + DatabaseUtils.getErwartende(this));
		
		// On a first start the spinner waits for the initial ticket download, and the flag is
		// cleared at once.
		isNew = getIntent().getBooleanExtra(IS_NEW, false);
		if (isNew) {
			waitDialog = Show.endlessSpinnerProgress(null, null, this);
			isNew = false;
		}
		// Writing the cleared flag back into the intent means a recreated activity that reads
		// getIntent() no longer shows the spinner.
		getIntent().putExtra(IS_NEW, isNew);
		
		mResources=getResources();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The lock is only created here. It is not acquired until onResume checks the
		// keep-screen-on setting.
		scanwakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BarcodeScanMainActivity");
	}

	/**
	 * Unregisters the stop receiver before the state is saved and sets goingToRestore, so the
	 * following onDestroy leaves the service running.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (stopReceiver.isRegistered()) {
			unregisterReceiver(stopReceiver);
			stopReceiver.registered = false;
		}
		goingToRestore = true;
		Log.e(TAG, "Save State");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.e(TAG, "Restore State");
		// Clearing the flag after restore lets a later real destroy stop the service again.
		goingToRestore = false;
	}

	/**
	 * Lists the plays chosen in GlobalApp, one formatted line each, in a cancelable MultiDialog. A
	 * null list gives an empty list view rather than an error.
	 */
	public void showChoosenPlays() {
		ListView view = (ListView) getLayoutInflater().inflate(R.layout.display_plays, null);
		ChoosenPlayTextAdapter adapter = null;

		List<CachedPlay> plays = GlobalApp.getChoosenPlays();
		if (plays == null) {
			adapter = new ChoosenPlayTextAdapter(this, new ArrayList<String>());
		} else {
			ArrayList<String> playDisplays = new ArrayList<String>(plays.size());
			String text = null;
			// The pattern gives the weekday abbreviation, day.month.year, the literal 'um' and a
			// 24-hour time. UTC is set so the stored millisecond value is shown without a local
			// offset.
			SimpleDateFormat sdf = new SimpleDateFormat("EE dd.MM.yyyy 'um' HH:mm", Locale.GERMANY);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (CachedPlay play : plays) {
				// Datum, Name, Venue, Place
				text = sdf.format(new java.util.Date(play.getDate())) + " ";
				text += play.getName() + " ";
				text += play.getVenue() + " ";
				text += play.getPlace();
				playDisplays.add(text);
			}
			adapter = new ChoosenPlayTextAdapter(this, playDisplays);
		}
		view.setAdapter(adapter);
		
		String header = this.getResources().getString(R.string.choosen_plays);
		// Zero or one play uses the singular heading.
		if (view.getCount() < 2) {
			header = this.getResources().getString(R.string.choosen_plays_singular);
		}
		
		if (builder != null && builder.isShown()) {
			builder.dismiss();
		}
		builder = new MultiDialog.Builder(this, view);
		builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_VIEW, MultiDialog.TYPE_HEAD_TITLE).setTitle(header);
		
		builder.setCancable(true);
		builder.show();
	}

	/*------------------------------Menu---------------------------------------- */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);

		// The instant-scan entry is an action view. Its button is looked up inside that view, and
		// pressing it turns instant scanning on, which starts a camera scan immediately.
		MenuItem instantScanMenuItem = menu.findItem(R.id.instantScanSwitchMenu);
		//inflates <button> inside <widget> (in menu, top)
		instantScanSwitch = (Button) instantScanMenuItem.getActionView().findViewById(R.id.instantScanSwitch);
		instantScanSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				turnInstantScan(true);
			}
		});
		
		return true;
	}

	/*------------------------------Life Cycle---------------------------------------- */
	@Override
	protected void onResume() {
		super.onResume();

		// The wake lock is brought in line with the keep-screen-on setting on every resume. It is
		// acquired with a timeout of 2 * 60 * 60 * 1000 = 7,200,000 ms, so it lapses after two
		// hours even if it is never released.
		if (scanwakeLock.isHeld() && !GlobalApp.isKeepScreenOn(this)) {
			scanwakeLock.release();
		} else if (!scanwakeLock.isHeld() && GlobalApp.isKeepScreenOn(this)) {
			scanwakeLock.acquire(2 * 60 * 60 * 1000);
		}

		// The service is started on every resume with the interval-only intent.
		LocalCache.startService(this, serviceIntent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();

		/* this is called when 
		 * - first time starting
		 * - coming back from the background
		 */
		if (!alive) {
			alive = true;
			
			//restore TextViews
			letin = (TextView) findViewById(R.id.total_letin);
			letout = (TextView) findViewById(R.id.total_letout);
			codeAmount = (TextView) findViewById(R.id.total_expected);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Asks LocalCache to stop. The service reports completion through the SERVICE_STOPPED
	 * broadcast that StopReceiver handles.
	 */
	private void stopService() {
		LocalCache.stopService(this);
	}

	/**
	 * Back does not leave directly. It asks for confirmation, then shows a spinner, registers
	 * StopReceiver and stops the service; the activity finishes only when the service reports that
	 * it has stopped.
	 */
	@Override
	public void onBackPressed() {

		if (builder != null && builder.isShown()) {
			builder.dismiss();
		}

		builder = new MultiDialog.Builder(this);
		builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO)
			.setMessage(getResources().getString(R.string.question_really_leave_scan))
			.addListener(new MultiDialog.OnPositive() {
			
				@Override
				public void onPositive(DialogInterface di) {
					// waitForService also serves as a guard, so confirming a second time does not
					// register the receiver or stop the service again.
					if (waitForService == null) {
						waitForService = Show.endlessSpinnerProgress(BarcodescanMainActivity.this);
						if (!stopReceiver.isRegistered()) {
							ContextCompat.registerReceiver(
								BarcodescanMainActivity.this, 
								stopReceiver, 
								new IntentFilter(LocalCache.SERVICE_STOPPED), ContextCompat.RECEIVER_EXPORTED
							);
							stopReceiver.registered = true;
						}
						
						stopService();
					}
				}
			
		}).show();
	}

	@Override
	protected void onStop() {
		// Cleared before the superclass call, so update broadcasts arriving from now on no longer
		// start a refresh thread.
		alive  = false;
		super.onStop();
	}

	/**
	 * Stops the service unless a state save is pending, closes both spinners, unregisters
	 * initReceiver and releases the wake lock if it is held.
	 */
	@Override
	protected void onDestroy() {
		if (!goingToRestore) {
			stopService();
		}
		
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		
		if (waitForService != null) {
			waitForService.dismiss();
			waitForService = null;
		}

		// onCreate always registers initReceiver, so it is unregistered here without a check. Both
		// receiver fields are then nulled.
		unregisterReceiver(initReceiver);
		initReceiver = null;
		stopReceiver = null;

		if (scanwakeLock.isHeld()) {
			scanwakeLock.release();
		}

		super.onDestroy();
	}

	/*---------------------Menu----------------------------------------- */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Connectivity is read on every menu selection because the refresh item needs to know
		// whether Wi-Fi or mobile data is available.
		connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		switch (item.getItemId()) {
		// Exit finishes this activity and every other activity in ActivityRegistry.
		case R.id.itemBeenden:
			finish();
			ActivityRegistry.finishAll();
			break;

		case R.id.itemEinstellungService:
			// Request code 1 makes onActivityResult reread the sync interval into serviceIntent
			// when the settings screen returns.
			startActivityForResult(new Intent(this, SettingsActivity.class), 1);
			break;
		case R.id.itemClientsStatus:
			startActivity(new Intent(this, NewClientStatus.class));
			break;
		// Asks for confirmation before alleAuslassen lets out every let-in ticket of the chosen
		// plays.
		case R.id.itemAlleAuslassen: {
			MultiDialog.Builder builder = new MultiDialog.Builder(this);
			builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
			builder
				.addListener(new MultiDialog.OnPositive() {
					@Override
					public void onPositive(DialogInterface di) {
						alleAuslassen();
						
					}
				})
				.setMessage(getResources().getString(R.string.letout_all_question))
				.show();
			break;
		}
			
		case R.id.itemManuelleEinagabe:
			askEnterBarcode();
			break;
		case R.id.itemLog:
			startActivity(new Intent(this, BarcodeLogActivity.class));
			break;
		// Reset asks first; on yes it clears the database and closes every registered activity.
		case R.id.iconZuruecksetzen:
			if (builder != null && builder.isShown()) {
				builder.dismiss();
			}
			builder = new MultiDialog.Builder(this);
			builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
			builder.addListener(new MultiDialog.OnPositive() {
				@Override
				public void onPositive(DialogInterface di) {
					DatenBankLoeschen();
					BarcodescanMainActivity.this.finish();
					ActivityRegistry.finishAll();
				}
			}).setMessage(getResources().getString(R.string.reset_databse_question)).show();
			Log.d(TAG, "onClick: stop service");
			break;
			
		// Refresh needs Wi-Fi or mobile data to be available; otherwise a toast warns. The loading
		// spinner is dismissed by a background thread after a fixed five seconds, whether or not
		// the service has finished.
		case R.id.iconDATEN_ABFRAGEN12:
			if ((wifiInfo != null && wifiInfo.isAvailable())
					|| ((mobileInfo != null && mobileInfo
							.isAvailable()))) {
				final ProgressDialog dialog = ProgressDialog.show(this, "",
						"Wird geladen, Bitte warten...", true);
				Log.d(TAG, "onClick: starting service");
				try {
					// A 100 ms pause on the UI thread before the service is restarted.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LocalCache.startService(this, serviceIntent);
				new Thread() {
					public void run() {
						try {
							sleep(5000);
						} catch (Exception e) {
							Log.e("tag", e.getMessage());
							Common.ExceptionLog(TAG, e);
						}
						dialog.dismiss();

					}

				}.start();
				
                    
			}else
          Toast.makeText(BarcodescanMainActivity.this, "Achtung: Keine Internetverbindung gefunden",
           Toast.LENGTH_LONG).show();
			break;

		case R.id.itemTicketTabelle:
			Intent intent = new Intent(this, TicketTable.class);
            startActivity(intent);

			break;
            
        case R.id.itemDiscountControl:
            startActivity(new Intent(this, DiscountCrontolActivity.class));
			break;
			
		case R.id.infoButton:
			showInfos();
			break;
        case R.id.itemStatistik:
            startActivity(new Intent(this, StatisticsActivity.class));
            break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*----------------------onCilck()----------------------------------------- */
	public void scan() {
		// Without camera permission the permission request is made and no scan starts. The user
		// has to press scan again after granting it.
		if (! isCameraPermissionGranted()) {
			return;
		}

		Intent intentScan = new Intent(BarcodescanMainActivity.this, BarcodeScannerActivity.class);
		// The result comes back in onActivityResult under REQUEST_CODE_SCAN.
		startActivityForResult(intentScan, REQUEST_CODE_SCAN);
	}

	@Override
	public void onClick(View v) {

		// The info and play buttons are matched by id. The scanner and direction buttons are
		// matched by identity below, so one view can pass through both checks.
		switch (v.getId()) {
		case R.id.infoButton:
			showInfos();
			break;
			
		case R.id.showCurrentPlays:
			showChoosenPlays();
			break;
			
		default:
			break;
		}
		
		if (v == ImgBtnScanner) {
			/* start the scanner after a short delay */
			new CountDownTimer(10, 1) {
				@Override
				public void onFinish() {
					scan();
				}
				
				@Override
				public void onTick(long arg0) {}
			}.start();	
		}

		// Both toggles are set explicitly, so exactly one stays checked even when the user taps
		// the one that is already on. The counter for the chosen direction is refreshed.
		if (v == BtnReinlassen) {// reinlassen
			doLetin = true;
			((GlobalApp) getApplication()).setReinOrRaus(true);
			letin.setText("" + DatabaseUtils.getEingelassene(this));
			BtnReinlassen.setChecked(true);
			BtnRauslassen.setChecked(false);
		}
		if (v == BtnRauslassen) {// rauslassen
			doLetin = false;
			((GlobalApp) getApplication()).setReinOrRaus(false);
			letout.setText("" + DatabaseUtils.getAusgelassene(this));
			BtnReinlassen.setChecked(false);
			BtnRauslassen.setChecked(true);
		}
	}
    
	/**
	 * Shows a popup for a scan result with result-specific colors, sound and vibration. The guards
	 * read lastResult, but the text and extras come from the argument; every caller in this class
	 * passes lastResult.
	 */
	public void handleScanResult(ScanResult result) {
		if (lastResult == null) return;
		// Each result is displayed at most once; shown() is set below before the dialog opens.
		if (lastResult.wasShown()) return; //avoid double popups
		
		// during instant or hand scan only errors are shown in the dialog
		if ((!isInstantScan() && !isHandScan()) || (!lastResult.isOK() && !lastResult.wasLetout())) {
			// Any popup ends hand-scan mode.
			turnHandScan(false);

			// The counter refresh is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// update
					letin.setText("" + DatabaseUtils.getEingelassene(BarcodescanMainActivity.this));
					letout.setText("" + DatabaseUtils.getAusgelassene(BarcodescanMainActivity.this));
				}
			});

			View layout = getLayoutInflater().inflate(R.layout.scan_result_box, null);
			if (builder != null && builder.isShown()) {
				builder.dismiss();
			}
			// The dialog uses a theme given by the style resource, and the layout is tinted below
			// by the result's own methods.
			builder = new MultiDialog.Builder(this, layout,
					R.style.ProgressLoadingInvisibleTheme);

			TextView textDetails = (TextView) layout.findViewById(R.id.details);
			TextView text = (TextView) layout.findViewById(R.id.text);

			lastResult.shown();
			builder.setType(MultiDialog.TYPE_INPUT_ONLY_CANCELABLE, MultiDialog.TYPE_CONTENT_VIEW, MultiDialog.TYPE_HEAD_NO);

			// nothing to do on cancel
			builder.addListener(new MultiDialog.OnCancel() {
				@Override
				public void onCancel(DialogInterface di) {
				}			
			});

			result.applyResultSpecificBackgroundTo(layout);
			result.applyResultSpecificTextColorTo(textDetails);
			result.applyResultSpecificTextColorTo(text);

			// Without details, the details view is hidden and the info button is made unclickable.
			if (!result.hasDetails()) {
				layout.findViewById(R.id.details).setVisibility(View.INVISIBLE);
				layout.findViewById(R.id.infoButton).setClickable(false);
			}

			text.setText(result.getText());

			builder.show();
			
			if (result.hasExtra()) {
				ScanResultExtra extra = result.getExtra();
				// The player is stored in mediaPlayer so the timed stop can end long sounds. The
				// completion listener releases the player and clears the field only if the field
				// still points to that player.
				if (extra.hasAudioData()) {
					MediaPlayer mp = MediaPlayer.create(this, extra.getAudioResource());

					if (mp != null) {
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
								arg0.release();
								if (mediaPlayer == arg0) {
									mediaPlayer = null;
								}
							}
						});
						mediaPlayer = mp;
						mp.start();
						// After 2000 ms, mediaPlayerTimedStop stops and releases the player if it
						// is still playing.
						new Handler().postDelayed(mediaPlayerTimedStop, 2000);
					}
				}
				
				// The vibration length comes from the extra, usually VIBRATION_TIME; nothing
				// vibrates if the service is unavailable.
				if (extra.hasVibriationTime()) {
					Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.vibrate(extra.getVibrationTime());
					}
				}
			}
		}
	}
	
	/**
	 * Static read of the instant-scan mode, also used by handleScanResult to decide whether to pop
	 * up.
	 */
	public static boolean isInstantScan() {
		return instantScan;
	}

	/**
	 * Switching on starts a camera scan at once. onActivityResult then reopens the scanner after
	 * each successful result until an error or a cancel switches the mode off.
	 */
	public void turnInstantScan(boolean mode) {
		if (mode) {
			instantScan = true;
			Toast.makeText(this, "Dauer Scan Aktiv", Toast.LENGTH_LONG).show();
			scan();
		} else {
			instantScan = false;
			Toast.makeText(this, "Dauer Scan Inaktiv", Toast.LENGTH_LONG).show();
		}
	}
	
	public static boolean isHandScan() {
		return handScan;
	}
	
	/**
	 * Setting the mode to the value it already has returns early. Hand scan is switched on by
	 * dispatchKeyEvent when Enter arrives and off again after the code is processed.
	 */
	public void turnHandScan(boolean mode) {
		if (mode) {
			if (isHandScan()) {
				return;
			}
			handScan = true;
		} else {
			if (! isHandScan()) {
				return;
			}
			handScan = false;
		}
		
	}
	
	/**
	 * Both modes are static, so all instances share them through the static accessors.
	 */
	private static boolean instantScan = false;
	private static boolean handScan = false;
	
	/**
	 * Releases the player only if it is still playing; a player that already finished is released
	 * by its completion listener. An IllegalStateException from stopping is printed and ignored.
	 */
	private Runnable mediaPlayerTimedStop = new Runnable() {
		
		@Override
		public void run() {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					try {
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Handles the camera result. It validates and normalizes the text, rejects EAN formats and
	 * runs getBarcode. In instant mode it then either toasts a success and reopens the scanner, or
	 * stops instant mode and shows the error.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE_SCAN) {
			if (resultCode == RESULT_OK) {
				String contentsRaw = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				// Only ASCII letters and digits pass, checked after the QR URL prefix is stripped.
				// For example the prefix followed by 'AB12' becomes 'AB12' and passes, while
				// 'AB-12' fails.
				Pattern pattern = Pattern.compile("^[0-9A-Za-z]+$");
				
				String prefix = getResources().getString(R.string.url_qrcode);
				if (contentsRaw.startsWith(prefix)) {
					contentsRaw = contentsRaw.substring(prefix.length());
				}
				
				if (pattern.matcher(contentsRaw).find()) {
					// EAN symbologies are rejected with an invalid-code error even when the text
					// is alphanumeric.
					if (format.startsWith("EAN_")) {
						lastResult = new ScanResult(
							RESULT_TYPE_ERROR, 
							getResources().getString(R.string.scan_invalid_code), 
							false, 
							contentsRaw
						);
						lastResult.setExtra(
							new ScanResultExtra().setVibrationTime(VIBRATION_TIME)
								.setAudioResource(SOUND_ALREADY_LETIN)
						);
						handleScanResult(lastResult);
					} else {
						gescannterBarcode = contentsRaw;
						((GlobalApp) getApplication()).setBarcode(gescannterBarcode);
						// getBarcode returns an empty string when the code was not in the Ticket
						// table, except on the prefixed-code path, or when the lookup threw. In
						// that case no toast, popup or rescan follows.
						if (! getBarcode(gescannterBarcode).equals("")) {
							if (isInstantScan()) {
								// The check reads lastResult as UpdateBarcodeByStatus left it. A
								// success or a let-out keeps the loop running; anything else stops
								// instant mode and pops up.
								if (lastResult == null || lastResult.isOK() || lastResult.wasLetout()) {
									// Toast create letin message
									String seperator = System.getProperty("line.separator");
									String toastText;
									if (BtnReinlassen.isChecked()) {
										toastText = "OK: Ticket wurde eingelassen.";
										toastText += seperator + "BC: " + contentsRaw.trim().toUpperCase();
									} else {
										toastText = "OK: Ticket wurde ausgelassen.";
										toastText += seperator + "BC: " + contentsRaw.trim().toUpperCase();
									}
									
									// Both branches show the same green bold toast. The discount
									// line is appended only in let-in mode when discount control
									// covers the ticket's discount id.
									if (BtnReinlassen.isChecked() && discountCheck && discountList.contains(currentDiscountid)) {
										toastText += seperator + "Rabattkontrolle: " + currentDiscount;
										Toast.makeText(this, Html.fromHtml("<font color='#13d713' ><b>" + toastText + "</b></font>", Html.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(this, Html.fromHtml("<font color='#13d713' ><b>" + toastText + "</b></font>", Html.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG).show();
									}
									
									// Hands the received result intent back to
									// startActivityForResult to open the next scan with the same
									// request code.
									startActivityForResult(intent, REQUEST_CODE_SCAN);
								} else {
									//most important error? Handle directly
									turnInstantScan(false);
									handleScanResult(lastResult); 
								}
							} else {							
								handleScanResult(lastResult);
							}
						}
                        // The info list is rebuilt for every accepted non-EAN code, even when the
                        // lookup produced nothing.
                        ErstelleInfoListe(gescannterBarcode);
					}
				} else {
					// Error Box create
					lastResult = new ScanResult(
						RESULT_TYPE_ERROR, 
						getResources().getString(R.string.scan_invalid_code), 
						false, 
						contentsRaw
					);
					lastResult.setExtra(
						new ScanResultExtra().setVibrationTime(VIBRATION_TIME)
							.setAudioResource(SOUND_ALREADY_LETIN)
					);
					handleScanResult(lastResult);
				}
				// Display TXT
				letin.setText("" + DatabaseUtils.getEingelassene(this));
				letout.setText("" + DatabaseUtils.getAusgelassene(this));
			} else {
				//canceled
				turnInstantScan(false);
			}

		} else if (requestCode == 1) {
	    	// Rereads the interval after settings close. The new value takes effect the next time
	    	// serviceIntent is used to start the service.
	    	serviceIntent.putExtra(
	    			getResources().getString(R.string.key_settings_general_interval),
	    			PreferenceManager.getDefaultSharedPreferences(this).getInt(
	    				getResources().getString(R.string.key_settings_general_interval),
	    				getResources().getInteger(R.integer.default_key_settings_general_interval)
	    			)
	    	);
			Log.e("service", "interval: " + PreferenceManager.getDefaultSharedPreferences(this).getInt( getResources().getString(R.string.key_settings_general_interval), getResources().getInteger(R.integer.default_key_settings_general_interval) ));
		}
	}

	/*---------------------Datenbank----------------------------------------- */
	/**
	 * Liest den Barcode aus der Datenbank. Wird er dort nicht
	 * gefunden, wird er als Fremdticket behandelt.
	 * 
	 * @param barcode
	 *            the Barcode to search for
	 * @return message about process (e.g. 'not found')
	 */
	public String getBarcode(String barcode) {
		// The query compares against the lowercased, trimmed form; for example ' AB12 ' is looked
		// up as 'ab12'.
		String currBarcode = barcode.toLowerCase().trim();
		String strstatus = "";
		try {
			// execute query
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);

			final Cursor mCursor = myDataBase.rawQuery("SELECT * FROM Ticket WHERE Barcode=? ", new String[] { currBarcode });
			int barcodeColumn = mCursor.getColumnIndex("Barcode");
			int rabattIdColumn = mCursor.getColumnIndex("RabattId");
			int statusIdColumn = mCursor.getColumnIndex("Status");
			int rohlingNrColumn = mCursor.getColumnIndex("RohlingNr");
			int VorstellungsIdIdColumn = mCursor.getColumnIndex("VorstellungsId");
			int annulierungsgrundColumn = mCursor.getColumnIndex("AnnulierungsGrund");
			mCursor.moveToFirst();

			// Found: the ticket's RabattId selects the discount name from Rabatt, shown as '-'
			// when there is none. The row's fields then go to UpdateBarcodeByStatus, whose message
			// becomes the return value.
			if (mCursor.getCount() > 0) {
				currentDiscountid = mCursor.getLong(rabattIdColumn);
				Cursor cursor2 = myDataBase.rawQuery("SELECT * FROM   Rabatt WHERE Id=" + currentDiscountid, null);
				String rabattString = "-";

				cursor2.moveToFirst();

				/*
				 * Rabatt des Tickets, falls vorhanden
				 */
				if (cursor2.getCount() > 0) {
					rabattString = cursor2.getString(cursor2.getColumnIndex("Rabatt"));
					currentDiscount = rabattString;
				}
				cursor2.close();

				strstatus = UpdateBarcodeByStatus(mCursor.getInt(VorstellungsIdIdColumn), mCursor.getLong(statusIdColumn),
						rabattString, mCursor.getString(barcodeColumn), mCursor.getString(rohlingNrColumn), mCursor.getString(annulierungsgrundColumn));
			} else {
				// Unknown code: a session is requested with the credentials stored in LogDaten. A
				// null result leaves the session string empty.
				Cursor cursor = myDataBase.rawQuery("SELECT * FROM LogDaten", null);
				int usernameColumn = cursor.getColumnIndex("Benutzername");
				int passwortColumn = cursor.getColumnIndex("Password");
				int urlColumn = cursor.getColumnIndex("Url");
				cursor.moveToFirst();
				String TempSession = "";
				MainUrl = cursor.getString(urlColumn);
				Object result = session.getSession(
						BarcodescanMainActivity.this,
						cursor.getString(usernameColumn),
						cursor.getString(passwortColumn),
						MainUrl, false, true).getResult();
				if (result != null) {
					TempSession = ((AuthenticationListe) result).AuthenticationObjectResult.Session;
				}
				cursor.close();
				

				// Codes starting with 'pt' and at least 13 characters long are reported as
				// belonging to another play through BrateRoBarcodeEinlass. That error text becomes
				// the return value.
				if (currBarcode.startsWith("pt") && currBarcode.length() >= 13) {
					Cursor EventLisecursor = myDataBase.rawQuery("SELECT * FROM Events", null);
					EventLisecursor.moveToFirst();
					BrateRoBarcodeEinlass(currBarcode);
					EventLisecursor.close();
					
					if (lastResult != null)	strstatus = lastResult.getText();
					
				}
                
                else if(GlobalApp.isForeignTicketBlocked()) {
                    logdatenbank(currBarcode, 0, "Fremdticket nicht eingelassen", 
                            DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), 0);
                    
                    lastResult = new ScanResult(
                        RESULT_TYPE_ERROR, 
                        getResources().getString(R.string.letin_foreignticket_not_supported), 
                        false, 
                        currBarcode
                    );
                    
                    handleScanResult(lastResult);
					
                }
                else {
					Cursor EventLisecursor = myDataBase.rawQuery("SELECT * FROM Events", null);
					int VorstellungKeyColumnIndex = EventLisecursor.getColumnIndex("Key");
					int VorstellungnameColumnIndex = EventLisecursor.getColumnIndex("Vorstellung");
					EventLisecursor.moveToFirst();
					// List positions line up with finalValueItem, so choosing item i selects the
					// Key of the i-th Events row.
					if (EventLisecursor.getCount() > 1) {
						ArrayList<Integer> VorstellungsIdListe = new ArrayList<Integer>();
						ArrayList<String> VorstellungsName = new ArrayList<String>();
						do {
							VorstellungsName.add(EventLisecursor.getString(VorstellungnameColumnIndex));
							VorstellungsIdListe.add(EventLisecursor.getInt(VorstellungKeyColumnIndex));
						} while (EventLisecursor.moveToNext());
						String[] Vorstellungen = VorstellungsName.toArray(new String[VorstellungsName.size()]);
						final Object[] finalValueItem = VorstellungsIdListe
								.toArray();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("Bitte wählen Sie die Vorstellung:");
						final String finalBarcode = currBarcode;
						final String finalSession = TempSession;
						builder.setSingleChoiceItems(Vorstellungen, -1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int item) {
										setVorstellungsID((Integer) finalValueItem[item]);
										try {
											addFremdsystemBarcodeToLocalDB(
													finalBarcode,
													finalSession);
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								});
						builder.show();
						EventLisecursor.close();
					} else {
						setVorstellungsID(EventLisecursor
								.getInt(VorstellungKeyColumnIndex));
						EventLisecursor.close();
						addFremdsystemBarcodeToLocalDB(currBarcode,
								TempSession);
					}
				}
			}
			mCursor.close();
		} catch (Exception e) {
			// Any failure is logged, and the empty status is returned, which callers treat as no
			// result.
			Common.ExceptionLog(TAG, e, "getBarcode");
		}
		return strstatus;
	}

	/**
	 * Chooses a play the same way as getBarcode's foreign path. Afterwards it marks the code let
	 * in directly through Einlass with STATUS_UEBERBRUECKEN | STATUS_EINGELASSEN, which is 2049,
	 * instead of asking about a contingent.
	 */
	public void setVorstellungsIdOffline(final String finalBarcode) {
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			Cursor EventLisecursor = myDataBase.rawQuery("SELECT * FROM Events", null);
			int VorstellungKeyColumnIndex = EventLisecursor.getColumnIndex("Key");
			int VorstellungnameColumnIndex = EventLisecursor.getColumnIndex("Vorstellung");
			EventLisecursor.moveToFirst();

			/*
			 * Wenn Es eine Mehr als eine Vorstellungs gibt Zeige dem Nutzer ein ListenView zu auswählen
			 */
			if (EventLisecursor.getCount() > 1) {
				ArrayList<Integer> VorstellungsIdListe = new ArrayList<Integer>();
				ArrayList<String> VorstellungsName = new ArrayList<String>();
				do {
					VorstellungsName.add(EventLisecursor.getString(VorstellungnameColumnIndex));
					VorstellungsIdListe.add(EventLisecursor.getInt(VorstellungKeyColumnIndex));
				} while (EventLisecursor.moveToNext());
				String[] Vorstellungen = VorstellungsName.toArray(new String[VorstellungsName.size()]);
				final Object[] finalValueItem = VorstellungsIdListe.toArray();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Bitte wählen Sie die Vorstellung:");
				builder.setSingleChoiceItems(Vorstellungen, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								setVorstellungsID((Integer) finalValueItem[item]);
								Einlass(STATUS_UEBERBRUECKEN | STATUS_EINGELASSEN, finalBarcode);
								dialog.dismiss();
							}
						});
				builder.show();
			} else {
				setVorstellungsID(EventLisecursor.getInt(VorstellungKeyColumnIndex));
				Einlass(STATUS_UEBERBRUECKEN | STATUS_EINGELASSEN, finalBarcode);
			}
			EventLisecursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "setVorstellung");
		}
	}

	public void DatenBankLoeschen() {
		GlobalApp.clearDatabase(this);
	}

	/**
	 * Setzt alle eingelassenen Tickets der gewählten Vorstellungen auf ausgelassen
	 */
	public void alleAuslassen() {
		// Selects tickets whose Status has the let-in bit, i.e. Status & 1 is not 0, within the
		// play id list from GlobalApp. Each row's status goes through Auslassen, then all three
		// counters refresh. Example: Status 3 (paid and let in) is selected; Status 2 is not.
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			String query = "SELECT Status,Barcode " + " FROM Ticket" + " WHERE " + " (Status & " + STATUS_EINGELASSEN + ")" +
					" <> 0 " + " AND VorstellungsId IN (" + GlobalApp.getChoosenPlaySQLList() + ")";

			Cursor cursor = myDataBase.rawQuery(query, null);
			int statusColumn = cursor.getColumnIndex("Status");
			int barcodeColumn = cursor.getColumnIndex("Barcode");
			while (cursor.moveToNext()) {
				Auslassen(cursor.getLong(statusColumn), cursor.getString(barcodeColumn));
			}
			cursor.close();
			// Update die Textfelder
			int countLetin = DatabaseUtils.getEingelassene(BarcodescanMainActivity.this);
			letin.setText("" + countLetin);
			int countLetout = DatabaseUtils.getAusgelassene(BarcodescanMainActivity.this);
			letout.setText("" + countLetout);

			int countGesammt = DatabaseUtils.getErwartende(BarcodescanMainActivity.this);
			codeAmount.setText("" + countGesammt);
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
	}

	/**
	 * Feuege ein Log Eintrag in die Tabelle BarcodeLog ein.
	 * 
	 * @param barcode
	 *            Barcode des Eintrags
	 * @param rabattId
	 *            RabattId des Eintrags
	 * @param strstatus
	 *            welche Status
	 * @param time
	 *            Zeit
	 * @param VorstellungsId
	 *            VorstellungsId
	 */
	public void logdatenbank(String barcode, long rabattId, String strstatus,
			String time, long VorstellungsId) {
		// The ids are bound as strings. Insert failures are logged and swallowed, so a logging
		// problem never interrupts a scan.
		try {
		GlobalApp.getDatabase(this).execSQL(
					"INSERT INTO BarcodeLog(Barcode,RabattId,Status,Time,VorstellungsId) "
							+ "VALUES(?,?,?,?,?)",
					new Object[] { barcode, String.valueOf(rabattId), strstatus, time, String.valueOf(VorstellungsId) });
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "logdatenbank");
		}
	}

	/**
	 * Update des Barcode.
	 * 
	 * @param FinalVorstellungsId
	 *            VorstellungsId des Barcodes
	 * @param status
	 *            der Status
	 * @param FinalRabatt
	 *            der Rabatt
	 * @param finalBarcode
	 *            Barcode des Tickets
	 * @param FinalRohlingNr
	 *            RohlingNr
	 * @param AnnulierungsGrund
	 *            Grund der Annullierung
	 * @return diagnose message
	 */
	public String UpdateBarcodeByStatus(final long FinalVorstellungsId, final long status, final String FinalRabatt,final String finalBarcode, final String FinalRohlingNr, String AnnulierungsGrund) {

		// Default returned when no branch sets a message, for example when an inner try fails and
		// control falls through to the end.
		String message = "---";
		try {
			// The flags are decoded up front and checked in a fixed order: invalid, already let
			// out, wrong play, cancelled, already let in, foreign system, paid, unpaid print@home,
			// then a plain let-out or let-in. The first branch that returns decides the outcome.
			boolean printhome   = Common.checkStatus(status, STATUS_PRINTATHOME);
			boolean isFalscheVo = Common.checkStatus(status, STATUS_FALSCHEVORSTELLUNG);
			boolean isFremdsys  = Common.checkStatus(status, STATUS_FREMDSYSTEM);
			boolean isAnnuliert = Common.checkStatus(status, STATUS_ANNULIERT);
			boolean isBlocked   = Common.checkStatus(status, STATUS_BLACKLISTED);
			boolean isEingelas  = Common.checkStatus(status, STATUS_EINGELASSEN);
			boolean isBezahlt   = Common.checkStatus(status, STATUS_BEZAHLT);
			boolean isAusgelas  = Common.checkStatus(status, STATUS_AUSGELASSEN);
			boolean isUngueltig = Common.checkStatus(status, STATUS_UNGUELTIG);

			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);

			String type = "";
			// Adds a type line to messages: print@home takes precedence over the blank number, and
			// a null number leaves the line empty.
			if (printhome) {
				type = "Tickettyp: print@home";
			} else if (FinalRohlingNr != null) {
				type = "RohlingNr: " + FinalRohlingNr;
			}
			
			// An invalid ticket is always rejected, in either direction, with vibration and no
			// sound.
			if (isUngueltig) {// Ungueltig
				logdatenbank(finalBarcode, 0, "UNGÜLTIG", DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
				message = "Dies ist kein gültiger Barcode";
				
				lastResult = new ScanResult(
					RESULT_TYPE_ERROR, 
					message, 
					false, 
					finalBarcode
				);
				lastResult.setExtra(
					new ScanResultExtra().setVibrationTime(VIBRATION_TIME)
				);
				handleScanResult(lastResult);
				return message;
			}

			// Ticket already let out. In let-out mode this is a repeated let-out, and the message
			// shows who let it out and when. In let-in mode it is let in again unless it is also
			// cancelled.
			if (isAusgelas) {// Ausgelassen
				if (!doLetin) {
					logdatenbank(finalBarcode, 0, "Ticket bereits ausgelassen", DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					int sound;

					// Reads back the operator id and time of the earlier let-out. An id of 0 means
					// no operator was recorded, so only the short message is shown, with sound
					// resource 0.
					Cursor cursor = myDataBase.rawQuery("SELECT AusgelassenVonId,AusgelassenTime FROM Ticket WHERE Barcode = ?", new String[] { finalBarcode });
					int AusgelassenVonColumn = cursor.getColumnIndex("AusgelassenVonId");
					int AusgelassenTimeColumn = cursor.getColumnIndex("AusgelassenTime");
					cursor.moveToFirst();
					message = "Wurde schon ausgelassen";
					if (cursor.getInt(AusgelassenVonColumn) != 0) {
						long id = cursor.getLong(AusgelassenVonColumn);
						Cursor cursor2 = myDataBase.rawQuery("SELECT Vorname, Nachname FROM Kunden WHERE Id = '" + id + "'", null);
						int NachnameColum = cursor2.getColumnIndex("Nachname");
						int VornameColum = cursor2.getColumnIndex("Vorname");
						cursor2.moveToFirst();
						long date = cursor.getLong(AusgelassenTimeColumn);
						String Vorname = "";
						String Nachname = "";
						if (cursor2.getCount() != 0) {
							Nachname = cursor2.getString(NachnameColum);
							Vorname = cursor2.getString(VornameColum);
						}
						cursor2.close();
						logdatenbank(finalBarcode, 0, "Wurde schon ausgelassen",
								DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
						// The stored millisecond time is formatted as 'dd.MM.yyyy HH:mm' and split
						// at the space, giving the date and time arguments for the string
						// resource.
						String time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(date);
						String[] timeandDate = time.split(" ");
						if (schoneingelassenTon != null && ! schoneingelassenTon.isPlaying()) {
							schoneingelassenTon.start();
						}
						message = getString(R.string.letout_already, Nachname, Vorname, timeandDate[0], timeandDate[1], "");
						sound = SOUND_ALREADY_LETIN;
					} else {
						sound = 0;
						message = "Wurde schon ausgelassen";
					}
					cursor.close();
					lastResult = new ScanResult(
						RESULT_TYPE_ERROR, 
						message, 
						true, 
						finalBarcode
					);
					lastResult.setExtra(
						new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(sound)
					);
					handleScanResult(lastResult);
					return message;
				}
				try {
					if (isAnnuliert) {
						logdatenbank(finalBarcode, 0, "Ticket ANNULIERT", 
								DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
						message = getResources().getString(R.string.letout_no_canceled);
						lastResult = new ScanResult(
							RESULT_TYPE_ERROR, 
							message, 
							true, 
							finalBarcode
						);
						lastResult.setExtra(
							new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALERT)
						);
						handleScanResult(lastResult);
						return message;
					}
					// Re-entry: the status passes through Common.setStatus for EINGELASSEN and
					// Common.removeStatus for SERVERDEF and AUSGELASSEN. The current user and time
					// are stored as the let-in.
					ContentValues cv = new ContentValues();
					cv.put("Status", Common.removeStatus(
							Common.removeStatus(
								Common.setStatus(status, STATUS_EINGELASSEN), 
							STATUS_SERVERDEF),
						STATUS_AUSGELASSEN));
					cv.put("EingelassenVonId", ((GlobalApp) getApplication()).getBenutzerId());
					long time = System.currentTimeMillis();
					cv.put("EingelassenTime", time);
					myDataBase.update("Ticket", cv, "Barcode = ?", new String[] { finalBarcode });
					
					logdatenbank(finalBarcode, 0, " OK Ticket Einlass", 
							DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);

					String seperator = System.getProperty("line.separator");
					message = "OK: Ticket wurde eingelassen" + seperator + "Rabatt: " + FinalRabatt;
					message += seperator + type;
					lastResult = new ScanResult(
						RESULT_TYPE_OK, 
						message, 
						true, 
						finalBarcode
					);
					handleScanResult(lastResult);
					return message;
				} catch (Exception e) {
					Common.ExceptionLog(TAG, e, "UpdateByStatus");
				}
			}

			// A ticket flagged for another play is refused in both directions, before any
			// cancellation or let-in checks.
			if (isFalscheVo) {
				logdatenbank(finalBarcode, 0, "Falschevorstellung", 
						DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
				message = "Ticket gehört nicht zu dieser Vorstellung";
				
				lastResult = new ScanResult(
					RESULT_TYPE_ERROR, 
					message, 
					false, 
					finalBarcode
				);
				lastResult.setExtra(
					new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALREADY_LETIN)
				);
				handleScanResult(lastResult);
				return message;
			}

			// Cancelled ticket: the message depends on the direction and the blacklist bit, and
			// includes the cancellation reason. Only let-in attempts are written to the log.
			if (isAnnuliert) {// Annuliert
				String seperator = System.getProperty("line.separator");
				if (doLetin) {
					//einlassen
					if (isBlocked) {
						logdatenbank(finalBarcode, 0, "Blacklist", 
								DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
						message = "BLACKLIST!: Kein Einlass! Grund:" + AnnulierungsGrund
								+ ". Bitte Kassen-Mitarbeiter kontaktieren" + seperator + type;
					} else {
						logdatenbank(finalBarcode, 0, "Annulliert", 
								DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
						message = "ANNULLIERT: Einlass ist nicht möglich! Grund:" + AnnulierungsGrund
								+ seperator + type;
					}
				} else if (isBlocked) {
					//auslassen
					message = "BLACKLIST!: Kein Auslass! Grund:" + AnnulierungsGrund
							+ ". Bitte Kassen-Mitarbeiter kontaktieren" + seperator + type;
				} else {
					message = "ANNULLIERT: Auslass ist nicht möglich! Grund:" + AnnulierungsGrund
							+ seperator + type;
				}

				lastResult = new ScanResult(
					RESULT_TYPE_ERROR, 
					message, 
					true, 
					finalBarcode
				);
				lastResult.setExtra(
					new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALERT)
				);
				handleScanResult(lastResult);
				return message;
			}

			// Ticket already let in. In let-in mode this is a repeated scan and shows who let it
			// in and when; in let-out mode the ticket is let out.
			if (isEingelas) {// Eingelassen
				if (doLetin) {
					Cursor cursor = myDataBase.rawQuery("SELECT EingelassenVonId,EingelassenTime FROM Ticket WHERE Barcode = ?", new String[] { finalBarcode });
					int EingelassenVonColumn = cursor.getColumnIndex("EingelassenVonId");
					int EingelassenTimeColumn = cursor.getColumnIndex("EingelassenTime");
					cursor.moveToFirst();
					// The name comes from Kunden by EingelassenVonId. When no row matches, both
					// name parts stay empty.
					Cursor cursor2 = myDataBase.rawQuery("SELECT Vorname, Nachname FROM Kunden WHERE Id = '" + cursor.getLong(EingelassenVonColumn) + "'", null);
					int NachnameColum = cursor2.getColumnIndex("Nachname");
					int VornameColum = cursor2.getColumnIndex("Vorname");
					cursor2.moveToFirst();
					long date = cursor.getLong(EingelassenTimeColumn);
					cursor.close();
					String Vorname = "";
					String Nachname = "";
					if (cursor2.getCount() != 0) {
						Nachname = cursor2.getString(NachnameColum);
						Vorname = cursor2.getString(VornameColum);
					}
					cursor2.close();
					logdatenbank(finalBarcode, 0, "Wurde schon eingelassen",
							DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					String time = new SimpleDateFormat("dd.MM.yyy HH:mm", Locale.GERMANY).format(date);
					String[] timeandDate = time.split(" ");
					if (schoneingelassenTon != null && ! schoneingelassenTon.isPlaying()) {
						schoneingelassenTon.start();
					}
					message = getString(R.string.letin_already, Nachname, Vorname, timeandDate[0], timeandDate[1], type);
					lastResult = new ScanResult(
						RESULT_TYPE_ERROR, 
						message, 
						true, 
						finalBarcode
					);
					lastResult.setExtra(
						new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALREADY_LETIN)
					);
					handleScanResult(lastResult);
					return message;
				}
				// Let-out: the status passes through Common.removeStatus for EINGELASSEN and
				// SERVERDEF and Common.setStatus for AUSGELASSEN. The result type RESULT_LETOUT
				// keeps instant scanning going.
				try {
					logdatenbank(finalBarcode, 0, "ausgelassen", 
							DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					ContentValues cv = new ContentValues();
					cv.put("Status", Common.setStatus(
							Common.removeStatus(
								Common.removeStatus(status, STATUS_EINGELASSEN), 
							STATUS_SERVERDEF), 
						STATUS_AUSGELASSEN));
					cv.put("AusgelassenVonId", ((GlobalApp) getApplication()).getBenutzerId());
					cv.put("AusgelassenTime", System.currentTimeMillis());
					myDataBase.update("Ticket", cv, "Barcode = ?", new String[] { finalBarcode });
					String seperator = System.getProperty("line.separator");
					message = "OK: Ticket wurde ausgelassen" + seperator + "Rabatt: " + FinalRabatt + seperator + type;
					lastResult = new ScanResult(ScanResult.RESULT_LETOUT, message, true, finalBarcode);
					handleScanResult(lastResult);
					return message;
				} catch (Exception E) {
					Common.ExceptionLog(TAG, E, "UpdateByStatus 2");
				}
			}

			if (isFremdsys) {
				Log.d(TAG, "IsFremdsystem");
				// When foreign tickets are not allowed but also not blocked, the operator is
				// asked: yes lets the ticket in through Einlass with a success popup, no shows a
				// refusal. When they are blocked, the scan is rejected at once.
				if (!GlobalApp.isForeignTicketAllowed()) {
					Log.d(TAG, "letout");
					if (!GlobalApp.isForeignTicketBlocked()) {
						logdatenbank(finalBarcode, 0, "Fremdticket Nachfrage", DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
						// The timestamp is taken when the question is asked, and either answer
						// logs it.
						final String FinalTime1 = "" + System.currentTimeMillis();
						message = "Ticket Fremdsystem";
						AlertDialog.Builder fremdsystemAlert = new AlertDialog.Builder(this);
						fremdsystemAlert.setMessage(R.string.letin_unknownticket_foreignsystem);
						fremdsystemAlert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										logdatenbank(finalBarcode, 0,
												"Fremdticket eingelassen",
												FinalTime1, FinalVorstellungsId);
										Einlass(status, finalBarcode);
										setFremdssystemLayoutJa();
										dialog.dismiss();
									}
								});
						fremdsystemAlert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										logdatenbank(finalBarcode, 0,
												getString(R.string.letin_no),
												FinalTime1, FinalVorstellungsId);
										setFremdssystemLayoutNein();
										dialog.cancel();
									}
								});
						fremdsystemAlert.show();
						Log.d(TAG,"IsFremdsystem----------------------------------------");
						return message;
					}
					logdatenbank(finalBarcode, 0, "Fremdticket nicht ausgelassen", DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					message = getString(R.string.letout_foreignticket_not_supported);
					lastResult = new ScanResult(
						RESULT_TYPE_ERROR, 
						message, 
						false, 
						finalBarcode
					);
					lastResult.setExtra(
						new ScanResultExtra().setVibrationTime(VIBRATION_TIME)
					);
					handleScanResult(lastResult);
					Log.d(TAG,"IsFremdsystem----------------------------------------");
					return message;
				}

				// Foreign tickets are allowed from here on. Let-out mode first checks whether the
				// ticket was already let out.
				Log.d(TAG,"letin");
				if (!doLetin) { // Auslassen
					Log.d(TAG,"letout");
					Cursor ausgelassenCursor=myDataBase.rawQuery("SELECT AusgelassenVonId,AusgelassenTime FROM Ticket WHERE Barcode = ?", new String[] { finalBarcode });
					int ausgelassenVonColumn = ausgelassenCursor.getColumnIndex("AusgelassenVonId");
					int ausgelassenTimeColumn = ausgelassenCursor.getColumnIndex("AusgelassenTime");
					ausgelassenCursor.moveToFirst();

					// Prüfen ob das Ticket schon ausgelassen wurde
					if (ausgelassenCursor.getInt(ausgelassenVonColumn) != 0) {
						long id = ausgelassenCursor.getLong(ausgelassenVonColumn);
					
						Cursor cursor2=myDataBase.rawQuery("SELECT Vorname, Nachname FROM Kunden WHERE Id = '"+id+"'", null);
						int nachnameColumn = cursor2.getColumnIndex("Nachname");
						int vornameColumn = cursor2.getColumnIndex("Vorname");
						cursor2.moveToFirst();
						
						long date = ausgelassenCursor.getLong(ausgelassenTimeColumn);
						ausgelassenCursor.close();
						String Vorname = "";
						String Nachname = "";
						if (cursor2.getCount() != 0){
						         Nachname = cursor2.getString(nachnameColumn);
						         Vorname = cursor2.getString(vornameColumn);
						}
						cursor2.close();
						logdatenbank(finalBarcode, 0, "Wurde schon ausgelassen",
								DateFormat.getDateTimeInstance().format(
										new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd.MM.yyyy HH:mm",Locale.GERMANY);
						String time = sdf.format(date);
						String[] timeandDate = time.split(" ");
						
						if (schoneingelassenTon != null && ! schoneingelassenTon.isPlaying()) {
							schoneingelassenTon.start();
						}
						message = getString(R.string.letout_already, Nachname, Vorname, timeandDate[0], timeandDate[1], type);
						lastResult = new ScanResult(
							RESULT_TYPE_ERROR, 
							message, 
							true,
							finalBarcode
						);
						lastResult.setExtra(
							new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALREADY_LETIN)
						);
						handleScanResult(lastResult);
						Log.d(TAG,"IsFremdsystem----------------------------------------");
						return message;
					}
					// Das Ticket wurde noch nicht ausgelassen
					ausgelassenCursor.close();
					final String FinalTime = "" + System.currentTimeMillis();
					// Not yet let out: the shared builder asks whether to let the ticket out
					// anyway. Yes lets it out and copies the row to KollisionsListe; no shows a
					// refusal popup.
					Alert_trotzdemAuslassen.setMessage("Das Ticket wurde noch nicht eingelassen! Möchten Sie es trotzdem auslassen?");
					Alert_trotzdemAuslassen.setPositiveButton("JA",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							logdatenbank(finalBarcode, 0, "Ticket wurde ausgelassen", FinalTime, FinalVorstellungsId);
							Auslassen(status,finalBarcode);
							setKollisionsliste(finalBarcode);
							
							String message = getResources().getString(R.string.letout);
							lastResult = new ScanResult(
								ScanResult.RESULT_LETOUT, 
								message, 
								true,
								finalBarcode
							);
							handleScanResult(lastResult);
							dialog.dismiss();
						}
					});
					Alert_trotzdemAuslassen.setNegativeButton("NEIN",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							logdatenbank(finalBarcode, 0, "Ticket wurde nicht ausgelassen", FinalTime, FinalVorstellungsId);
							setNichtAuslassLayout();
							dialog.cancel();
						}
					});
					ausgelassenCursor.close();
					Alert_trotzdemAuslassen.show();
					Log.d(TAG,"IsFremdsystem----------------------------------------");
					return message;
				}
				//Einlassen
				Log.d(TAG,"letin:"+finalBarcode);
				String nameKontingent = "";
				logdatenbank(finalBarcode, 0, "Fremdticket",DateFormat.getDateTimeInstance().format(new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
				ContentValues einlassValues = new ContentValues();
				einlassValues.put("Status", Common.setStatus(Common.removeStatus(
						Common.removeStatus(status, STATUS_SERVERDEF), 
					STATUS_AUSGELASSEN), 
				STATUS_EINGELASSEN));
				einlassValues.put("EingelassenVonId", ((GlobalApp)getApplication()).getBenutzerId());
				long einlassTime = System.currentTimeMillis();
				einlassValues.put("EingelassenTime", einlassTime);
				// The update is restricted to this play's row, since a foreign code may be stored
				// for several plays.
				myDataBase.update("Ticket", einlassValues, "Barcode = ? AND VorstellungsId = " + FinalVorstellungsId, new String[] { finalBarcode });
				// Kontingent des Barcodes ermitteln
				Cursor kontingentIdCursor=myDataBase.rawQuery("SELECT KontingentId FROM Ticket WHERE Barcode = ? AND VorstellungsId = "+FinalVorstellungsId, new String[] { finalBarcode });
				int kontingentIdColumn=kontingentIdCursor.getColumnIndex("KontingentId");
				kontingentIdCursor.moveToFirst();
				// No Ticket row for this code and play means there is no contingent id, and an
				// error is shown instead.
				if (kontingentIdCursor.getCount() == 0) {
					message = getResources().getString(R.string.foreigncontingent_not_found, finalBarcode, FinalVorstellungsId);
					lastResult = new ScanResult(
						RESULT_TYPE_ERROR, 
						message, 
						false,
						finalBarcode
					);
					handleScanResult(lastResult);
					return message;
				}
				Cursor kontingentCursor=myDataBase.rawQuery("SELECT * FROM Kontingent WHERE Id = "+kontingentIdCursor.getLong(kontingentIdColumn),null);
				int kontingentNameColumn=kontingentCursor.getColumnIndex("Name");
				kontingentCursor.moveToFirst();
				if (kontingentCursor.getCount() != 0)
					nameKontingent=kontingentCursor.getString(kontingentNameColumn);
				if (nameKontingent.isEmpty()) {
					try {
						Cursor kontingentListeCursor=myDataBase.rawQuery("SELECT * FROM KontingentListe WHERE Id = "+kontingentIdCursor.getInt(kontingentIdColumn),null); 
						kontingentListeCursor.moveToFirst();
						if (kontingentListeCursor.getCount()>0)
							nameKontingent=kontingentListeCursor.getString(kontingentListeCursor.getColumnIndex("KontigentName"));
						else
							Log.w(TAG, "Contingent ("+kontingentIdCursor.getLong(kontingentIdColumn)+") not found " +
									"for Barcode('"+finalBarcode+"')");
						kontingentListeCursor.close();
					} catch (Exception e) {
						Common.ExceptionLog(TAG, e, "WHILE getting name from contingend list");
					}
				}
				kontingentCursor.close();
				kontingentIdCursor.close();
				// The contingent name is passed to the string resource and then appended again in
				// parentheses.
				message=getString(R.string.letin_foreignticket_from,nameKontingent) + "(" + nameKontingent + ")";
				lastResult = new ScanResult(
					RESULT_TYPE_OK, 
					message, 
					false,
					finalBarcode
				);
				
				handleScanResult(lastResult);
				Log.d(TAG,"IsFremdsystem----------------------------------------");
				return message;
			} else if (isBezahlt) {// Bezahlte
				if (!doLetin) {
					Cursor cursor = myDataBase.rawQuery("SELECT AusgelassenVonId,AusgelassenTime FROM Ticket WHERE Barcode = ?", new String[] { finalBarcode });
					int AusgelassenVonId = cursor.getColumnIndex("AusgelassenVonId");
					int AusgelassenTimeColumn = cursor.getColumnIndex("AusgelassenTime");
					cursor.moveToFirst();
					// An AusgelassenVonId of 0 means the ticket was never let out, so the operator
					// is asked whether to let it out anyway.
					if (cursor.getInt(AusgelassenVonId) == 0) {
						// Wurde noch nicht ausgelassen
						cursor.close();
						final String FinalTime = "" + System.currentTimeMillis();
						Alert_trotzdemAuslassen.setMessage("Das Ticket wurde noch nicht eingelassen! Mochten Sie es trotzdem auslassen?");
						Alert_trotzdemAuslassen.setPositiveButton("JA",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {
								logdatenbank(finalBarcode, 0, "Ticket wurde ausgelassen", FinalTime, FinalVorstellungsId);
								Auslassen(status,finalBarcode);
								setKollisionsliste(finalBarcode);
								dialog.dismiss();
								
								String message = getResources().getString(R.string.letout);
								lastResult = new ScanResult(
									ScanResult.RESULT_LETOUT, 
									message, 
									true,
									finalBarcode
								);
								handleScanResult(lastResult);
							}
						});
						Alert_trotzdemAuslassen.setNegativeButton("NEIN",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {
								logdatenbank(finalBarcode, 0, "Ticket wurde nicht ausgelassen", FinalTime, FinalVorstellungsId);
								setNichtAuslassLayout();
								dialog.cancel();
							}
						});
						cursor.close();
						Alert_trotzdemAuslassen.show();
						return message;
					}
					long id = cursor.getLong(AusgelassenVonId);
					Cursor cursor2 = myDataBase.rawQuery("SELECT Vorname, Nachname FROM Kunden WHERE Id = '" + id + "'", null);
					int NachnameColum = cursor2.getColumnIndex("Nachname");
					int VornameColum = cursor2.getColumnIndex("Vorname");
					cursor2.moveToFirst();
					long date = cursor.getLong(AusgelassenTimeColumn);
					cursor.close();
					String Vorname = "";
					String Nachname = "";
					if (cursor2.getCount() != 0) {
						Nachname = cursor2.getString(NachnameColum);
						Vorname = cursor2.getString(VornameColum);
					}
					cursor2.close();
					logdatenbank(finalBarcode, 0, "Wurde schon ausgelassen",
							DateFormat.getDateTimeInstance().format(
									new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					String time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(date);
					String[] timeandDate = time.split(" ");

					if (schoneingelassenTon != null && ! schoneingelassenTon.isPlaying()) {
						schoneingelassenTon.start();
					}
					message = getString(R.string.letout_already, Nachname, Vorname, timeandDate[0], timeandDate[1], type);
					lastResult = new ScanResult(
						RESULT_TYPE_ERROR, 
						message, 
						true,
						finalBarcode
					);
					lastResult.setExtra(
						new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALREADY_LETIN)
					);
					handleScanResult(lastResult);
					return message;
				}
				// Paid let-in: the status passes through Common.setStatus for EINGELASSEN and
				// Common.removeStatus for SERVERDEF and AUSGELASSEN, and the user and time are
				// stored.
				try {
					ContentValues cv = new ContentValues();
					cv.put("Status", Common.removeStatus(
							Common.removeStatus(
								Common.setStatus(status, STATUS_EINGELASSEN), 
							STATUS_SERVERDEF), 
						STATUS_AUSGELASSEN));
					cv.put("EingelassenVonId",((GlobalApp) getApplication()).getBenutzerId());
					cv.put("EingelassenTime", System.currentTimeMillis());
					myDataBase.update("Ticket", cv, "Barcode = ?", new String[] { finalBarcode });
					logdatenbank(finalBarcode, 0, "Ticket eingelassen",
							DateFormat.getDateTimeInstance().format(
									new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					String seperator = System.getProperty("line.separator");
					message = "OK: Ticket wurde eingelassen";
					message += seperator + "Rabatt: " + FinalRabatt;
					message += seperator + type;
					lastResult = new ScanResult(
						RESULT_TYPE_OK, 
						message, 
						true,
						finalBarcode
					);
					handleScanResult(lastResult);
					
					// The discount-control warning toast appears after the success popup.
					if (discountCheck && discountList.contains(currentDiscountid)) {	
						Toast.makeText(this, "ACHTUNG! Rabattkontrolle: " + currentDiscount, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception E) {
					Common.ExceptionLog(TAG, E, "UpdateByStatus 3");
				}
				return message;
			} else if (printhome & ((GlobalApp)getApplication()).getPrintAtHomeCheckBezahlt() & doLetin) {// print@home nicht bezahlt
				try {
					logdatenbank(finalBarcode, 0, "print@home-Ticket nicht bezahlt!",
							DateFormat.getDateTimeInstance().format(
									new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					final String FinalTime = "" + System.currentTimeMillis();

					if (builder != null && builder.isShown()) {
						builder.dismiss();
					}
					builder = new MultiDialog.Builder(this);
					builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
					builder.setMessage(getResources().getString(R.string.print_at_home_not_payed));
					builder
						.addListener(new MultiDialog.OnPositive() {
							@Override
							public void onPositive(DialogInterface di) {
								logdatenbank(finalBarcode, 0, "Ticket wurde eingelassen", FinalTime, FinalVorstellungsId);
								Auslassen(status, finalBarcode);
								setTrotzdemEinlassPrintAtHome(finalBarcode, status, FinalVorstellungsId, FinalRabatt);
								setKollisionsliste(finalBarcode);

							}
						})
						.addListener(new MultiDialog.OnNegative() {
							@Override
							public void onNegative(DialogInterface di) {
								logdatenbank(finalBarcode, 0, "Ticket wurde nicht eingelassen", FinalTime, FinalVorstellungsId);
							}
						})
						.show();
				} catch (Exception E) {
					Common.ExceptionLog(TAG, E, "UpdateByStatus 4");
				}
				// The default message is returned while the dialog is still open.
				return message;
			} else if (!doLetin) { // Normal auslassen
				Cursor cursor = myDataBase.rawQuery("SELECT AusgelassenVonId,AusgelassenTime FROM Ticket WHERE Barcode = ?", new String[] { finalBarcode });
				int AusgelassenVonId = cursor.getColumnIndex("AusgelassenVonId");
				int AusgelassenTimeColumn = cursor.getColumnIndex("AusgelassenTime");
				cursor.moveToFirst();
				if (cursor.getInt(AusgelassenVonId) == 0) {
					// Wurde noch nicht ausgelassen
					cursor.close();
					final String FinalTime = "" + System.currentTimeMillis();
					Alert_trotzdemAuslassen.setMessage("Das Ticket wurde noch nicht eingelassen! Mochten Sie es trotzdem auslassen?");
					Alert_trotzdemAuslassen.setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							logdatenbank(finalBarcode, 0, "Ticket wurde ausgelassen", FinalTime, FinalVorstellungsId);
							Auslassen(status,finalBarcode);
							// After a confirmed let-out, this branch shows the discount and number
							// popup rather than a let-out result.
							setEinlassLayout(FinalRabatt, FinalRohlingNr);
							setKollisionsliste(finalBarcode);
							dialog.dismiss();
						}
					});
					Alert_trotzdemAuslassen.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							logdatenbank(finalBarcode, 0, "Ticket wurde nicht ausgelassen", FinalTime, FinalVorstellungsId);
							setNichtAuslassLayout();
							dialog.cancel();
						}
					});
					cursor.close();
					Alert_trotzdemAuslassen.show();
					return message;
				}
				long id = cursor.getLong(AusgelassenVonId);
				Cursor cursor2 = myDataBase.rawQuery("SELECT Vorname, Nachname FROM Kunden WHERE Id = '" + id + "'", null);
				int NachnameColum = cursor2.getColumnIndex("Nachname");
				int VornameColum = cursor2.getColumnIndex("Vorname");
				cursor2.moveToFirst();
				long date = cursor.getLong(AusgelassenTimeColumn);
				cursor.close();
				String Vorname = "";
				String Nachname = "";
				if (cursor2.getCount() != 0) {
					Nachname = cursor2.getString(NachnameColum);
					Vorname = cursor2.getString(VornameColum);
				}
				cursor2.close();
				logdatenbank(finalBarcode, 0, "Wurde schon ausgelassen",
						DateFormat.getDateTimeInstance().format(
								new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
				String time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(date);
				String[] timeandDate = time.split(" ");

				if (schoneingelassenTon != null && ! schoneingelassenTon.isPlaying()) {
					schoneingelassenTon.start();
				}
				message = getString(R.string.letout_already, Nachname, Vorname, timeandDate[0], timeandDate[1], type);
				lastResult = new ScanResult(
					RESULT_TYPE_ERROR, 
					message, 
					true,
					finalBarcode
				);
				lastResult.setExtra(
					new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALREADY_LETIN)
				);
				handleScanResult(lastResult);
				return message;
			} else { // Normal einlassen
				try {
					ContentValues cv = new ContentValues();
					cv.put("Status", Common.setStatus(
							Common.setStatus(
								Common.removeStatus(
									Common.removeStatus(status, STATUS_SERVERDEF), 
								STATUS_AUSGELASSEN), 
							STATUS_EINGELASSEN), 
						STATUS_UEBERBRUECKEN));
					cv.put("EingelassenVonId",((GlobalApp) getApplication()).getBenutzerId());
					cv.put("EingelassenTime", System.currentTimeMillis());
					myDataBase.update("Ticket", cv, "Barcode = ?", new String[] { finalBarcode });
					logdatenbank(finalBarcode, 0, "Ticket eingelassen",
							DateFormat.getDateTimeInstance().format(
									new java.sql.Date(System.currentTimeMillis())), FinalVorstellungsId);
					String seperator = System.getProperty("line.separator");
					message = "OK: Ticket wurde eingelassen";
					message += seperator + "Rabatt: " + FinalRabatt;
					message += seperator + type;
					lastResult = new ScanResult(RESULT_TYPE_OK, message,  true, finalBarcode);
					
					handleScanResult(lastResult);
					
					// The discount warning here also requires the let-in toggle to be checked, and
					// it is shown as a long toast.
					if (BtnReinlassen.isChecked() && discountCheck && discountList.contains(currentDiscountid)) {	
						Toast toast1 = Toast.makeText(this, "ACHTUNG! Rabattkontrolle: " + currentDiscount, Toast.LENGTH_SHORT);
						toast1.setDuration(Toast.LENGTH_LONG);
						toast1.show();
					}
				} catch (Exception E) {
					Common.ExceptionLog(TAG, E, "UpdateByStatus 5");
				}
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
			Common.ExceptionLog(TAG, e, "UpdateByStatus 6");
		}
		return message;
	}

	/**
	 * Every call also runs getMessage and clearNegativKontingentId, including the calls made from
	 * the update thread.
	 */
	public String[] getUpdateZeit() {
		getMessage();
		SQLiteDatabase myDataBase;
		Date date = null;
		try {
			myDataBase = GlobalApp.getDatabase(this);
			Cursor cursor = myDataBase.rawQuery("SELECT * FROM Aktuellezeit", null);
			int columnIndex = cursor.getColumnIndex("zeit");
			cursor.moveToFirst();
			// Reads the first Aktuellezeit row. If the query throws, date stays null and three
			// dashes are returned.
			date = new Date(cursor.getLong(columnIndex));
			cursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "getUpdateZeit");
		}

		clearNegativKontingentId();
		// The counts are returned in the order let in, let out, total.
		if (date != null) {
			return new String[] { "" + DatabaseUtils.getEingelassene(this),
					"" + DatabaseUtils.getAusgelassene(this),
					"" + DatabaseUtils.getGesamt(this) };
		}
		return new String[] { "-", "-", "-" };
	}

	/**
	 * Neuste Update der letzten Synchronisation.
	 * @return Zeit und Datum als formatierten String
	 */
	public String getLastUpdate() {
		// Same sync-time query as getUpdateZeit, including the getMessage side effect. It returns
		// the platform date-time format of that time, or an empty string on failure.
		getMessage();
		SQLiteDatabase myDataBase;
		Date date = null;
		try {
			myDataBase = GlobalApp.getDatabase(this);
			Cursor cursor = myDataBase.rawQuery("SELECT * FROM Aktuellezeit", null);
			int columnIndex = cursor.getColumnIndex("zeit");
			cursor.moveToFirst();
			date = new Date(cursor.getLong(columnIndex));
			cursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "getUpdateZeit");
		}

		if (date != null) {
			DateFormat formatter = DateFormat.getDateTimeInstance();
			return formatter.format(date);
		}
		return "";
	}


	/**
	 * Fragt den Nutzer, ob der Zahlungsstatus der Print@Home-Tickets
	 * geprüft werden soll, und speichert die Auswahl.
	 */
	public void AbfrageIsPrintAtHomeEinstellung() {
		((GlobalApp) getApplication()).setEinstellungPrintHome(true);
		// Marks in GlobalApp that the question has been asked before showing it. Yes or no then
		// stores whether print@home payment is checked, which UpdateBarcodeByStatus reads.
		Alert_IsPrintAtHomeStatusEinstellung.setMessage("Für diese Vorstellung sind Print@Home Ticket vorgesehen. Wollen Sie den Zahlungsstatus des Print@Home-Tickets prüfen?");
		Alert_IsPrintAtHomeStatusEinstellung.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						PrintAtHomeEinstellungSetzen(true);
						dialog.dismiss();
					}
				});
		Alert_IsPrintAtHomeStatusEinstellung.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						PrintAtHomeEinstellungSetzen(false);
						dialog.cancel();
					}
				});
		Alert_IsPrintAtHomeStatusEinstellung.show();
	}

	/**
	 * Setzt nach der Auswahl in AbfrageIsPrintAtHomeEinstellung() die
	 * Einstellung zur Prüfung des Zahlungsstatus von print@home-Tickets.
	 */
	public void PrintAtHomeEinstellungSetzen(Boolean TrueFalse) {
		((GlobalApp) getApplication()).setPrintAtHomeCheckBezahlt(TrueFalse);
	}

	/*---------------------------------------MessageRelevante-Begin---------------------------------------- */
	/**
	 * Zeigt eine in der Datenbank hinterlegte Meldung an.
	 */
	public void getMessage() {
		// Shows a stored message at most once per pending batch. Because messageDialogOffen is set
		// at the first row, only that row gets a dialog; confirming deletes it by text and clears
		// both flags, so the next call shows the next row.
		if (!messageBekommen) {
			try {
				SQLiteDatabase messagedatenbnak=GlobalApp.getDatabase(this);
				Cursor cursor=messagedatenbnak.rawQuery("SELECT * FROM Message", null);
				int columnIndex=cursor.getColumnIndex("message");
				cursor.moveToFirst();
				if (cursor.getCount()!=0) {
					messageBekommen=true;
					do {
						if(!messageDialogOffen){
							messageDialogOffen=true;
							final String Message=cursor.getString(columnIndex);
							Alert_Message.setMessage(cursor.getString(columnIndex));
							Alert_Message.setPositiveButton("JA",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int whichButton) {
									deleteMessage(Message);
									messageBekommen=false;
									messageDialogOffen=false;
									dialog.dismiss();
								}
							});
							// Posted to the UI thread because this method is also reached from the
							// update thread through getUpdateZeit.
							runOnUiThread(Alert_Message::show);
						}
					}while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				Common.ExceptionLog(TAG, e, "getMessage");
			}
		}
	}

	/**
	 * Marks a print@home ticket let in for one play: the status passes through Common.removeStatus
	 * for SERVERDEF and Common.setStatus for EINGELASSEN and UEBERBRUECKEN, and a success popup
	 * follows.
	 */
	public void setTrotzdemEinlassPrintAtHome(String Barcode,long status, long VorstellungsId, String rabatt) {
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			ContentValues cv = new ContentValues();
			cv.put("Status", Common.setStatus(
					Common.setStatus(
						Common.removeStatus(status, STATUS_SERVERDEF), 
					STATUS_EINGELASSEN), 
				STATUS_UEBERBRUECKEN));
			cv.put("EingelassenVonId",((GlobalApp) getApplication()).getBenutzerId());
			long time = System.currentTimeMillis();
			cv.put("EingelassenTime", time);
			myDataBase.update("Ticket", cv, "Barcode = ? AND VorstellungsId = " + VorstellungsId, new String[] { Barcode });

			String seperator = System.getProperty("line.separator");
			String message = "OK: Ticket wurde eingelassen";
			message += seperator + "Rabatt: " + rabatt;
			message += seperator + "Print@home";
			lastResult = new ScanResult(
				RESULT_TYPE_OK, 
				message, 
				true,
				Barcode
			);
			handleScanResult(lastResult);

		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "SetTrotzdemEinlass");
		}
	}

	/**
	 * Löscht die Nachrichten in der Datenbank
	 * 
	 * @param Message
	 *            : Nachricht die Gelöscht werden soll
	 */
	public void deleteMessage(String Message) {
		// Deletes every row with exactly this text, so duplicate messages disappear together.
		try {
			GlobalApp.getDatabase(this)
					.execSQL("DELETE FROM Message WHERE message=?", new Object[] { Message });
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "deleteMessage");
			e.getMessage();
		}
	}

	/**
	 * Marks the rows with this code let in without filtering by play. The log text appends the raw
	 * status number; for example, status 2049 is logged as 'Ticket Eingelassen2049' under
	 * VORSTELLUNGSID.
	 */
	public void Einlass(long status, String finalBarcode) {
		try {
			SQLiteDatabase BarcodeDatabase = GlobalApp.getDatabase(this);
			ContentValues cv = new ContentValues();
			cv.put("Status", Common.setStatus(
					Common.removeStatus(
						Common.removeStatus(status, STATUS_SERVERDEF), 
					STATUS_AUSGELASSEN), 
				STATUS_EINGELASSEN));
			cv.put("EingelassenVonId",((GlobalApp) getApplication()).getBenutzerId());
			cv.put("EingelassenTime", System.currentTimeMillis());
			BarcodeDatabase.update("Ticket", cv, "Barcode = ?", new String[] { finalBarcode });
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "Einlass");
		}

		// The log entry is written even when the update above failed.
		logdatenbank(finalBarcode, 0, "Ticket Eingelassen" + status,
				DateFormat.getDateTimeInstance().format(
						new java.sql.Date(System.currentTimeMillis())), VORSTELLUNGSID);
	}

	/**
	 * Let-out update: the status passes through Common.removeStatus for EINGELASSEN and SERVERDEF,
	 * then Common.setStatus for AUSGELASSEN and UEBERBRUECKEN. The current user and time are
	 * stored; no log entry is written here.
	 */
	public void Auslassen(long status, String finalBarcode) {
		try {
			SQLiteDatabase BarcodeDatabase = GlobalApp.getDatabase(this);
			ContentValues cv = new ContentValues();
			cv.put("Status", Common.setStatus(
						Common.setStatus(
						Common.removeStatus(
							Common.removeStatus(status, STATUS_EINGELASSEN), 
						STATUS_SERVERDEF), 
					STATUS_AUSGELASSEN), 
				STATUS_UEBERBRUECKEN));
			cv.put("AusgelassenVonId",((GlobalApp) getApplication()).getBenutzerId());
			cv.put("AusgelassenTime", System.currentTimeMillis());
			BarcodeDatabase.update("Ticket", cv, "Barcode = ?", new String[] { finalBarcode });
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "Auslassen");
		}
	}

	/**
	 * Inserts the code with status STATUS_UNGUELTIG for the first play in VorstellungsIdListe.
	 * With an empty list, get(0) throws and the exception is only logged.
	 */
	public void Ungueltig(long status, String finalBarcode) {
		try {
			GlobalApp.getDatabase(this).execSQL(
					"INSERT INTO Ticket (VorstellungsId,Barcode,Status) "
							+ "VALUES(" + VorstellungsIdListe.get(0) + ",?,"
							+ STATUS_UNGUELTIG + ")", new Object[] { finalBarcode });
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "Ungueltig");
			e.getMessage();
		}
	}

	/**
	 * Prüft ob der Barcode gültig oder ungültig ist.
	 * Ein gültiger Barcode wird gesucht, bei einem ungültigen
	 * wird eine Fehlermeldung angezeigt.
	 * 
	 * @param gescannterBarcode
	 *            scanned barcode
	 */
	public void checkUngueltig(String gescannterBarcode) {
		// Same alphanumeric rule as the camera path. The error result carries the key-input buffer
		// barcode rather than the argument.
		Pattern alphaPattern = Pattern.compile("^[0-9A-Za-z]+$");
		if (alphaPattern.matcher(gescannterBarcode).find()) {
			getBarcode(gescannterBarcode);
		} else {
			lastResult = new ScanResult(
				RESULT_TYPE_ERROR, 
				"ACHTUNG: Ungültiger Barcode", 
				false,
				barcode
			);
			lastResult.setExtra(
				new ScanResultExtra().setVibrationTime(VIBRATION_TIME)
			);
			handleScanResult(lastResult);
		}
	}

	/*-------------------Einlassen Dauer-Scan---------------------------- */
	public void setFremdssystemLayoutJa() {
		// Success popup after the operator accepts a foreign ticket; like the other popups in this
		// group, it uses the key-input buffer as its barcode.
		lastResult = new ScanResult(
			RESULT_TYPE_OK, 
			getResources().getString(R.string.letin_foreignsystem), 
			false,
			barcode
		);
		handleScanResult(lastResult);
	}

	/**
	 * OK popup with the discount and the number; when neither is known it reads 'Rabatt: -
	 * RohlingNr: null'.
	 */
	public void setEinlassLayout(String FinalRabatt, String FinalRohlingNr) {
		lastResult = new ScanResult(
			RESULT_TYPE_OK, 
			"Rabatt: " + FinalRabatt + " RohlingNr: " + FinalRohlingNr, 
			false,
			barcode
		);
		handleScanResult(lastResult);
	}

	public void setNichtEinlassLayout() {
		lastResult = new ScanResult(
			RESULT_TYPE_ERROR, 
			getResources().getString(R.string.letin_no), 
			false,
			barcode
		);
		handleScanResult(lastResult);
	}

	/*-------------------Auslassen Dauer-Scan---------------------------- */

	public void setNichtAuslassLayout() {
		// Error popup after the operator declines a let-out.
		lastResult = new ScanResult(
			RESULT_TYPE_ERROR, 
			getResources().getString(R.string.letout_no), 
			false,
			barcode
		);
		handleScanResult(lastResult);
	}

	/*-------------------Fremdlassen Dauer-Scan---------------------------- */
	public void setFremdssystemLayoutNein() {
		// Error popup after the operator declines a foreign ticket.
		lastResult = new ScanResult(
			RESULT_TYPE_ERROR, 
			getResources().getString(R.string.letin_foreignsystem_no), 
			false,
			barcode
		);
		handleScanResult(lastResult);
	}

	/* -----------------Fremdeslassen und Nachfragen--------------------------- */
	public void setVorstellungsID(int valueVorstellungsId) {
		// The value is read later by dialog listeners, so it must be set before
		// addFremdsystemBarcodeToLocalDB captures it.
		VORSTELLUNGSID = valueVorstellungsId;
	}

	
	/**
	 * Asks whether to treat the code as a foreign ticket. On yes, findMatchingContingent looks for
	 * a contingent by barcode pattern. Id 0 means no match and the user picks from a list;
	 * otherwise a Ticket row is inserted with FREMDSYSTEM added, the contingent id used as
	 * RabattId and KontingentId, and the contingent's name, and UpdateBarcodeByStatus then
	 * evaluates it.
	 */
	public void askForForeignTicket(
		boolean letIn, 
		final String finalBarcode, 
		final long finalStatus, 
		final long finalVorstellungsId, 
		final long finalTimestamp 
	) {

		if (builder != null && builder.isShown()) {
			builder.dismiss();
		}
		
		builder = new MultiDialog.Builder(this);
		// The question text follows the direction passed in, which is the current doLetin.
		if (letIn) {
			builder.setMessage(getResources().getString(R.string.letin_unknownticket_foreignsystem));
		} else {
			builder.setMessage(getResources().getString(R.string.letout_unknownticket_foreignsystem));
		}
		
		builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
		builder.addListener(new MultiDialog.OnPositive() {
			@Override
			public void onPositive(DialogInterface di) {
				SQLiteDatabase myDataBase = GlobalApp.getDatabase(BarcodescanMainActivity.this);
				long cid = findMatchingContingent(finalBarcode, finalVorstellungsId, myDataBase);
				if (cid == 0) {
					AuswahlKontingentListe(finalBarcode, finalStatus, finalVorstellungsId, finalTimestamp);
				} else {
					// FREMDSYSTEM is ORed in even though callers already pass it, which makes no
					// difference for a single bit.
					long status = finalStatus | STATUS_FREMDSYSTEM;
					//contingent found
					Cursor cursor = myDataBase.rawQuery("SELECT Name FROM Kontingent WHERE Id=" + cid, null);
					cursor.moveToFirst();
					int nameI = cursor.getColumnIndex("Name");
					myDataBase.execSQL(
						"INSERT INTO Ticket(VorstellungsId,Barcode,Status,RabattId,Timestamp,KontingentId,KontingentName)" +
						"VALUES(" + finalVorstellungsId +
						",?" + 
						"," + status + 
						"," + cid + 
						"," + finalTimestamp + 
						"," + cid + 
						",?)",
						new Object[] { finalBarcode, cursor.getString(nameI) }
					);
					cursor.close();
					
					UpdateBarcodeByStatus(finalVorstellungsId, status, "", finalBarcode, "", "");
				}
			}
		}).show();
		
	}


	/* -----------------AuswahlKontingentListe--------------------------- */
	public void AuswahlKontingentListe(String barcode, long status, long VorstellungsId, long time) {
		// Merges contingents from Kontingent and then KontingentListe into one id-to-name map.
		// When an id appears in both, the Kontingent name is kept, because keys already present
		// are skipped.
		HashMap<Long, String> kontingente = new HashMap<Long, String>();
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			Cursor cursor1 = myDataBase.rawQuery("SELECT DISTINCT Name,Id FROM Kontingent ", null);
			int kciname = cursor1.getColumnIndex("Id");
			int kcname = cursor1.getColumnIndex("Name");
			if (cursor1.getCount() > 0) {
				cursor1.moveToFirst();
				do {
					if (!kontingente.containsKey(cursor1.getLong(kciname)))
						kontingente .put(cursor1.getLong(kciname), cursor1.getString(kcname));
				} while (cursor1.moveToNext());
			}
			cursor1.close();
			// In this second query the variable roles swap: kciname holds the name column and
			// kcname the id column.
			cursor1 = myDataBase.rawQuery("SELECT DISTINCT KontigentName,Id FROM KontingentListe", null);
			kciname = cursor1.getColumnIndex("KontigentName");
			kcname = cursor1.getColumnIndex("Id");
			if (cursor1.getCount() > 0) {
				cursor1.moveToFirst();
				do {
					if (!kontingente.containsKey(cursor1.getLong(kcname)))
						kontingente.put(cursor1.getLong(kcname), cursor1.getString(kciname));
				} while (cursor1.moveToNext());
			}
			cursor1.close();
			chooseContingent(kontingente, barcode, status, VorstellungsId, time);
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
	}

	/*----------------------Barcode informatio Begin----------------------------------*/
	
	/**
	 * Ermittelt die Ticket Informationen zum Barcode.
	 * 
	 * @param gescannterBarcode
	 */
	public void ErstelleInfoListe(String gescannterBarcode) {
		// Rebuilt on every camera scan and on start, so showInfos always shows the most recent
		// code.
		infoResults=GetInfoResults(gescannterBarcode);
	}

	public void showInfos() {
		// Does nothing when no lookup has been made or the lookup failed before adding an entry.
		if ((infoResults == null) || (infoResults.isEmpty())) return;

		Intent intent = new Intent(this, TicketInfoActivity.class);
		intent.putExtra(TicketInfoActivity.INFORMATION, infoResults);
		startActivity(intent);
	}

	/**
	 * Über den Barcode holt er sich die Informationen aus der Datenbank:
	 * Auftrag, Lieferkunde, gebucht von, VVK Stelle und Ort
	 * sowie den Platz in der Halle.
	 * 
	 * @param pBarcode
	 *            Barcode des Kunden
	 * @return Liste mit den gefundenen Informationen
	 */
	private ArrayList<InfoResults> GetInfoResults(String pBarcode) {
		// Returns an empty list for a null code or when a query throws before the entry is added.
		// Otherwise it returns one entry, which stays empty when the code is not found.
		ArrayList<InfoResults> result = new ArrayList<InfoResults>();

		if (pBarcode == null) return result;
		
		InfoResults pcls = new InfoResults();

		String barcode;
		String auftragsId, lieferkundenId, mitarbeiterId;
		String firstname, secondname, strasse, ortId;

		try {
			barcode = pBarcode.toLowerCase().trim();
			SQLiteDatabase mydatabase = GlobalApp.getDatabase(this);
			Cursor cursor = mydatabase.rawQuery("SELECT * FROM Ticket WHERE Barcode = ?", new String[] { barcode });
			int dbIndex_auftragsId     = cursor.getColumnIndex("AuftragsId");
			int dbIndex_lieferkundenId = cursor.getColumnIndex("LieferkundeId");
			int dbIndex_mitarbeiterId  = cursor.getColumnIndex("MitarbeiterId");

			cursor.moveToFirst();
			if(cursor.getCount() != 0) {
				auftragsId     = cursor.getString(dbIndex_auftragsId);
				lieferkundenId = cursor.getString(dbIndex_lieferkundenId);
				mitarbeiterId  = cursor.getString(dbIndex_mitarbeiterId);		
			
				pcls.setAuftragsID(auftragsId);
				pcls.setLieferkundenNr(lieferkundenId);
				// A LieferkundeId of 0 means there is no delivery customer, and both fields are
				// filled with 'nicht vorhanden'.
				if (cursor.getInt(dbIndex_lieferkundenId) != 0) {
					Cursor kundenCursor = mydatabase.rawQuery("SELECT * FROM Kunden WHERE Id = " + lieferkundenId,
							null);
					int dbIndex_secondname = kundenCursor.getColumnIndex("Nachname");
					int dbIndex_firstname  = kundenCursor.getColumnIndex("Vorname");
					int dbIndex_strasse    = kundenCursor.getColumnIndex("Strasse");
	
					kundenCursor.moveToFirst();
					if (kundenCursor.getCount() == 0) {
						pcls.setStrasse("");
						pcls.setKunde("");
					} else {
						strasse    = kundenCursor.getString(dbIndex_strasse);
						firstname  = kundenCursor.getString(dbIndex_firstname);
						secondname = kundenCursor.getString(dbIndex_secondname);
						pcls.setStrasse(strasse);
						pcls.setKunde(firstname + " " + secondname);
					}
					kundenCursor.close();
				} else {
					pcls.setStrasse("nicht vorhanden");
					pcls.setKunde("nicht vorhanden");
				}
				// The employee who booked the ticket is looked up in Kunden by MitarbeiterId; with
				// no match, the booked-by field stays unset.
				Cursor mitarbeiterCursor = mydatabase.rawQuery("SELECT * FROM Kunden WHERE Id = "
						+ mitarbeiterId, null);
				int dbIndex_secondname = mitarbeiterCursor.getColumnIndex("Nachname");
				int dbIndex_firstname  = mitarbeiterCursor.getColumnIndex("Vorname");
	
				mitarbeiterCursor.moveToFirst();
				if(mitarbeiterCursor.getCount()!=0){
					firstname  = mitarbeiterCursor.getString(dbIndex_firstname);
					secondname = mitarbeiterCursor.getString(dbIndex_secondname);
					pcls.setgebuchtVon(firstname + " " + secondname);
				}
	
				/* Vorverkaufsstelle and city*/
				Cursor vvkCursor = mydatabase.rawQuery("SELECT * FROM VVK WHERE Id = (SELECT VVKId FROM Kunden WHERE"
						+ " Id =" + mitarbeiterId + ")", null);
	
				if (vvkCursor.getCount() > 0) {
					int nameIndex = vvkCursor.getColumnIndex("Name");
					int ortIndex  = vvkCursor.getColumnIndex("Ort");
	
					vvkCursor.moveToFirst();
					ortId = vvkCursor.getString(ortIndex);
					pcls.setVVKStelle(vvkCursor.getString(nameIndex));
					pcls.setOrt(ortId);
				}
				
				/* PlatzInfo */
				Cursor platzCursor = mydatabase.rawQuery("SELECT * FROM PlatzInfo WHERE "
					+ "Barcode = ? ", new String[] { barcode });
	
				if (platzCursor.getCount() > 0) {
					int dbIndex_bereich   = platzCursor.getColumnIndex("Bereich");
					int dbIndex_pk        = platzCursor.getColumnIndex("PK");
					int dbIndex_platz     = platzCursor.getColumnIndex("Platz");
					int dbIndex_reihe     = platzCursor.getColumnIndex("Reihe");
					int dbIndex_seite     = platzCursor.getColumnIndex("Seite");
					int dbIndex_unterbere = platzCursor.getColumnIndex("Unterbereich");
	
					platzCursor.moveToFirst();
	
					pcls.setBereich(platzCursor.getString(dbIndex_bereich));
					pcls.setPreiskategorie(platzCursor.getString(dbIndex_pk));
					pcls.setPlatz(platzCursor.getString(dbIndex_platz));
					pcls.setReihe(platzCursor.getString(dbIndex_reihe));
					pcls.setSeite(platzCursor.getString(dbIndex_seite));
					pcls.setUnterbereich(platzCursor.getString(dbIndex_unterbere));
				}
				platzCursor.close();
				vvkCursor.close();
				mitarbeiterCursor.close();
			}
	
			cursor.close();
			
			result.add(pcls);
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
		return result;
	}
    /**
	 * Fragt nach, ob der unbekannte Barcode als Fremdticket
	 * der aktuell gewählten Vorstellung behandelt werden soll.
	 * 
	 * @param finalBarcode der gescannte Barcode
	 * @param session die Session (wird nicht verwendet)
	 * @throws UnsupportedEncodingException
	 */
	public void addFremdsystemBarcodeToLocalDB(String finalBarcode, String session) throws UnsupportedEncodingException {
		
		// Starts the foreign-ticket question with status FREMDSYSTEM, the current VORSTELLUNGSID
		// and timestamp 0, in the current direction.
		final long finalStatus = STATUS_FREMDSYSTEM;
		final String finalBarcodeNR = finalBarcode;
		final long finalVorstellungsId = VORSTELLUNGSID;
		final long finalTimestamp = 0;
		
		askForForeignTicket(doLetin, finalBarcodeNR, finalStatus, finalVorstellungsId, finalTimestamp);
	}

	/**
	 * Fügt den Barcode dem Kontingent hinzu und aktualisiert
	 * das Suchmuster (TestRegex) des Kontingents.
	 */
	public void addToContingent(long vorstellungsId, String barcode, long status, long kontingentId, long timestamp) {
		// Inserts a Ticket row for the code under the given contingent, with the contingent id
		// also stored as RabattId. For a Kontingent id it rebuilds TestRegex from all of the
		// contingent's barcodes; an id found only in KontingentListe gets the row without a
		// pattern update. Either way UpdateBarcodeByStatus then evaluates the new row.
		SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
		Cursor cursor = myDataBase.rawQuery("SELECT Name,TestRegex FROM Kontingent WHERE Id=" + kontingentId, null);
		if (cursor.getCount() > 0) {
			int nameColumn = cursor.getColumnIndex("Name");
			int regexColumn = cursor.getColumnIndex("TestRegex");
			cursor.moveToFirst();
			String oldRegex = cursor.getString(regexColumn);
			Log.i(TAG, "Adding Barcode(" + barcode + ") to contingent(" + kontingentId + "|" + cursor.getString(nameColumn) + ")");
			myDataBase.execSQL(
				"INSERT INTO Ticket(VorstellungsId,Barcode,Status,RabattId,Timestamp,KontingentId,KontingentName) VALUES("
				+ vorstellungsId + ",?," + status + "," + kontingentId + "," + timestamp + "," + kontingentId + ",?)",
				new Object[] { barcode, cursor.getString(nameColumn) }
			);
			Cursor barcodeCursor = myDataBase.rawQuery("SELECT Barcode FROM Ticket WHERE KontingentId = " + kontingentId, null);
			if (barcodeCursor.getCount() != 0) {
				MatchList matchList = new MatchList();
				barcodeCursor.moveToFirst();
				int barcodeColumn = barcodeCursor.getColumnIndex("Barcode");
				// The new code is put first, and the query then returns it again, since the insert
				// above has already added it.
				matchList.put(barcode);
				do {
					matchList.put(barcodeCursor.getString(barcodeColumn));
				} while (barcodeCursor.moveToNext());
				// The pattern built by MatchList is saved as TestRegex, so findMatchingContingent
				// can match later codes without rebuilding it.
				String regex = matchList.createPattern();
				ContentValues cv = new ContentValues();
				cv.put("TestRegex", regex);
				myDataBase.update("Kontingent", cv, "Id =" + kontingentId, null);
				Log.d(TAG, "New regex for contingent(" + kontingentId + ") :" + regex + "('" + oldRegex + "')");
			}
			barcodeCursor.close();
			UpdateBarcodeByStatus(vorstellungsId, status, "", barcode, "", "");
			// handleScanResult is called again for lastResult, but a result that was already shown
			// is skipped.
			handleScanResult(lastResult);
		} else {
			Cursor listeCursor = myDataBase.rawQuery("SELECT KontigentName FROM KontingentListe WHERE Id=" + kontingentId, null);
			int nameColumn = listeCursor.getColumnIndex("KontigentName");
			if (listeCursor.getCount() > 0) {
				listeCursor.moveToFirst();
				Log.i(TAG, "Adding Barcode(" + barcode + ") to temp contingent(" + kontingentId + "|" + listeCursor.getString(nameColumn) + ")");
				myDataBase.execSQL(
					"INSERT INTO Ticket(VorstellungsId,Barcode,Status,RabattId,Timestamp,KontingentId,KontingentName) VALUES("
					+ vorstellungsId + ",?," + status + "," + kontingentId + "," + timestamp + "," + kontingentId + ",?)",
					new Object[] { barcode, listeCursor.getString(nameColumn) }
				);
				UpdateBarcodeByStatus(vorstellungsId, status, "", barcode, "", "");
				handleScanResult(lastResult);
			} else {
				// An id found in neither table only logs a warning; no row is inserted and no
				// popup appears.
				Log.w(TAG, "No Contingent for Id(" + kontingentId + ") and Barcode " + barcode);
			}
			listeCursor.close();
		}
		cursor.close();
	}

	/**
	 * Zeigt die Kontingente zur Auswahl an. CTS-Eventim und Reservix
	 * werden ergänzt, falls sie noch nicht vorhanden sind.
	 */
	public void chooseContingent(HashMap<Long, String> kontingente, final String finalBarcode, final long finalStatus,
			final long finalVorstellungsId, final long finalTimestamp) {
		// Builds parallel name and id lists from the map, in HashMap order, so list order is not
		// stable. Two preset entries are added when no existing name contains their keywords, and
		// the new-entry label goes last with no id.
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		ArrayList<Long> ids = new ArrayList<Long>();
		boolean hasEventim = false;
		boolean hasReservix = false;
		for (Map.Entry<Long, String> entry : kontingente.entrySet()) {
			names.add(entry.getValue());
			ids.add(entry.getKey());
			if (!hasEventim && (entry.getValue().toLowerCase().contains("cts")
					|| entry.getValue().toLowerCase().contains("eventim"))) {
				hasEventim = true;
			}
			if (!hasReservix && entry.getValue().toLowerCase().contains("reservix")) {
				hasReservix = true;
			}
		}
		// placeholder ids, a new contingent is created on selection
		if (!hasEventim) {
			names.add("CTS-Eventim");
			ids.add(6000L);
		}
		if (!hasReservix) {
			names.add("Reservix");
			ids.add(9000L);
		}
		names.add(newEntry);
		final CharSequence[] items = names.toArray(new CharSequence[names.size()]);
		final Long[] idArray = ids.toArray(new Long[ids.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_matching_contingent));
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Labels are checked before idArray is used. newEntry is the one item without an
				// id, so testing it first avoids reading past the end of idArray.
				if (items[item].equals(moreItems)) {
					AuswahlKontingentListe(finalBarcode, finalStatus, finalVorstellungsId, finalTimestamp);
					dialog.dismiss();
				} else if (items[item].equals(newEntry)) {
					askForNewContingent(finalBarcode, finalStatus, finalVorstellungsId, finalTimestamp);
					dialog.dismiss();
				} else if (idArray[item].longValue() != 6000L && idArray[item].longValue() != 9000L) {
					addToContingent(finalVorstellungsId, finalBarcode, finalStatus, idArray[item], finalTimestamp);
					dialog.dismiss();
				} else {
					// The status with FREMDSYSTEM is passed to createNewContingent, while
					// addToContingent gets finalStatus as passed in.
					long newContingentId = createNewContingent(items[item].toString(), finalBarcode,
							finalStatus | STATUS_FREMDSYSTEM, finalVorstellungsId);
					addToContingent(finalVorstellungsId, finalBarcode, finalStatus, newContingentId, finalTimestamp);
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Inserts a foreign row for VORSTELLUNGSID with the given discount, reads back the status of
	 * the first row with that code and evaluates it.
	 */
	public void EintragDerFremdBarcodeInTicketTabelle(String info, long rabattId, String fremdBarcode) {
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			myDataBase.execSQL("INSERT INTO Ticket(VorstellungsId,Barcode,Status,RabattId)VALUES(" + VORSTELLUNGSID
					+ ",?," + STATUS_FREMDSYSTEM + "," + rabattId + ")", new Object[] { fremdBarcode });
			Cursor cursor = myDataBase.rawQuery("SELECT * FROM Ticket WHERE Barcode = ?", new String[] { fremdBarcode });
			int statusColumn = cursor.getColumnIndex("Status");
			cursor.moveToFirst();
			UpdateBarcodeByStatus(VORSTELLUNGSID, cursor.getLong(statusColumn), "", fremdBarcode, "", "");
			handleScanResult(lastResult);
			cursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
			e.getMessage();
		}
	}

	/**
	 * Returns null when no row exists. Otherwise the loop leaves the last row's Name and
	 * BekannteTickets plus the given id in the object. An exception leaves an empty object.
	 */
	public JSONObject getKontingentTabelle(long kontingentId) {
		JSONObject kontingent = new JSONObject();
		try {
			Cursor cursor = GlobalApp.getDatabase(this).rawQuery("SELECT * FROM Kontingent WHERE Id = " + kontingentId, null);
			int nameColumn = cursor.getColumnIndex("Name");
			int bekannteTicketsColumn = cursor.getColumnIndex("BekannteTickets");
			if (cursor.getCount() == 0) {
				return null;
			}
			while (cursor.moveToNext()) {
				String name = cursor.getString(nameColumn);
				int bekannteTickets = cursor.getInt(bekannteTicketsColumn);
				kontingent.put("Name", name);
				kontingent.put("BekannteTickets", bekannteTickets);
				kontingent.put("Id", kontingentId);
			}
			cursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
		return kontingent;
	}

	/**
	 * Erstellt aus zwei gleich langen Barcodes ein Muster, in dem
	 * unterschiedliche Zeichen durch '.' ersetzt sind.
	 * Bei unterschiedlicher Länge wird der zweite Barcode zurückgegeben.
	 */
	public static String createRegex(String first, String second) {
		// Compares position by position: equal characters are kept and differing ones become '.',
		// so 'ab12' and 'ab34' give 'ab..'. Different lengths return the trimmed second string,
		// and an empty first string returns ''.
		String regex = "";
		for (int i = 0; i < first.length(); i++) {
			if (first.length() != second.length()) {
				return second.trim();
			}
			if (first.charAt(i) == second.charAt(i)) {
				regex += second.charAt(i);
			} else {
				regex += ".";
			}
		}
		return regex.trim();
	}

	/**
	 * Sucht ein Kontingent, dessen Barcodes zum gegebenen Barcode passen.
	 * 
	 * @return Id des Kontingents oder 0
	 */
	public static long findMatchingContingent(String barcode, long vorstellungsId, SQLiteDatabase myDataBase) {
		// First tests each contingent's stored TestRegex and returns the first id that matches.
		// Otherwise it groups this play's tickets by contingent into MatchLists and returns the
		// first contingent whose pattern, built from at least two codes, matches. 0 means no
		// contingents, no tickets, a MatchList that refused a code, no match, or an error.
		Log.d(TAG, "findMatchingContingent");
		try {
			Cursor cursor = myDataBase.rawQuery("SELECT Id,TestRegex FROM Kontingent", null);
			if (cursor.getCount() == 0) {
				return 0;
			}
			int idColumn = cursor.getColumnIndex("Id");
			int regexColumn = cursor.getColumnIndex("TestRegex");
			cursor.moveToFirst();
			String regex = cursor.getString(regexColumn);
			if (regex != null && !regex.isEmpty() && Pattern.matches(regex, barcode)) {
				return cursor.getLong(idColumn);
			}
			// idList collects every contingent id as a comma list for the IN clause, e.g.
			// '3,7,-1'.
			String idList = cursor.getString(idColumn);
			HashMap<Long, ArrayList<MatchList>> matchLists = new HashMap<Long, ArrayList<MatchList>>(cursor.getCount());
			matchLists.put(cursor.getLong(idColumn), new ArrayList<MatchList>());
			matchLists.get(cursor.getLong(idColumn)).add(new MatchList());
			while (cursor.moveToNext()) {
				String testRegex = cursor.getString(regexColumn);
				if (matchLists.get(cursor.getLong(idColumn)) == null) {
					matchLists.put(cursor.getLong(idColumn), new ArrayList<MatchList>());
				}
				if (testRegex != null && !testRegex.isEmpty() && Pattern.matches(testRegex, barcode)) {
					Log.e(TAG, "");
					return cursor.getLong(idColumn);
				}
				idList = idList + "," + cursor.getString(idColumn);
				matchLists.get(cursor.getLong(idColumn)).add(new MatchList());
			}
			Cursor ticketCursor = myDataBase.rawQuery("SELECT KontingentId,Barcode FROM Ticket WHERE VorstellungsId=" + vorstellungsId
					+ " AND KontingentId IN (" + idList + ");", null);
			if (ticketCursor.getCount() < 1) {
				return 0;
			}
			ticketCursor.moveToFirst();
			int barcodeColumn = ticketCursor.getColumnIndex("Barcode");
			int kontingentColumn = ticketCursor.getColumnIndex("KontingentId");
			do {
				long kontingentId = ticketCursor.getLong(kontingentColumn);
				// Each contingent id gets one MatchList per Kontingent row with that id, and each
				// ticket's code is added to its contingent's lists.
				for (MatchList matchList : matchLists.get(kontingentId)) {
					if (matchList != null) {
						String ticketBarcode = ticketCursor.getString(barcodeColumn);
						Log.d(TAG, "Matching: adding " + ticketBarcode + " to " + kontingentId);
						if (!matchList.put(ticketBarcode)) {
							Log.d(TAG, "findMatchingContingent: inconsistent contingent");
							return 0;
						}
					}
				}
			} while (ticketCursor.moveToNext());
			// HashMap iteration order decides which contingent wins when several patterns match.
			for (Map.Entry<Long, ArrayList<MatchList>> entry : matchLists.entrySet()) {
				for (MatchList matchList : entry.getValue()) {
					if (matchList != null && matchList.countElements() >= 2) {
						matchList.createPattern();
						if (matchList.matches(barcode)) {
							return entry.getKey();
						}
					}
				}
			}
			ticketCursor.close();
			Log.d(TAG, "findMatchingContingent: no matching contingent found");
			cursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "While searching matching contingent");
		}
		return 0;
	}

	/**
	 * Full-string match, as Pattern.matches requires: 'ab..' matches 'ab12' but not 'xab12'.
	 */
	public static boolean checkRegex(String regex, String value) {
		return Pattern.matches(regex, value);
	}

	/**
	 * Entfernt Kontingente mit Id <= 0, wenn es ein Kontingent
	 * mit gleichem Namen und positiver Id gibt.
	 */
	public void clearNegativKontingentId() {
		// Walks every Kontingent row with an Id of 0 or less. When a row with the same name and a
		// positive Id exists, it runs a DELETE on Kontingent matched on id and name.
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			Cursor cursor = myDataBase.rawQuery("SELECT Id,Name FROM Kontingent WHERE Id <= 0", null);
			int nameColumn = cursor.getColumnIndex("Name");
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					Cursor positivCursor = myDataBase.rawQuery("SELECT Id,Name FROM Kontingent WHERE Id >0 AND Name = ?",
							new String[] { cursor.getString(nameColumn) });
					int idColumn = positivCursor.getColumnIndex("Id");
					positivCursor.moveToFirst();
					if (positivCursor.getCount() != 0) {
						myDataBase.execSQL("DELETE FROM Kontingent WHERE Id = ? AND Name = ?",
								new Object[] { String.valueOf(cursor.getInt(idColumn)), cursor.getString(nameColumn) });
					}
					positivCursor.close();
				}
			}
			cursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
	}

	/**
	 * Asks for a new contingent name. Empty or whitespace-only input does nothing; otherwise a
	 * KontingentListe entry is created and the code is added to it with FREMDSYSTEM set.
	 */
	public void askForNewContingent(final String finalBarcode, final long finalStatus, final long finalVorstellungsId,
			final long finalTimestamp) {
		View layout = getLayoutInflater().inflate(R.layout.edittext_simple, null);
		final EditText input = (EditText) layout.findViewById(R.id.text);
		if (builder != null && builder.isShown()) {
			builder.dismiss();
		}
		builder = new MultiDialog.Builder(this, layout);
		builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_VIEW, MultiDialog.TYPE_HEAD_TITLE);
		builder.setTitle(getResources().getString(R.string.enter_matching_contingent));
		builder.addListener(new MultiDialog.OnNeutral() {
			@Override
			public void onNeutral(DialogInterface di) {
				if (input.getText().length() > 0) {
					String name = input.getText().toString().trim();
					if (!name.isEmpty()) {
						long newContingentId = createNewContingent(name, finalBarcode,
								finalStatus | STATUS_FREMDSYSTEM, finalVorstellungsId);
						addToContingent(finalVorstellungsId, finalBarcode,
								finalStatus | STATUS_FREMDSYSTEM, newContingentId, finalTimestamp);
					}
				}
			}
		}).show();
	}

	/**
	 * Legt ein neues Kontingent in der KontingentListe an.
	 * 
	 * @return Id des neuen Kontingents oder 0 bei einem Fehler
	 */
	public long createNewContingent(String name, String barcode, long status, long vorstellungsId) {
		// New local ids count down from the smallest existing KontingentListe id: with ids 5 and
		// -2 present, the new id is -3. On an empty table MIN yields NULL, which getLong reads as
		// 0, giving -1. A failure returns 0.
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			Cursor cursor = myDataBase.rawQuery("SELECT  MIN(Id) AS Id FROM KontingentListe", null);
			int idColumn = cursor.getColumnIndex("Id");
			cursor.moveToFirst();
			long newId = cursor.getLong(idColumn) - 1;
			cursor.close();
			myDataBase.execSQL("INSERT INTO KontingentListe (Id,KontigentName) VALUEs(" + newId + ",?)", new Object[] { name });
			return newId;
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e, "creating contingent");
			return 0;
		}
	}

	/**
	 * Always reports the code as belonging to another play, with the upper-cased code in the
	 * message. The result carries the key-input buffer rather than the argument.
	 */
	public void BrateRoBarcodeEinlass(String brateRoBarcode) {
		connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String seperator = System.getProperty("line.separator");
		String message = getResources().getString(R.string.scan_wrong_play) + seperator + "BC: " + brateRoBarcode.trim().toUpperCase();
		lastResult = new ScanResult(
			RESULT_TYPE_ERROR, 
			message, 
			false,
			barcode
		);
		lastResult.setExtra(
			new ScanResultExtra().setVibrationTime(VIBRATION_TIME).setAudioResource(SOUND_ALREADY_LETIN)
		);
		handleScanResult(lastResult);
	}

	/**
	 * Fragt einen Barcode zur manuellen Eingabe ab und sucht ihn.
	 */
	public void askEnterBarcode() {
		// Manual entry: the neutral button looks up the trimmed text with getBarcode, and empty
		// input does nothing. A local builder is used, so the shared builder field is left
		// untouched.
		View layout = getLayoutInflater().inflate(R.layout.edittext_simple, null);
		EditText input = (EditText) layout.findViewById(R.id.text);
		final MultiDialog.Builder builder = new MultiDialog.Builder(this, layout);
		builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_VIEW, MultiDialog.TYPE_HEAD_TITLE).setTitle(getResources().getString(R.string.enter_barcode));
		
		
		builder.setMessage(getResources().getString(R.string.scan_problem_check))
			.addListener(new MultiDialog.OnNeutral() {
				@Override
				public void onNeutral(DialogInterface di) {
					if (! input.getText().toString().equals("")) {
						String value = input.getText().toString();
						if (! value.equals("")) {
							getBarcode(value.trim());
						}
					}
				}
			})
			.show();
	}

	/**
	 * Asks for a number and checks it with KennnumerUeberPruefung. Non-numeric input makes
	 * Integer.parseInt throw inside the listener.
	 */
	public void askForId(final String finalBarcode) {
		View layout = getLayoutInflater().inflate(R.layout.edittext_simple, null);
		EditText input = (EditText) layout.findViewById(R.id.text);
		

		if (builder != null && builder.isShown()) {
			builder.dismiss();
		}
		builder = new MultiDialog.Builder(this, layout);
		builder.setInputType(MultiDialog.TYPE_INPUT_INFO);
		builder.setMessage(getResources().getString(R.string.scan_problem_check))
			.addListener(new MultiDialog.OnNeutral() {
				@Override
				public void onNeutral(DialogInterface di) {
					if (! input.getText().toString().equals("")) {
						String value = input.getText().toString();
						if (! value.equals("")) {
							KennnumerUeberPruefung(Integer.parseInt(value), finalBarcode);
						}
					}
				}
			})
			.show();
	}

	/**
	 * Prüft die eingegebene Kennnummer gegen die rückwärts gelesenen
	 * letzten drei Stellen der VorstellungsIds. Stimmt sie überein,
	 * wird der Barcode als eingelassen eingetragen.
	 * 
	 * @param KennnumerEingabe
	 *            Eingabe des Nutzer
	 * @param finalBarcode
	 *            : der einzulassende Barcode
	 * 
	 * */
	public void KennnumerUeberPruefung(int KennnumerEingabe,
			String finalBarcode) {
		// The last three characters of each play id are read in reverse. Id '123456' gives '654',
		// so entering 654 matches; id '100' gives '001', which parses to 1. If several plays
		// match, the last one wins. Ids shorter than three characters throw and end the method in
		// the catch.
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			Cursor cursor = myDataBase
					.rawQuery("SELECT DISTINCT VorstellungsId FROM Ticket",null);
			int VorstellungsIdColuom = cursor.getColumnIndex("VorstellungsId");
			String Kennnumer = "";
			boolean getBarcodeChek = false;
			int Vorstellungs = 0;
			// Wenn Kennnumer uebereinstimmt -> true, probiert Barcode zu Regestriert.
			while (cursor.moveToNext()) {
				String VorstellungsID = cursor.getString(VorstellungsIdColuom);
				Kennnumer = "";
				for (int i = VorstellungsID.length() - 1; i > VorstellungsID
						.length() - 4; i--) {
					Kennnumer += VorstellungsID.charAt(i);
				}

				if (Integer.parseInt(Kennnumer) == KennnumerEingabe) {
					getBarcodeChek = true;
					Vorstellungs = cursor.getInt(VorstellungsIdColuom);
				}
			}
			cursor.close();
			if (getBarcodeChek == true) {
				VORSTELLUNGSID = Vorstellungs;
				// Inserts the code with Status 2049, which is STATUS_UEBERBRUECKEN |
				// STATUS_EINGELASSEN (2048 + 1), with discount 0 and timestamp 0.
				myDataBase.execSQL(
						"INSERT INTO Ticket(VorstellungsId,Barcode,Status,RabattId,Timestamp)"
								+ "VALUES(" + VORSTELLUNGSID + ",?,2049,0,0)", new Object[] { finalBarcode });

				logdatenbank(finalBarcode, 0, "Ticket eingelassen",
						DateFormat.getDateTimeInstance().format(
								new java.sql.Date(
										System.currentTimeMillis())), VORSTELLUNGSID);
				String seperator = System.getProperty("line.separator");
				String message   = getResources().getString(R.string.scan_letin) + seperator + "BC: " + finalBarcode;
				lastResult = new ScanResult(
					RESULT_TYPE_OK, 
					message, 
					true,
					finalBarcode
				);
				handleScanResult(lastResult);
			} else {
				logdatenbank(finalBarcode, 0, "Ticket wurde nicht eingelassen",
						DateFormat.getDateTimeInstance().format(
								new java.sql.Date(
										System.currentTimeMillis())), VORSTELLUNGSID);
				String seperator = System.getProperty("line.separator");
				String message   = getResources().getString(R.string.scan_problem_check) + seperator + "BC: " + finalBarcode;
				lastResult = new ScanResult(
					RESULT_TYPE_ERROR, 
					message, 
					false,
					finalBarcode
				);
				handleScanResult(lastResult);
			}
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
	}

	
	/*--------------------Network connection---------------------- */
	/**
	 * Prüft ob es eine Internetverbindung besteht.
	 * 
	 * @return true wenn es eine Verbindung besteht
	 */
	public boolean isOnline() {
		// Counts the device as online when the active network is connected or connecting; no
		// active network counts as offline.
		ConnectivityManager connMgr = (ConnectivityManager) 
		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()){
			return true;
		} else {
			return false;
		}
	}

	/*--------------------Status-bar-TEXT---------------------- */
	
	/**
	 * Zeigt in der Statusleiste an, seit wann das Gerät offline ist.
     */
	public void setStatusBarMessage() {        
		// Posts notification id 1, so each offline report replaces the previous one. The text
		// gives the current time as 'yyyy-MM-dd HH:mm'.
		NotificationManager notificationManager = 
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY); 
		String statustext = "Offline um " + 
				format.format(Long.valueOf(System
			   .currentTimeMillis()));

		Notification.Builder builder = new Notification.Builder(this);
		
		builder.setAutoCancel(true);        
		builder.setTicker(statustext);        
		builder.setContentInfo(statustext);       
		builder.setSmallIcon(R.drawable.offline);      
		
		notificationManager.notify(1, builder.build());
	}

	/**
	 * Speichert die Ticket Einträge mit dem Barcode zusätzlich
	 * in der Tabelle KollisionsListe.
	 * 
	 * @param kollisionsListeBarcode
	 *            : Barcode des Tickets
	 */
	public void setKollisionsliste(String kollisionsListeBarcode) {
		// Copies every Ticket row with this code into KollisionsListe, together with the current
		// user id.
		try {
			SQLiteDatabase myDataBase = GlobalApp.getDatabase(this);
			Cursor cursor = myDataBase
					.rawQuery("SELECT * FROM Ticket WHERE Barcode = ?", new String[] { kollisionsListeBarcode });
			/*
			 * Abspeichern der ganzen Tabelle
			 */
			int VorstellungsIdColum = cursor.getColumnIndex("VorstellungsId");
			int StatusColumIdColum = cursor.getColumnIndex("Status");
			int EingelassenVonIdColum = cursor.getColumnIndex("EingelassenVonId");
			int AusgelassenVonIdColum = cursor.getColumnIndex("AusgelassenVonId");
			int AusgelassenTimeColum = cursor.getColumnIndex("AusgelassenTime");
			int EingelassenTimeColum = cursor.getColumnIndex("EingelassenTime");
			int RabattIdColum = cursor.getColumnIndex("RabattId");
			while (cursor.moveToNext()) {
				// Abspeichern der ticket Relevante Sachen der Tabelle in der Datenbnak
				ContentValues cv = new ContentValues();
				// Abspeichern der VorstellungsId
				cv.put("VorstellungsId",
						cursor.getInt(VorstellungsIdColum));
				// Abspeichern der Barcode Id
				cv.put("Barcode", kollisionsListeBarcode);
				// Abspeichern der Status Id
				cv.put("Status", cursor.getInt(StatusColumIdColum));
				// Abspeichern der Eingelassen von
				cv.put("EingelassenVonId", cursor.getInt(EingelassenVonIdColum));
				// Abspeichern der Ausgelassen von
				cv.put("AusgelassenVonId", cursor.getInt(AusgelassenVonIdColum));
				// Abspeichern der Ausgelassen Zeit
				cv.put("AusgelassenTime", cursor.getLong(AusgelassenTimeColum));
				// Abspeichern der Eingelassen Zeit
				cv.put("EingelassenTime", cursor.getLong(EingelassenTimeColum));
				// Abspeichern der RabattId
				cv.put("RabattId", cursor.getInt(RabattIdColum));
				// Nutzer Speichern
				cv.put("user_Id", ((GlobalApp) getApplication()).getBenutzerId());

				// Eintragung der Ticket in die Kollisionsliste
				myDataBase.insert("KollisionsListe", null, cv);
			}
			cursor.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
	}

	/**
     * Dieser Dialog zeigt an, dass im Offline-Modus gescannt wird.
     */
	public void showMessageBox() {
		// Offline notice with a single OK button, shown by the update thread once per offline
		// period.
		Alert_MessageBox.setMessage(getResources().getString(R.string.scan_mode_offline));

		Alert_MessageBox.setNeutralButton(R.string.button_ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		Alert_MessageBox.show();
	}

	public boolean isCameraPermissionGranted() {
		// Returns true only when the permission is already granted; otherwise it requests the
		// permission and returns false at once.
		int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);

		if (permissionCamera == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		String [] permissions = {Manifest.permission.CAMERA};
		ActivityCompat.requestPermissions(this, permissions, 1);
		return false;
	}

	/**
	 * Sammelt die Zeichen eines Handscanners bzw. der Tastatur
	 * und sucht den Barcode bei Enter.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key-down appends its Unicode character to the buffer, so non-printing keys add the
		// NUL character, which is removed below. Enter ends the code: the buffer is processed and
		// cleared. All other key events continue to the normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			char c = (char) event.getUnicodeChar();
			barcode = barcode + c;
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				turnHandScan(true);
				if (builder != null && builder.isShown()) {
					// Hides a visible dialog so the hand-scanned result can take its place.
					builder.hide();
				}
				String prefix = getResources().getString(R.string.url_qrcode);
				// The code is lowercased with German rules, NULs are removed and the QR prefix is
				// stripped; trim later drops Enter's own character.
				String input = barcode.toLowerCase(Locale.GERMAN).replace("\0", "");
				if (input.startsWith(prefix)) {
					input = input.substring(prefix.length());
				}
				// Empty input or an empty status skips feedback. An error result pops up at once;
				// otherwise a centred toast confirms the direction.
				if (input.trim().length() > 0 && !getBarcode(input.trim()).equals("")) {
					if (lastResult != null && !lastResult.isOK() && !lastResult.wasLetout()) {
						handleScanResult(lastResult);
					} else {
						String seperator = System.getProperty("line.separator");
						Toast toast = Toast.makeText(this,
								BtnReinlassen.isChecked()
								? "OK: Ticket wurde eingelassen." + seperator + "BC: " + input.trim().toUpperCase()
								: "OK: Ticket wurde ausgelassen." + seperator + "BC: " + input.trim().toUpperCase(),
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				barcode = "";
				turnHandScan(false);
				// Enter is consumed so it does not reach the focused view.
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Registered only after the user confirms leaving, and unregistered before a state save or
	 * when the stop arrives.
	 */
	private StopReceiver stopReceiver    = new StopReceiver();

	/**
	 * Tracks its own registration, since unregistering a receiver that is not registered throws.
	 * On SERVICE_STOPPED it closes the spinner, finishes the activity and unregisters itself.
	 */
	public class StopReceiver extends BroadcastReceiver {
		
		private boolean registered;
		
		public boolean isRegistered() {
			return registered;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (LocalCache.SERVICE_STOPPED.equals(intent.getAction())) {
				if (waitForService != null) {
					waitForService.dismiss();
					waitForService = null;
				}
				BarcodescanMainActivity.this.finish();

				registered = false;
				unregisterReceiver(this);
			}
		}
	}

	/**
	 * GOT_ALL_TICKETS closes the first-load spinner. SERVICE_UPDATED starts one UpdateRun thread
	 * at a time while the activity is visible, and UpdateRun clears the updating flag in its
	 * finally block.
	 */
	public class Receiver extends BroadcastReceiver {
		private boolean updating;
		
		/**
		 * One runnable is reused for every refresh thread.
		 */
		private UpdateRun update = new UpdateRun();
		private Thread updateReceiverThread;
		
		public Receiver() {
			super();
			this.updating = false;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LocalCache.GOT_ALL_TICKETS)) {
				if (waitDialog != null) {
					waitDialog.dismiss();
					waitDialog = null;
				}
			} else if (LocalCache.SERVICE_UPDATED.equals(intent.getAction())) {
				if (alive) {
					if (! updating) {
						Log.e(TAG, "Starting update thread");
						updating = true;
						updateReceiverThread = new Thread(update);
						updateReceiverThread.start();
					}
				}
			}
		}
		
		private class UpdateRun implements Runnable {
			@Override
			public void run() {
				// Skips the refresh when a counter view is missing. getUpdateZeit runs its
				// database reads on this thread; all view changes are posted to the UI thread.
				if (letin == null || letout == null || codeAmount == null) 
					return;
				
				try {
					final String[] tmp;
					// The 1 ms sleep is the only call here that can throw InterruptedException,
					// which ends the run early.
					Thread.sleep(1);
					tmp = getUpdateZeit();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "Update texts...");
							int countLetin = DatabaseUtils.getEingelassene(BarcodescanMainActivity.this);
							Log.e(TAG, "Let in " + countLetin + "|" + tmp[0]);
							letin.setText("" + countLetin);
							letout.setText("" + DatabaseUtils.getAusgelassene(BarcodescanMainActivity.this));
							codeAmount.setText("" + DatabaseUtils.getErwartende(BarcodescanMainActivity.this));
							timeLastUpdate.setText(getLastUpdate());
						}
					});

					// While offline, the expected count turns the alert color, and the message box
					// and notification appear once until the device is online again.
					if (! isOnline()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								codeAmount.setTextColor(getResources().getColor(R.color.text_alert));
							}
						});
						if (! OfflineMeldungAnzeige){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showMessageBox();
									setStatusBarMessage();
								}
							});
							OfflineMeldungAnzeige=true;
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								codeAmount.setTextColor(getResources().getColor(R.color.font_field_expected));
							}
						});
						OfflineMeldungAnzeige = false;
					}
					
				} catch (InterruptedException e) {
					Common.ExceptionLog(TAG, e);
					return;
				} finally {
					// Always reset, so the next SERVICE_UPDATED can start a new refresh even after
					// an early return.
					updating = false;
				}
			}
			
		}
		
	}
}
