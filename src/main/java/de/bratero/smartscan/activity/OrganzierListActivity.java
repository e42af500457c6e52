/*
 * Lets the user pick an organizer from a list handed in by the starting intent, then opens
 * EventListActivity. onCreate feeds the organizer names into an autocomplete field and restores
 * the last saved name and remember flag from default shared preferences. The click handler clears
 * the field and tracks the two checkboxes. On save it calls selectOrganizer, which matches the
 * typed name, stores the chosen key in the static VeranstalterID and writes the preferences. A
 * name that matches no entry shows an info dialog instead of moving on.
 */
package de.bratero.smartscan.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;

import androidx.core.app.ActivityCompat;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.appreg.ActivityRegistry;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.dialog.MultiDialog;
import de.bratero.smartscan.models.VeranstalterListe;
import de.bratero.smartscan.models.VeranstalterResult;
import de.bratero.smartscan.view.StyleableAutoComplete;

import java.util.ArrayList;
import java.util.List;

public class OrganzierListActivity extends BaseActivity implements OnClickListener {

    public final static String TAG = OrganzierListActivity.class.getSimpleName();

    /**
     * Key of the chosen organizer, set by selectOrganizer on a successful match; being static, it
     * outlives this activity and keeps its last value until the next match.
     */
    public static int VeranstalterID;

    /**
     * Replaced in onCreate by the intent extra, or by an empty list when the extra is absent, so
     * later loops never see null.
     */
    private VeranstalterListe availableOrganizers = new VeranstalterListe();
    StyleableAutoComplete textView;
    /**
     * Mirrors the remember checkbox: loaded from preferences in onCreate, updated on each checkbox
     * click, then passed to selectOrganizer on save.
     */
    private boolean rememberOrganizer = false;

    public final static String EXTRA_AVAILABLE_ORGANIZERS = "EXTRA_AVAILABLE_ORGANIZERS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ogandevliset);

        ActivityRegistry.register(this);

        // If the permission is not yet held, this asks for it with request code 1; onCreate
        // carries on without waiting for the answer.
        isNotificationPermissionGranted();

        List<String> autocompleteresult = new ArrayList<String>();

        Intent intent = getIntent();
        availableOrganizers = (VeranstalterListe) intent.getSerializableExtra(EXTRA_AVAILABLE_ORGANIZERS);

        // With no extra the list stays empty, so the autocomplete offers nothing and every save
        // ends in the info dialog.
        if (availableOrganizers == null)
            availableOrganizers = new VeranstalterListe();

        for (VeranstalterResult vr : availableOrganizers.VeranstalterResult)
            autocompleteresult.add(vr.Value);

        // find the AutoCompleteTextView in the layout
        this.textView = (StyleableAutoComplete) findViewById(R.id.VersnstalterTextViwe);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrganzierListActivity.this);
        // Prefills the last remembered name; when remember was off, selectOrganizer stored an
        // empty string, so the field then starts blank.
        this.textView.setText(prefs.getString(getResources().getString(R.string.key_organizer), getResources().getString(R.string.default_key_organizer)));
        this.textView.setOnClickListener(this);

        View rememberOrganizerView = findViewById(R.id.checkBoxVeranstalter);
        rememberOrganizerView.setOnClickListener(this);

        // The remember flag is only read from preferences when the view really is a CheckBox;
        // otherwise it keeps its false default.
        if (rememberOrganizerView instanceof CheckBox) {

            this.rememberOrganizer = prefs.getBoolean(getResources().getString(R.string.key_remember_organizer),
                    getResources().getBoolean(R.bool.default_key_remember_organizer));

            ((CheckBox) rememberOrganizerView).setChecked(rememberOrganizer);
        }

        findViewById(R.id.SepeichernVeranstalterListe).setOnClickListener(this);

        View abgelaufen = findViewById(R.id.checkabgelaufeneVorstellung);
        // Hidden but still laid out and wired to the click handler.
        abgelaufen.setVisibility(View.INVISIBLE);
        abgelaufen.setOnClickListener(this);

        // Create a new ArrayAdapter and assign it to our view
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, autocompleteresult);
        this.textView.setAdapter(adapter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_organizer, menu);
        return true;
    }


    /**
     * Passes the checkbox state straight through to the app-wide show-old-plays flag in GlobalApp.
     */
    public void allowOldPlays(boolean check) {

        if (check) {
            GlobalApp.setShowOldPlays(true);
        } else
            GlobalApp.setShowOldPlays(false);
    }

    /**
     * Compares the typed text against each organizer Value after trimming both, so "Opera "
     * matches a typed "Opera"; the first match wins when names repeat. On a match it stores the
     * Key, then commits either the name with remember true or an empty name with remember false,
     * and returns true. With no match nothing is written and it returns false.
     */
    public boolean selectOrganizer(boolean remember) {

        String Veranstaltername = OrganzierListActivity.this.textView.getText().toString();

        for (VeranstalterResult vr : availableOrganizers.VeranstalterResult) {

            if (vr.Value.trim().equals(Veranstaltername.trim())) {

                OrganzierListActivity.VeranstalterID = vr.Key;

                if (remember) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getResources().getString(R.string.key_organizer), Veranstaltername)
                                            .putBoolean(getResources().getString(R.string.key_remember_organizer), true).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getResources().getString(R.string.key_organizer), "")
                                           .putBoolean(getResources().getString(R.string.key_remember_organizer), false).commit();
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Tapping the field clears it so a fresh name can be typed or picked.
            case R.id.VersnstalterTextViwe:

                if (view instanceof StyleableAutoComplete) {
                    StyleableAutoComplete textView = (StyleableAutoComplete) view;
                    textView.setText("");
                }
                break;

            case R.id.checkBoxVeranstalter:

                if (view instanceof Checkable) {
                    
                	rememberOrganizer = ((Checkable) view).isChecked();
                }
                break;

            case R.id.checkabgelaufeneVorstellung:

                if (view instanceof Checkable) {
                    Checkable checkable = (Checkable) view;

                    allowOldPlays(checkable.isChecked());
                }
                break;

            // Only a name found in the list leads on to the event list; otherwise an input-info
            // dialog asks for an existing organizer.
            case R.id.SepeichernVeranstalterListe:

                if (selectOrganizer(rememberOrganizer)) {

                    Intent yIntent = new Intent(this, EventListActivity.class);
                    startActivity(yIntent);
                } else {

                    MultiDialog.Builder builder = new MultiDialog.Builder(this);
                    builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
                    builder.setMessage(getResources().getString(R.string.please_choose_existing_organizer));
                    builder.show();

                }
                break;

        }

    }


    /**
     * Same pattern as isNotificationPermissionGranted: true when write-storage access is held,
     * otherwise a request with code 1 is started and false is returned at once.
     */
    public boolean isStoragePermissionGranted() {

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    public boolean isNotificationPermissionGranted() {

        if (checkSelfPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY}, 1);
            return false;
        }
    }

}
