/*
 * Lets the user pick a date and tick plays of an organizer, then hands the ticked plays to the
 * scanning screen. On creation it reads stored credentials, opens a session and requests either
 * the user's own organizer or, when one was chosen earlier, the plays for the date directly. The
 * replies arrive through the inner Receiver, which chains the organizer reply into a play request
 * and turns the play reply into list rows. Ticking a row inserts that play into the Events table
 * and unticking deletes it, so that table, not the list, holds the selection. The continue button
 * reads the table into GlobalApp's chosen plays, asks whether foreign tickets are allowed, clears
 * cached ticket data and opens the scanner.
 */
package de.bratero.smartscan.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import de.bratero.smartscan.CachedPlay;
import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.appreg.ActivityRegistry;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.dialog.MultiDialog;
import de.bratero.smartscan.models.AuthenticationListe;
import de.bratero.smartscan.models.EventsListe;
import de.bratero.smartscan.models.VeranstalterListe;
import de.bratero.smartscan.models.VorstellungenDetailResult;
import de.bratero.smartscan.newtork.Session;
import de.bratero.smartscan.newtork.SessionResult;
import de.bratero.smartscan.util.Common;
import de.bratero.smartscan.util.Show;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which shows a vertical list with eventlets and a dateselection 
 */
public class EventListActivity extends BaseActivity 
{
	
	public static final String TAG = EventListActivity.class.getCanonicalName();
	
	/**
	 * Bundle keys for the row list and the parsed play reply, written in onSaveInstanceState and
	 * read back on restore.
	 */
	public static final String PLAYS = "PLAYS";
	public static final String EVENTS = "EVENTS";
	public static final String TABLE_NAME_LOG = "LogDaten";
	/**
	 * Events holds one row per ticked play, keyed by play id; initCoreBasics reads it as the
	 * selection.
	 */
	public static final String TABLE_NAME_EVENTS = "Events";
	
	EditText EventsFrom;
	CalendarView calendarView;
	Button btnCalender;
	Button btnWeiter;
	ListView ListVorstellung;
	
	/**
	 * Last date taken from the calendar, in epoch milliseconds; it goes into every play request
	 * and lets the date listener ignore callbacks that report an unchanged date.
	 */
	long longLastDate;
	
	/**
	 * Parsed play reply; row clicks look plays up here by id to get the details stored in Events,
	 * so a click can add a play only after this is set.
	 */
	EventsListe eventObj;
	
	private Session session;
	private Play[] vorstellungen;
	/**
	 * While true, the foreign ticket setters and startActivity() return without acting;
	 * initCoreBasics sets it to false before showing its dialog.
	 */
	private boolean next = false;
	/**
	 * Day.month.year with dots for the date box; requestDateFormat gives the year-month-day form
	 * put into request URLs.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Null until rows are built or restored; onCreate uses that to decide whether to request data.
	 */
	private ArrayAdapter<Play> listAdapter;
	
