/*
 * Sends the credentials stored in the local LogDaten table to the server's authentication endpoint
 * in the background and reports the parsed answer. doInBackground reads the base URL and a Context
 * from its arguments, posts the first stored username and password as JSON, and parses a 200
 * response into an AuthenticationListe. That object stays null when any caught failure occurs. The
 * result is broadcast to receivers in the app's own package and also returned, so onPostExecute
 * can close an optional ProgressDialog that onProgressUpdate advances through steps 1 to 4.
 */
package de.bratero.smartscan.newtork;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;

import de.bratero.BuildConfig;
import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.models.AuthenticationListe;
import de.bratero.smartscan.util.Common;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckLocalLoginTask extends AsyncTask<Object, Integer, AuthenticationListe> {

  private static final String TAG = CheckLocalLoginTask.class.getSimpleName();

  /**
   * Positions in the doInBackground argument array. The URL and the Context are required; the
   * dialog and the dismiss flag are optional trailing entries.
   */
  public static final int INDEX_URL = 0;
  public static final int INDEX_PARENT = 1;
  public static final int INDEX_DIALOG = 2;
  public static final int INDEX_DISMISS = 3;

  public static final int LENGTH_MINIMUM = 2;
  public static final int LENGTH_MAXIMUM = 4;

  public static final int PROGRESS_STEPS = 4;

  private ProgressDialog dialog = null;
  private boolean dismiss;

  private Context parent;

  public CheckLocalLoginTask( Context parent ) {
    this.parent = parent;
  }

  @Override
  protected AuthenticationListe doInBackground( Object... params ) {

    String requestUrl;
    Context baseContext;

    try {
      // With fewer than two arguments the index lookup throws, and the task returns null before
      // any query, request or broadcast.
      requestUrl = params[INDEX_URL].toString() + "services/SecurityService/AuthenticationObject";
      baseContext = (Context) ( params[INDEX_PARENT] );
    } catch ( ArrayIndexOutOfBoundsException e ) {
      Common.ExceptionLog( TAG, e, "Not enough argmunents" );
      return null;
    }

    dialog = null;

    // A length of at least 3 guarantees that the dialog slot exists. instanceof is false for null
    // or for another type, which leaves dialog null.
    if ( params.length >= LENGTH_MAXIMUM - 1 ) {
      if ( params[INDEX_DIALOG] instanceof ProgressDialog )
        dialog = (ProgressDialog) params[INDEX_DIALOG];
    }

    dismiss = false;
    // The flag is read only when a dialog was accepted, so without a dialog dismiss stays false
    // and onPostExecute does nothing.
    if ( params.length >= LENGTH_MAXIMUM && dialog != null ) {
      if ( params[INDEX_DISMISS] instanceof Boolean )
        dismiss = (boolean) params[INDEX_DISMISS];
    }

    Cursor data = GlobalApp.getDatabase( baseContext ).rawQuery( "SELECT Benutzername, Password FROM LogDaten", null );

    int columnUsername = data.getColumnIndex( "Benutzername" );
    int columnPassword = data.getColumnIndex( "Password" );

    // Only the first row of the table supplies the credentials.
    data.moveToFirst();

    publishProgress( 1 );

    HttpParams httpParameters = new BasicHttpParams();
    // Both the connect timeout and the socket read timeout are 30000 ms, that is 30 seconds.
    HttpConnectionParams.setConnectionTimeout( httpParameters, 30000 );
    HttpConnectionParams.setSoTimeout( httpParameters, 30000 );
    HttpClient httpClient = new DefaultHttpClient( httpParameters );
    HttpPost httpPost = new HttpPost( requestUrl );

    // Parentheses are stripped from the version, model and fingerprint so none of them can close
    // the bracketed part early. The result looks like "SS-AD/name/code (model fingerprint)".
    String userAgent = String.format( "SS-AD/%s (%s %s)", BuildConfig.VERSION_NAME.replaceAll( "[)(]", "" ) + "/" + BuildConfig.VERSION_CODE, Build.MODEL.replaceAll( "[)(]", "" ), Build.FINGERPRINT.replaceAll( "[)(]", "" ) );

    JSONObject obj = new JSONObject();
    AuthenticationListe json = null;
    try {
      obj.put( "Login", data.getString( columnUsername ) );
      obj.put( "Password", data.getString( columnPassword ) );
      obj.put( "DetailLevel", 5 );

      StringEntity entity = new StringEntity( obj.toString(), "UTF-8" );

      // Setting the contents
      httpPost.setHeader( "Content-type", "application/json" );
      httpPost.setHeader( "User-Agent", userAgent );
      httpPost.setEntity( entity );

      publishProgress( 2 );

      HttpResponse response = httpClient.execute( httpPost );

      StatusLine status = response.getStatusLine();
      // Any other status becomes an IOException carrying the reason phrase, so it is handled by
      // the IOException handler below and json stays null.
      if ( status.getStatusCode() == 200 ) {

        publishProgress( 3 );

        json = new Gson().fromJson( EntityUtils.toString( response.getEntity() ), AuthenticationListe.class );

        publishProgress( 4 );
      } else
        throw new IOException( status.getReasonPhrase() );
    } catch ( JSONException e ) {
      Common.ExceptionLog( TAG, e, "JSONException while checking login data" );
    } catch ( ClientProtocolException e ) {
      Common.ExceptionLog( TAG, e, "ClientProtocolException while checking login data" );
    } catch ( IOException e ) {
      Common.ExceptionLog( TAG, e, "IOException while checking login data" );
    } finally {
      // The cursor is closed after success and after every caught failure.
      data.close();
    }

    Intent broadcastIntent = new Intent();
    // json is null when the request or the parsing failed, so receivers get a null extra in that
    // case.
    broadcastIntent.putExtra( Session.EXTRA_AUTHENTICATION, json );
    broadcastIntent.setAction( Session.ACTION_GOT_SESSION_LOCAL );
    // Setting the package limits delivery of the broadcast to this app's own receivers.
    broadcastIntent.setPackage( baseContext.getPackageName() );

    baseContext.sendBroadcast( broadcastIntent );

    return json;
  }

  @Override
  protected void onProgressUpdate( Integer... progress ) {

    // Runs on the UI thread and receives the values 1 to 4 published above, matching
    // PROGRESS_STEPS.
    if ( dialog != null )
      dialog.setProgress( progress[0] );

    super.onProgressUpdate( progress );
  }

  @Override
  protected void onPostExecute( AuthenticationListe result ) {
    // The dialog is closed only when the caller passed dismiss as true. It is dismissed after a
    // successful result and cancelled when the result is null, so any cancel listeners run.
    if ( dismiss && dialog != null )
      if ( result != null )
        dialog.dismiss();
      else
        dialog.cancel();

    super.onPostExecute( result );
  }

}
