/*
 * Authenticates a caller-supplied login name and password against the server's authentication
 * endpoint in the background and reports the outcome together with error flags. doInBackground
 * checks the URL, login and password arguments, posts them as JSON with DetailLevel 7, and parses
 * whatever body comes back into an AuthenticationListe. Each caught failure ORs one SessionResult
 * error flag into a bitmask. The parsed object and the bitmask are broadcast to the app's own
 * package and also returned. onProgressUpdate and onPostExecute drive an optional ProgressDialog
 * passed as a trailing argument.
 */
package de.bratero.smartscan.newtork;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.bratero.BuildConfig;
import de.bratero.smartscan.models.AuthenticationListe;
import de.bratero.smartscan.util.Common;

import java.io.IOException;

import org.apache.http.HttpResponse;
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

public class CheckLoginTask extends AsyncTask<Object, Integer, SessionResult<AuthenticationListe>> {

  private static final String TAG = CheckLoginTask.class.getSimpleName();

  /**
   * The URL, login and password are required; the dialog and the dismiss flag are optional
   * trailing entries, so valid lengths run from 3 to 5.
   */
  public static final int INDEX_URL = 0;
  public static final int INDEX_LOGIN = 1;
  public static final int INDEX_PWD = 2;
  public static final int INDEX_DIALOG = 3;
  public static final int INDEX_DISMISS = 4;

  public static final int LENGTH_MINIMUM = 3;
  public static final int LENGTH_MAXIMUM = 5;

  public static final int PROGRESS_STEPS = 4;

  private ProgressDialog dialog = null;
  private boolean dismiss;

  private Context parent;

  public CheckLoginTask( Context parent ) {
    this.parent = parent;
  }

  @Override
  protected SessionResult<AuthenticationListe> doInBackground( Object... params ) {
    Log.e( "LoginTask", "before" );

    String requestUrl;
    String loginName;
    String password;

    // Collects SessionResult error flags; it stays zero when no failure was caught.
    int bitmask = 0;

    try {
      // A missing argument throws ArrayIndexOutOfBoundsException and a null one throws
      // NullPointerException from toString. Both return ERROR_INCOMPLETE_USER_DATA without sending
      // a request or a broadcast.
      requestUrl = params[INDEX_URL].toString() + "services/SecurityService/AuthenticationObject";
      loginName = params[INDEX_LOGIN].toString();
      password = params[INDEX_PWD].toString();
    } catch ( ArrayIndexOutOfBoundsException e ) {
      Common.ExceptionLog( TAG, e, "Not enough argmunents" );
      return new SessionResult<AuthenticationListe>( null, SessionResult.ERROR_INCOMPLETE_USER_DATA );
    } catch ( NullPointerException e ) {
      Common.ExceptionLog( TAG, e, "Not enough argmunents" );
      return new SessionResult<AuthenticationListe>( null, SessionResult.ERROR_INCOMPLETE_USER_DATA );
    }

    dialog = null;

    if ( params.length >= LENGTH_MAXIMUM - 1 ) {
      // isAssignableFrom also accepts subclasses of ProgressDialog, just as instanceof would.
      if ( ProgressDialog.class.isAssignableFrom( params[INDEX_DIALOG].getClass() ) )
        dialog = (ProgressDialog) params[INDEX_DIALOG];
    }

    dismiss = false;
    // The flag is read only when a dialog was accepted, so without a dialog dismiss stays false.
    if ( params.length >= LENGTH_MAXIMUM && dialog != null ) {
      if ( Boolean.class.isAssignableFrom( params[INDEX_DISMISS].getClass() ) )
        dismiss = (boolean) params[INDEX_DISMISS];
    }

    HttpParams httpParameters = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout( httpParameters, 30000 );
    HttpConnectionParams.setSoTimeout( httpParameters, 30000 );
    HttpClient httpClient = new DefaultHttpClient( httpParameters );
    HttpPost httpPost = new HttpPost( requestUrl );

    String userAgent = String.format( "SS-AD/%s (%s %s)", BuildConfig.VERSION_NAME.replaceAll( "[)(]", "" ) + "/" + BuildConfig.VERSION_CODE, Build.MODEL.replaceAll( "[)(]", "" ), Build.FINGERPRINT.replaceAll( "[)(]", "" ) );

    JSONObject obj = new JSONObject();
    AuthenticationListe json = null;

    publishProgress( 1 );

    try {
      obj.put( "Login", loginName );
      obj.put( "Password", password );
      obj.put( "DetailLevel", 7 );

      StringEntity entity = new StringEntity( obj.toString(), "UTF-8" );

      // Setting the contents
      httpPost.setHeader( "Content-type", "application/json" );
      httpPost.setHeader( "User-Agent", userAgent );
      httpPost.setEntity( entity );

      publishProgress( 2 );

      HttpResponse response = httpClient.execute( httpPost );

      publishProgress( 3 );

      // The body is parsed whatever the status code. A body that is not valid JSON for
      // AuthenticationListe raises JsonSyntaxException and leaves json null.
      json = new Gson().fromJson( EntityUtils.toString( response.getEntity() ), AuthenticationListe.class );

      publishProgress( 4 );

    } catch ( JSONException e ) {
      Common.ExceptionLog( TAG, e, "JSONException while checking login data" );
      bitmask |= SessionResult.ERROR_JSON;
    } catch ( JsonSyntaxException e ) {
      Common.ExceptionLog( TAG, e, "JsonSyntaxException while checking login data" );
      bitmask |= SessionResult.ERROR_JSON;
    } catch ( ClientProtocolException e ) {
      Common.ExceptionLog( TAG, e, "ClientProtocolException while checking login data" );
      bitmask |= SessionResult.ERROR_HTTP;
    } catch ( IOException e ) {
      Common.ExceptionLog( TAG, e, "IOException while checking login data" );
      bitmask |= SessionResult.ERROR_CONNECTION;
    } catch ( RuntimeException e ) {
      Common.ExceptionLog( TAG, e, "RuntimeException while checking login data" );
      bitmask |= SessionResult.ERROR_INTERN;
    }
    // Reached after success and after every caught failure, which releases the client's
    // connections before the result is reported.
    httpClient.getConnectionManager().shutdown();

    Log.e( "LoginTask", "after" );

    Log.e( Session.ACTION_GOT_SESSION, "before" );

    Intent broadcastIntent = new Intent();
    // Only one catch block can run, so the bitmask carries at most one flag. The broadcast and the
    // return value are separate SessionResult instances with the same contents.
    broadcastIntent.putExtra( Session.EXTRA_AUTHENTICATION, new SessionResult<AuthenticationListe>( json, bitmask ) );
    broadcastIntent.setAction( Session.ACTION_GOT_SESSION );
    broadcastIntent.setPackage( parent.getPackageName() );

    parent.sendBroadcast( broadcastIntent );

    Log.e( Session.ACTION_GOT_SESSION, "after" );

    return new SessionResult<AuthenticationListe>( json, bitmask );
  }

  @Override
  protected void onProgressUpdate( Integer... progress ) {

    if ( dialog != null )
      dialog.setProgress( progress[0] );

    super.onProgressUpdate( progress );
  }

  @Override
  protected void onPostExecute( SessionResult<AuthenticationListe> result ) {
    // Closes the dialog only when the caller asked for it and the dialog is still showing.
    if ( dismiss && dialog != null && dialog.isShowing() )
      if ( result != null )
        dialog.dismiss();
      else
        dialog.cancel();

    super.onPostExecute( result );
  }
}