	/**
	 * Created lazily and shared by onStart and changeDate; its registered flag prevents
	 * registering it twice.
	 */
	private Receiver receiver;
	/**
	 * Builds the screen, wires the calendar, buttons and row clicks, and starts the organizer or
	 * play request unless saved rows were restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
//		after back button, reload eventlist
		try
		{

			// Drops the chosen plays left in GlobalApp; initCoreBasics fills them again from the
			// Events table.
			if(GlobalApp.getChoosenPlays() != null)
			{
				GlobalApp.getChoosenPlays().clear();
			}

			// Any selection left from an earlier visit is discarded when the screen is created
			// anew; a restored screen keeps the plays its restored rows show as ticked. If the
			// table does not exist yet, this only gets logged.
			if (savedInstanceState == null)
				GlobalApp.getDatabase(this).execSQL("DELETE FROM " + TABLE_NAME_EVENTS);
		}
		catch(Exception e)
		{
			Common.ExceptionLog(TAG, e, "DROPPING Event, it seems that there is no Event table...");
		}
		// Kept in a field because getOrganizer and the Receiver both send their requests through
		// this session.
		session = GlobalApp.getSession(30000);
		setContentView(R.layout.ausgabe);

		ActivityRegistry.register(this);
		
		try
		{
			GlobalApp.getDatabase(this);
		}
		catch(Exception e)
		{
			Common.ExceptionLog(TAG, e);
		}
		ListVorstellung = (ListView)findViewById(R.id.eventList);

		EventsFrom = (EditText)findViewById(R.id.eventsFrom);
		// The date box starts at today, matching the calendar's initial date read into
		// longLastDate below.
		EventsFrom.setText(simpleDateFormat.format(Calendar.getInstance().getTime()));
		
		calendarView = (CalendarView)findViewById(R.id.calendarView);
		longLastDate = calendarView.getDate();
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
		{
			// The check skips callbacks from other views and repeats of the date already loaded,
			// so each real change triggers one new request through changeDate.
			@Override
			public void onSelectedDayChange(CalendarView calendarView1, int year, int month, int dayOfMonth)
			{
				// Display selected date in textbox
				if(calendarView1 == calendarView && calendarView1.getDate() != longLastDate)
				{
					EventsFrom = (EditText)findViewById(R.id.eventsFrom);
					
					EventsFrom.setText(simpleDateFormat.format(calendarView1.getDate()));
					longLastDate = calendarView1.getDate();
					changeDate();
				}
			}
		});

		
		btnCalender = (Button)findViewById(R.id.toggleCalender);
		btnCalender.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(v == btnCalender)
				{
					toggleCalender();
				}
			}
		});

		btnWeiter = (Button)findViewById(R.id.buttonWeiter);
		btnWeiter.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(v == btnWeiter)
				{
					initCoreBasics();
				}
			}
		});

		
		ListVorstellung.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The tick lives in Play as a visibility constant: INVISIBLE means not ticked,
				// VISIBLE ticked; the marker image simply shows that constant.
				Play obj = listAdapter.getItem(position);
				VorstellungsViewHolder holder = (VorstellungsViewHolder) view.getTag();
				
				holder.getImage().setVisibility(obj.isChecked());
				// Not ticked yet: the play's details are looked up in eventObj by id and inserted
				// into Events, and only a found match flips the tick, so a play missing from
				// eventObj stays unticked.
				if(obj.isChecked() == View.INVISIBLE)
				{
					try
					{
						for (VorstellungenDetailResult obj2 : eventObj.VorstellungenDetailResult)
						{
							if(obj.getId() == obj2.VorstellungsId)
							{
								setEventsListe(obj2.Vorstellung, obj2.Ort, obj2.Spielstaette,obj2.Beginn,obj2.VorstellungsId);
								obj.toggleChecked();
								holder.getImage().setVisibility(obj.isChecked());
							}
						}
					}
					catch(Exception e)
					{
						Common.ExceptionLog(TAG, e);
					}
				}
				else
				{
					// Already ticked: the tick is cleared first, then the matching id is searched;
					// if none matches, i stays 0 and removeVorstellung is called with key 0.
					obj.toggleChecked();
					holder.getImage().setVisibility(obj.isChecked());
					try
					{
						int i = 0;
						for (VorstellungenDetailResult obj2 : eventObj.VorstellungenDetailResult)
						{
							Log.d(TAG, "Current Id(" + obj.getId() + ") == target Id(" + obj2.VorstellungsId + ")");
							if(obj.getId() == obj2.VorstellungsId)
							{
								i = obj2.VorstellungsId;
							}
							
						}
						removeVorstellung(i);
					}
					catch(Exception e)
					{
						e.getMessage();
					}
				}
			}
		});

		if(savedInstanceState != null)
		{
			// If Activity has been restored from a previous state.
			ArrayList<Play> plays = (ArrayList<Play>)savedInstanceState.get(PLAYS);
			// Not attached here; onRestoreInstanceState, which runs after onCreate, sets this
			// adapter on the ListView.
			listAdapter = new VorstellungsArrayAdapter(this, plays);
		}
		
		// Without restored rows, the data is requested fresh.
		if(listAdapter == null)
		{
			getOrganizer();	
		}
	}

	/**
	 * Organizer whose plays are requested: taken from OrganzierListActivity when the user chose
	 * one, otherwise from the first entry of the organizer reply.
	 */
	private int organizerId;
	/**
	 * Service base URL read from LogDaten; request paths starting with Services/BarcodeService/
	 * are appended to it without a separator.
	 */
	String domaine;
	/**
	 * Authenticates and requests either the user's organizer or the plays of the chosen organizer.
	 */
	public void getOrganizer()
	{
		// Only the first LogDaten row supplies user, password and URL; with no rows reading the
		// cursor throws, the exception is only logged and no request is sent.
		try
		{

			SQLiteDatabase db = GlobalApp.getDatabase(this);
			Cursor cursor = db.rawQuery("Select * from LogDaten", null);
			cursor.moveToFirst();

			int idxUsername = cursor.getColumnIndex("Benutzername");
			int idxPasswort = cursor.getColumnIndex("Password");
			int idxUrl = cursor.getColumnIndex("Url");

			String user = cursor.getString(idxUsername);
			String passw = cursor.getString(idxPasswort);
			domaine = cursor.getString(idxUrl);
			cursor.close();
			SessionResult result = session.getSession(this, user, passw, domaine, true, true);
			AuthenticationListe liste = (AuthenticationListe) result.getResult();
			// A null authentication list closes the screen, since no session id exists to put into
			// the request URLs.
			if (liste == null)
			{
				finish();
				return;
			}
			String sessionId = liste.AuthenticationObjectResult.Session;

			// Without a chosen organizer the organizer is requested first and the Receiver follows
			// with the play request; with one, plays are requested at once. Either way the date is
			// longLastDate in yyyy-MM-dd form.
			if (!LoginActivity.ChooseOrganizer)
			{
				Log.d(TAG, "User is mapped to an organizer... requesting organizer...");
				String argument = domaine + "Services/BarcodeService/organizer/?session=" + sessionId;
				session.getConnectionStreamString(this, argument, true, false);
			}
			else
			{
				Log.d(TAG, "User has choosen an organizer... requesting plays....");
				organizerId = OrganzierListActivity.VeranstalterID;
				EventsFrom = (EditText) findViewById(R.id.eventsFrom);
				String eventArgument = domaine + "Services/BarcodeService/detailevents/" + organizerId + "/" + requestDateFormat.format(longLastDate) + "/?session=" + sessionId;
				session.getConnectionStreamString(this, eventArgument, true, false).getResult();
			}

		}
		catch (Exception e)
		{
			Common.ExceptionLog(TAG, e);
		}
	}
	
