/*
 * Holds process-wide state shared by the app's activities: static flags for foreground state,
 * debug mode, old plays and foreign-ticket handling, one lazily built Session, one SQLite
 * database, and the list of chosen plays. Instance fields for scanner settings, counters and
 * orientation are reached through getApplication(). The database is opened on the first
 * getDatabase call, and its schema is created then; clearDatabase closes and deletes it, then
 * rebuilds the schema. Two lock objects guard the database handle and the chosen-plays reference,
 * while the other statics are read and written without locking.
 */
package de.bratero.smartscan;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageButton;

import de.bratero.smartscan.newtork.Session;
import de.bratero.smartscan.util.Common;

import java.util.ArrayList;

public class GlobalApp extends Application {  
	private static final String TAG = "GlobalApp";

	/**
	 * databaseMutex serialises opening, deleting and recreating globalDB; choosenPlaysMutex guards
	 * swapping and reading the chosen-plays reference and building the SQL list from it.
	 */
	private static final Object choosenPlaysMutex = new Object(), databaseMutex = new Object();
	
	public static final long sessionLifetime = 3600000l;
	/**
	 * running is true from a GlobalActivity's onResume until its onPause.
	 */
	private static boolean showOldPlays,running,debugmode;
    public static boolean isInDebugmode() {
		return debugmode;
	}

	public static void setDebugmode(boolean debugmode) {
		GlobalApp.debugmode = debugmode;
	}

	private static ArrayList<CachedPlay> choosenPlays = new ArrayList<CachedPlay>();
	private static ArrayList controlDiscounts = new ArrayList();
	private ArrayList<String> contingent = new ArrayList<String>();   
	
	private ImageButton ImageScanButton = null;
	private Button  AusB = null, EinB = null;
	private long letzterStand;
	private Boolean reinOrraus = true; 
	private ArrayList<String> EventId;
	private String fremdbarcode;
	private long maxTimestamp;
	private long ServerTime;
	static SQLiteDatabase globalDB;
	boolean PrintAtHomeCheckBezahlt = true;
	boolean IsPrintAtHome = false;
	boolean EinstellungPrintHome = false;
	String Veranstalter = "";
	AlertDialog.Builder alert = null;
	
	/**
	 * Orientation a GlobalActivity applies in onCreate; it starts as portrait and is updated
	 * before each activity launch and by the switching methods.
	 */
	int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;	
	public void setOrientation(int actOrientation)
	{
		this.orientation = actOrientation;
	}
	public int getOrientation() {
		return this.orientation;
	}
	long lastseenFromServer = 0;
	/**
	 * Static, so the instance setter and getter share one value across the process.
	 */
	public static int BenutzerId;	
	public void setBenutzerId(int id)
	{
		BenutzerId = id;
	}
	public int getBenutzerId() {
		return BenutzerId;
	}
	public void setPrintAtHomeCheckBezahlt( Boolean pr)
	{
		PrintAtHomeCheckBezahlt = pr;
	}
	public Boolean getPrintAtHomeCheckBezahlt() {
		return PrintAtHomeCheckBezahlt;
	}
	
	public void setEinstellungPrintHome( Boolean pr)
	{
		EinstellungPrintHome = pr;
	}
	public Boolean getEinstellungPrintHome() {
		return EinstellungPrintHome;
	}
	String Barcode;
	public void setBarcode( String data)
	{
		Barcode = data;
	}
	public String getBarcode() {
		return Barcode;
	}
	
	long zeit;
	boolean abgelaufeneVorstellung = false;
	private static Session session;
	public final static int FOREIGNTICKET_ASK = 0x04;
	
	public final static int FOREIGNTICKET_ALLOWED = 0x02;
	
	public final static int FOREIGNTICKET_BLOCK = 0x01;
	
	// Bit flags built from the FOREIGNTICKET_* constants
	private static int foreignTicketHandling = FOREIGNTICKET_BLOCK;
	