	/**
	 * Shows the calendar when it is hidden either way, and otherwise collapses it with GONE so it
	 * takes no space.
	 */
	public void toggleCalender()
	{
		int visibility = calendarView.getVisibility();
		
		if(visibility == View.INVISIBLE || visibility == View.GONE)
		{
			calendarView.setVisibility(View.VISIBLE);
		}
		else
		{
			calendarView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Re-registers the receiver before requesting, because the Receiver unregisters itself once a
	 * play list or an error arrived; without this the reply for the new date would not be handled.
	 */
	public void changeDate()
	{
		if(receiver == null)
		{
			receiver = new Receiver();
		}
		if (!receiver.isRegistered())
		{
			receiver.registered = true;
			ContextCompat.registerReceiver(this, receiver, new IntentFilter(Session.ACTION_GOT_STREAM_STRING), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		getOrganizer();
		calendarView.setVisibility(View.GONE);
	}
	
	/**
	 * Parses the play reply into rows. Null input or a parse failure shows a non-cancellable
	 * dialog whose positive answer restarts this screen; the adapter is still replaced, with an
	 * empty list or the rows built before the failure.
	 */
	public void makeList(String v)
	{
		
		ArrayList<Play> list = new ArrayList<Play>();
		
		if(v != null)
		{
			Gson gson = new Gson();
			try
			{
				// Renames the reply's list key to the field name of EventsListe so Gson fills
				// VorstellungenDetailResult; only the first occurrence is replaced.
				v = v.replaceFirst("detaileventsbydate_getv2Result", "VorstellungenDetailResult");
				eventObj = gson.fromJson(v, EventsListe.class);
				List<VorstellungenDetailResult> results = eventObj.VorstellungenDetailResult;
				Log.d(TAG, "Got plays: " + results.size());
				for (VorstellungenDetailResult res : results)
				{
					// Beginn is shown as German weekday abbreviation, date and time in UTC, so the
					// displayed time is the value's UTC clock time, not the device's zone.
					SimpleDateFormat sdf = new SimpleDateFormat("EE dd.MM.yyyy HH:mm", Locale.GERMANY);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Play p = new Play();
					p.setId(res.VorstellungsId);
					p.setName(res.Vorstellung);
					// Place shows venue, then town, separated by a space.
					p.setPlace(res.Spielstaette + " " + res.Ort);
					p.setDate(sdf.format(res.Beginn));
					list.add(p);
				}
			}
			catch (Exception e)
			{
				Common.ExceptionLog(TAG, e);
				Show.question(null, getResources().getString(R.string.error_eventlist_download), this).addListener(new MultiDialog.OnPositive()
				{
					@Override
					public void onPositive(DialogInterface dialog)
					{
						Intent intent = new Intent(EventListActivity.this, EventListActivity.class);
						startActivity(intent);
						finish();
					}
				}).setCancable(false).show();
			}
		}
		else
		{
			Show.question(null, getResources().getString(R.string.error_eventlist_download), this).addListener(new MultiDialog.OnPositive()
			{
				@Override
				public void onPositive(DialogInterface dialog)
				{
					Intent intent = new Intent(EventListActivity.this, EventListActivity.class);
					startActivity(intent);
					finish();
				}
			}).setCancable(false).show();
		}
		
		listAdapter = new VorstellungsArrayAdapter(this, list);
		ListVorstellung.setAdapter(listAdapter);
	}
	
    /**
     * Copies the adapter's rows, tick state included, into an ArrayList so the Serializable Play
     * objects can travel in the bundle; eventObj is saved too so restored rows can still be
     * ticked.
     */
    @Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (listAdapter != null) {
        ArrayList<Play> data = new ArrayList<Play>(listAdapter.getCount());
    for(int i = 0; i < listAdapter.getCount();i++) {
            Play p = listAdapter.getItem(i);
            data.add(p);
        }
        outState.putSerializable(PLAYS, data);
    }
    
    if(eventObj != null)
    {
    	outState.putSerializable(EVENTS, eventObj);
    }
}
    /**
     * Runs after onCreate; rebuilds the adapter only if onCreate did not, attaches it to the list,
     * and restores eventObj so row clicks can find play details.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(listAdapter == null)
		{
			ArrayList<Play> plays = (ArrayList<Play>)savedInstanceState.get(PLAYS);
			listAdapter = new VorstellungsArrayAdapter(this, plays);
		}
		if(ListVorstellung != null)
		{
			ListVorstellung.setAdapter(listAdapter);
			
		}
		if(eventObj == null)
		{
			eventObj = (EventsListe)savedInstanceState.get(EVENTS);
		}
		
	}
    
    @Override
	public Object onRetainNonConfigurationInstance()
	{
		return vorstellungen;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_eventlist, menu);
        return true;
    }
    
	/**
	 * Binds Play rows to custom_row_vorstellung with a view holder stored as the row's tag, so
	 * recycled rows skip the findViewById lookups.
	 */
	private static class VorstellungsArrayAdapter extends ArrayAdapter<Play> {

        private final LayoutInflater inflater;

        public VorstellungsArrayAdapter(Context context, List<Play> data) {
            super(context, R.layout.custom_row_vorstellung, data);
            this.inflater = LayoutInflater.from(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	TextView id;
        	TextView name;
        	TextView place;
        	TextView date;
        	ImageView image;
            Play obj = getItem(position);

            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.custom_row_vorstellung, null);

            	 id = (TextView) convertView.findViewById(R.id.id);
                
            	 name = (TextView) convertView.findViewById(R.id.name);
                
            	 place = (TextView) convertView.findViewById(R.id.place);
            	 
            	 date = (TextView)convertView.findViewById(R.id.date);
            	 image = (ImageView)convertView.findViewById(R.id.marker);
                 // The text views are passed in id, name, place, date order; the recycled branch
                 // reads them back by indexes 0 to 3 in that order.
                 convertView.setTag(new VorstellungsViewHolder(image,id,name,place,date));
            } else {
            	VorstellungsViewHolder viewHolder = (VorstellungsViewHolder) convertView.getTag();
                image = viewHolder.getImage();
                TextView[] holder = viewHolder.getTextView();
                id = holder[0];
                name = holder[1];
                place = holder[2];
                date = holder[3];
            }
            
            // Every bind re-applies all fields and the tick, so a recycled row never shows the
            // previous play's text or marker.
            image.setTag(obj);
            image.setVisibility(obj.isChecked());
            id.setText(obj.getId() + "");
            name.setText(obj.getName());
            place.setText(obj.getPlace());
            date.setText(obj.getDate());
            Log.d(TAG, obj.getName());
            return convertView;
        }


    }
	
	/**
	 * Holds the marker image and the row's text views; the row click handler reads it from the
	 * tapped view's tag to update the marker at once.
	 */
	private static class VorstellungsViewHolder {
        private ImageView image;
        private TextView[] textView;
        

        public VorstellungsViewHolder() {

        }

        public VorstellungsViewHolder(ImageView image, TextView... textView) {
            this.image = image;
            this.textView = textView;
        }

        public ImageView getImage() {
            return image;
        }

        public void setCheckBox(ImageView image) {
            this.image = image;
        }

        public TextView[] getTextView() {
            return textView;
        }

        public void setTextView(TextView[] textView) {
            this.textView = textView;
        }
    }

    /**
     * A list row: play id, display strings and the tick state kept as a View visibility constant.
     * It is Serializable so rows can be saved in the instance state bundle.
     */
    @Deprecated
	private static class Play implements Serializable
	{
		private int id = 0;
		private String place = "";
		private String name = "";
		private String date = "";
		private int view;
		public Play(int view)
		{
			this.view = view;
		}
		
		public Play()
		{
			// A new row starts unticked.
			this.view = View.INVISIBLE;
		}
		
		public int getId()
		{
			return id;
		}
		public void setId(int id)
		{
			this.id = id;
		}
		public String getPlace()
		{
			return place;
		}
		public void setPlace(String place)
		{
			this.place = place;
		}
		
		public String getDate()
		{
			return date;
		}
		public void setDate(String date)
		{
			this.date = date;
		}
		public int getView()
		{
			return view;
		}
		public void setView(int view)
		{
			this.view = view;
		}
		
		public String getName()
		{
			return name;
		}
		public void setName(String name)
		{
			this.name = name;
		}
		
		/**
		 * Returns the visibility constant itself, not a boolean; callers compare it with
		 * View.VISIBLE or View.INVISIBLE or pass it to setVisibility.
		 */
		public int isChecked()
		{
			return view;
		}
		
		public void setChecked(int v)
		{
			view = v;
		}
		
		 @Override
		    public String toString() {
		 StringBuilder sb = new StringBuilder().append(getId()).append('\n').append(getName()).append('\n').append(getPlace()).append('\n').append(getDate());  
		 return sb.toString();
		 }
		 
		 public void toggleChecked()
		 {
			 // Any value other than VISIBLE, GONE included, becomes VISIBLE.
			 if(isChecked() == View.VISIBLE)
			 {
				 this.view = View.INVISIBLE;
			 }
			 else
			 {
				 this.view = View.VISIBLE;
			 }
		 }
	}
	
	/**
	 * Stores one ticked play in Events unless a row with the same key exists, so repeated ticks
	 * never add it twice. Double quotes are stripped from the name and the insert binds its values
	 * as arguments; any failure, such as a null name, is only logged.
	 */
	public void setEventsListe(String Vorstellung, String Ort, String Venue, long stamp, int key)
	{
		try
		{
			SQLiteDatabase db = GlobalApp.getDatabase(this);
			final String V = Vorstellung.replace("\"", "");
			
			String abfrage = "SELECT Vorstellung FROM "+TABLE_NAME_EVENTS + " WHERE Key = " + key;
			Cursor cursor = db.rawQuery(abfrage , null);
			cursor.moveToFirst();
			if(cursor.getCount() == 0)
			{
				Log.d(TAG, "adding play: " + key + "," + "\"" + V + "\"" + "," + stamp + "," + "\"" + Ort + "\"" + "," + "\"" +Venue+ "\"");
			    db.execSQL("INSERT INTO "+TABLE_NAME_EVENTS+" (Key,Vorstellung,stamp,Place,Venue) VALUES (?,?,?,?,?);", new Object[] { key, V, stamp, Ort, Venue });
				Log.d(TAG, "play added-----------------------------------------------------");
			}
			cursor.close();
		}
		catch(Exception e)
		{
			Common.ExceptionLog(TAG, e);
		}
	}
	
	/**
	 * Allows tickets of foreign systems for the chosen plays.
	 */
	public void setFremdsystemEinlass()
	{
		// Both setters return early while next is set, leaving the foreign ticket mode as it was.
		if(next)
		{
			return;
		}
		GlobalApp.setForeignTicketHandling(GlobalApp.FOREIGNTICKET_ALLOWED);
	}
	
	/**
	 * Blocks tickets of foreign systems for the chosen plays.
	 */
	public void setFremdsystemSperren()
	{
		if(next)
		{
			return;
		}
		GlobalApp.setForeignTicketHandling(GlobalApp.FOREIGNTICKET_BLOCK);
	}
	
	/**
	 * Deletes the Events rows for the key; with no match nothing changes. Exceptions are not
	 * caught here and go to the caller's handler.
	 */
	public void removeVorstellung(int key)
	{
		SQLiteDatabase db = GlobalApp.getDatabase(this);
	    db.execSQL("DELETE FROM "+TABLE_NAME_EVENTS + " WHERE Key=" + "'" + key + "'");
	}
	
	/**
	 * Turns the Events table into GlobalApp's chosen plays and asks about foreign tickets; each
	 * answer sets the mode, then opens the scanner. The chosen plays are cleared first, so an
	 * empty table leaves no old choice behind, only a toast.
	 */
	public void initCoreBasics()
	{
		try
		{
			if(GlobalApp.getChoosenPlays() != null)
			{
				GlobalApp.getChoosenPlays().clear();
			}
			SQLiteDatabase db = GlobalApp.getDatabase(this);
			
			ArrayList<CachedPlay> cacheList = new ArrayList<CachedPlay>();
			String selectQuery = "SELECT [Key],stamp,Place,Venue,Vorstellung FROM Events";
			Cursor cursor = db.rawQuery(selectQuery, null);
			int keyIdx = cursor.getColumnIndex("Key");
			int stampIdx = cursor.getColumnIndex("stamp");
			int placeIdx = cursor.getColumnIndex("Place");
			int venueIdx = cursor.getColumnIndex("Venue");
			int vorstellungIdx = cursor
					.getColumnIndex("Vorstellung");
			cursor.moveToFirst();
			// The cursor already stands on the first row, so the do-while reads that row before
			// advancing.
			if(cursor.getCount() > 0)
			{
				do 
				{
					CachedPlay mPlay = new CachedPlay();
					mPlay.setId(cursor.getInt(keyIdx));
					mPlay.setDate(cursor.getLong(stampIdx)); 
					mPlay.setName(cursor.getString(vorstellungIdx)); 
					mPlay.setPlace(cursor.getString(placeIdx));
					mPlay.setVenue(cursor.getString(venueIdx));
					cacheList.add(mPlay);
				} 
				while (cursor.moveToNext());
				
//				Send the choosen plays to GlobalApp.
				GlobalApp.setChoosenPlays(cacheList);
				
				cursor.close();
					next = false;
					// The message uses the plural text when more than one play was chosen: 2 rows
					// give play_has_contingent, 1 row gives play_has_contingent_single.
					new MultiDialog.Builder(this)
					.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO)
					.setMessage(getResources().getString(cacheList.size() > 1 ? R.string.play_has_contingent : R.string.play_has_contingent_single))
					.addListener(new MultiDialog.OnNegative()
					{
						@Override
						public void onNegative(DialogInterface dialog)
						{
							// No blocks foreign tickets, Yes allows them; both then go on to the
							// scanner.
							setFremdsystemSperren();
							startActivity();
						}
					}).addListener(new MultiDialog.OnPositive()
					{
						@Override
						public void onPositive(DialogInterface dialog)
						{
							setFremdsystemEinlass();
							startActivity();
						}
					})
					.show();

			}
			else
			{
				cursor.close();
				Toast.makeText(this, R.string.play_choose, Toast.LENGTH_SHORT).show();
			}
			
		}
		catch(Exception e)
		{
			Common.ExceptionLog(TAG, e);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Registers the receiver for the responses of the service calls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The registered flag keeps this from registering again when changeDate already did.
		if(receiver == null)
		{
			receiver = new Receiver();
		}
		if (!receiver.isRegistered())
		{
			receiver.registered = true;
			ContextCompat.registerReceiver(this, receiver, new IntentFilter(Session.ACTION_GOT_STREAM_STRING), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	/**
	 * Handles service replies sent as Session.ACTION_GOT_STREAM_STRING broadcasts and tracks
	 * whether it is registered, since it unregisters itself after the last reply of a request
	 * chain.
	 */
	public class Receiver extends BroadcastReceiver
	{
		private boolean registered;
		public boolean isRegistered()
		{
			return registered;
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Session.ACTION_GOT_SESSION.equals(action))
			{
			}
			else if (Session.ACTION_GOT_STREAM_STRING.equals(action))
			{
				// The reply travels as a SessionResult extra; its error code decides between
				// parsing and the error dialog.
				SessionResult result = (SessionResult) intent.getSerializableExtra(Session.EXTRA_STREAM_STRING);
				String returnValue = (String) result.getResult();
				int errorCode = result.getErrorcode();
				if (errorCode == SessionResult.ERROR_NO)
				{
					
					JSONObject jsonObject = null;
					try
					{
						// Renaming every VeranstalterV2Result key lets one has() test tell an
						// organizer reply from a play reply, and lets Gson map it onto
						// VeranstalterListe.
						returnValue = returnValue.replace("VeranstalterV2Result", "VeranstalterResult");
						jsonObject = new JSONObject(returnValue);
					}
					catch (JSONException e)
					{
						// An unparsable reply is only logged; the receiver stays registered and no
						// dialog appears.
						Common.ExceptionLog(TAG, e);
					}
					if(jsonObject != null)
					{
						if (jsonObject.has("VeranstalterResult"))
						{
							Gson gson = new Gson();
							VeranstalterListe listVeranstalterObj = gson.fromJson(returnValue, VeranstalterListe.class);
							// Only the first organizer in the reply is used.
							organizerId = (listVeranstalterObj.VeranstalterResult.get(0).Key);
							Log.d(TAG, "Got user's organizer... reuqesting plays...");
							EventsFrom = (EditText) findViewById(R.id.eventsFrom);
							// The follow-up request uses the session's current id and the same
							// date; the receiver stays registered to take its reply.
							final String url = domaine + "Services/BarcodeService/detailevents/" + organizerId + "/" + requestDateFormat.format(longLastDate) + "/?session=" + session.getSessionId();
							session.getConnectionStreamString(EventListActivity.this, url, true, false);
						}
						else
						{
							Log.d(TAG, "Got plays... making list...");
							makeList(returnValue);
							// The play list ends the chain, so the receiver unregisters and clears
							// its flag, letting changeDate and onStart register it again.
							unregisterReceiver(this);
							registered = false;
						}
					}

				}
				else
				{
					// On a service error the receiver leaves the chain and a non-cancellable
					// dialog offers to restart this screen.
					unregisterReceiver(this);
					registered = false;
					Show.question(null, getResources().getString(R.string.error_eventlist_download), EventListActivity.this).addListener(new MultiDialog.OnPositive()
					{
						@Override
						public void onPositive(DialogInterface dialog)
						{
							Intent intent = new Intent(EventListActivity.this, EventListActivity.class);
							startActivity(intent);
							finish();
						}
					}).setCancable(false).show();
				}
			}
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	/**
	 * Unregisters only when the flag says so, since unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	@Override
	protected void onDestroy()
	{
		if (receiver != null && receiver.isRegistered())
		{
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	/**
	 * No-argument overload, separate from startActivity(Intent): it clears the cached ticket data,
	 * then opens BarcodescanMainActivity with BLOCK and IS_NEW set to true.
	 */
	public void startActivity()
	{
		if(next)
		{
			return;
		}
		setDaten();
      	Intent i = new Intent(getApplicationContext(), BarcodescanMainActivity.class);
        i.putExtra("BLOCK", true);
        i.putExtra("IS_NEW", true);
        startActivity(i);
	}
	
	/**
	 * Clears the cached ticket data before scanning starts.
	 */
	public void setDaten() 
	{
		try
		{
			SQLiteDatabase db = GlobalApp.getDatabase(this);
			// Removes tickets whose Status has the bit with value 64 set, then sets Timestamp to 0
			// on every remaining ticket.
			db.execSQL("DELETE FROM Ticket WHERE (Status & 64);");
			ContentValues value = new ContentValues();
			value.put("Timestamp", 0);
			db.update("Ticket", value, null, null);

			// Rabatt, PlatzInfo, VVK, Kunden and Kontingent are emptied entirely; a failing
			// statement skips the ones after it and is only logged.
			db.execSQL("DELETE FROM Rabatt ;");
			db.execSQL("DELETE FROM PlatzInfo ;");
			db.execSQL("DELETE FROM VVK ;");
			db.execSQL("DELETE FROM Kunden ;");
			db.execSQL("DELETE FROM Kontingent ;");    
		}

		catch(Exception e)
		{
			Common.ExceptionLog(TAG, e);
		}
	}

}