	public static void setForeignTicketHandling(int handling) {
		foreignTicketHandling = handling;
	}
	public static int getForeignTicketHandling() {
		return foreignTicketHandling;
	}
	/**
	 * Each test checks one bit, so several can be true at once: 0x06 makes allowed and ask true
	 * and blocked false, while the default 0x01 makes only blocked true.
	 */
	public static boolean isForeignTicketBlocked() {
		return (foreignTicketHandling & FOREIGNTICKET_BLOCK) != 0;
	}
	public static boolean isForeignTicketAllowed() {
		return (foreignTicketHandling & FOREIGNTICKET_ALLOWED) != 0;
	}
	public static boolean isForeignTicketAsk() {
		return (foreignTicketHandling & FOREIGNTICKET_ASK) != 0;
	}
	
	public static void setShowOldPlays(boolean show) {
		showOldPlays = show;
	}
	public static boolean isShowingOldPlays() {
		return showOldPlays;
	}
	
	public static boolean isRunning() {
		return running;
	}
	
	public static void resume() {
		running = true;
	}
	
	public static void pause() {
		running = false;
	}

	/**
	 * Replaces any current session with a fresh one.
	 */
	public static Session recreateSession(int kapazitaet) {
		session = new Session(sessionLifetime,kapazitaet);
		return session;
	}
	/**
	 * kapazitaet only matters when no session exists yet; later calls return the existing session
	 * whatever capacity is passed.
	 */
	public static Session getSession(int kapazitaet) {
		if (session == null) {
			session = new Session(sessionLifetime,kapazitaet);
		}
		return session;
	}
	public static SQLiteDatabase getDatabase(Context ctx) {
		synchronized (databaseMutex) {
			// The first caller opens or creates the file and runs createDatabase; later callers
			// get the same handle, and their context is not used.
			if (globalDB==null) {
				globalDB=ctx.openOrCreateDatabase("DatabaseName", MODE_PRIVATE, null);
				createDatabase(globalDB);
			}
			return globalDB;
		}
	}
	public static SQLiteDatabase clearDatabase(Context ctx) {
		synchronized (databaseMutex) {
			// The file is deleted only if a handle was open; otherwise the existing file is
			// reopened as is, keeping rows in every table except Events.
			if (globalDB!=null) {
				globalDB.close();
				ctx.deleteDatabase("DatabaseName");
			}
			globalDB=ctx.openOrCreateDatabase("DatabaseName", MODE_PRIVATE, null);
			createDatabase(globalDB);
			return globalDB;
		}
	}
	/**
	 * Runs on every open: Events is dropped and recreated empty each time, while the IF NOT EXISTS
	 * tables keep their rows.
	 */
	private static void createDatabase(SQLiteDatabase globalDB) {
		try {
			// The drop fails when no Events table exists yet, for example on a brand-new file; the
			// exception is only logged.
			globalDB.execSQL("DROP TABLE Events");
		} catch (Exception e) {
			Common.ExceptionLog( TAG, e, "DROPPING Event, it seems that there is no Event table...");
		}
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS Events ([Key] INT,stamp BIGINT,Place VARCHAR,Venue VARCHAR, Vorstellung VARCHAR);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS Ticket (VorstellungsId INT, Barcode VARCHAR(30), RabattId BIGINT,Status BIGINT,Timestamp BIGINT, ServerTime BIGINT,RohlingNr BIGINT,AnnulierungsGrund VARCHAR(30),AuftragsId VARCHAR(30),AusgelassenVonId	BIGINT, AusgelassenTime date, EingelassenVonId BIGINT,EingelassenTime date,LieferkundeId BIGINT,MitarbeiterId BIGINT,KontingentId BIGINT,KontingentName VARCHAR(30),Abo VARCHAR(30),Gedruckt INT,GedrucktVonId BIGINT,ZahlungsArt INT,ZahlungsArtId BIGINT);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS BarcodeLog (Barcode VARCHAR, RabattId INT,Status VARCHAR(30),Time VARCHAR(30),VorstellungsId INT);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS Rabatt (Id BIGINT, Rabatt VARCHAR);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS  Aktuellezeit(id INT,zeit BIGINT);");
		// Adds one row with id 1 and the current time on every call, so after several opens the
		// table holds several such rows.
		globalDB.execSQL("INSERT INTO Aktuellezeit(id,zeit) VALUES (1," +  System.currentTimeMillis() + ");");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS  Message (message VARCHAR(100));");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS PlatzInfo (Barcode VARCHAR(500),Bereich INT,PK INT,Platz INT,Reihe INT,Seite VARCHAR(100),TicketId INT,Unterbereich VARCHAR(100));");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS  Kunden (Id BIGINT,Nachname VARCHAR(500),Vorname VARCHAR(500),Strasse VARCHAR(500),VVKId BIGINT,Timestamp BIGINT);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS  VVK (Id BIGINT,Name VARCHAR(100),Ort VARCHAR(100),Timestamp BIGINT);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS Kontingent (Id BIGINT,TestRegex VARCHAR(100),Name VARCHAR(100),PotentzelleTickets INT,BekannteTickets INT,Timestamp BIGINT,Ausgegeben INT,Gedruckte INT,VVKZahlen INT);"); 
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS KontingentListe(Id BIGINT ,KontigentName VARCHAR(30));");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS Clients(LastSeen	BIGINT,UserId INT,VorstellungsId INT DEFAULT 0);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS KollisionsListe (VorstellungsID BIGINT,Barcode VARCHAR(100),Status BIGINT,EingelassenVonId BIGINT,AusgelassenVonId BIGINT,AusgelassenTime date,EingelassenTime date,user_Id INT,RabattId	INT);");
		globalDB.execSQL("CREATE TABLE IF NOT EXISTS ServicesDaten (Auto VARCHAR(30), Intervall INT,TotalBarcodes INT,Kapazitaet INT,IsPrintAtHome VARCHAR(30),VorstellungsId BIGINT);");
	}
	public static void setChoosenPlays(ArrayList<CachedPlay> cPlays) {
		synchronized (choosenPlaysMutex) {
			// Stores the caller's list itself, so later changes the caller makes to it are seen
			// here.
			choosenPlays = cPlays;
		}
	}
	public static ArrayList<CachedPlay> getChoosenPlays() {
		synchronized (choosenPlaysMutex) {
			// Returns the shared list, not a copy; the lock covers only reading the reference, not
			// the caller's later iteration.
			return choosenPlays;
		}
	}
	public static boolean isKeepScreenOn(Context context) {
		// Reads the default shared preferences with a key from string resources, falling back to a
		// boolean resource when unset.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.key_settings_wakelock), context.getResources().getBoolean(R.bool.default_key_settings_wakelock));
	}
	/**
	 * Builds a comma-separated id list for SQL; for example, plays with ids 5, 7 and 9 give
	 * "5,7,9", and an empty list gives an empty string.
	 */
	public static String getChoosenPlaySQLList() {
		String result="";
		synchronized (choosenPlaysMutex) {
			if (choosenPlays.isEmpty()) {
				return "";
			}
			result+=choosenPlays.get(0).getId();			
			if (choosenPlays.size()>1) {
				for (int i=1;i<choosenPlays.size();i++) {
					result+=",";		
					result+=choosenPlays.get(i).getId();
				}
			}
		}
		return result;
	}
	public static void setControlDiscounts(ArrayList ct){
		// Replaces the reference without locking.
		controlDiscounts = ct;
	}
	
	public static ArrayList getControlDiscounts( ){
		return controlDiscounts;
	}
	
	public void setlastseenFromServer( long seenFromServer ){
		lastseenFromServer = seenFromServer ;
	}
	public long getlastseenFromServer( ){
		return lastseenFromServer ;
	}
	
	public long getLetzterStand (){
		return letzterStand;
	}
	public void setLetzterStand(long letzterStand){
		this.letzterStand = letzterStand;
	}
	public Boolean getReinOrRausStatus(){
		return reinOrraus;
	}
	public void setReinOrRaus(Boolean status){
		this.reinOrraus = status;
	}
	public ArrayList<String> getcontingent(){
		return contingent;
	}
	/**
	 * Appends rather than replaces, so repeated calls grow the list and keep duplicates.
	 */
	public void setContingent(String kontingenname){
		this.contingent.add(kontingenname);
	}
	public String getfremdbarcode(){
		return fremdbarcode;
	}
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
		
	}
	public void setfremdbarcode(String barcode){
		
		this.fremdbarcode = barcode;
		
		
	}
		public void setmaxTimestamp(long time){
			maxTimestamp = time;
		}
		public long getmaxTimestamp(){
		return maxTimestamp;	
		}
	
		public void setServerTime(long servertime){
			this.ServerTime = servertime;
		}
		
		public long getServerTime(){
			return ServerTime;
		}	
	
}
