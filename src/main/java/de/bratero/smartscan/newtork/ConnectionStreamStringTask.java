/*
 * Downloads the text body of a URL with an HTTP GET in the background and reports it as a
 * SessionResult. doInBackground takes the URL and a timeout in milliseconds and reads a 200
 * response line by line into a string. Otherwise it records ERROR_HTTP or ERROR_CONNECTION in a
 * bitmask. The string, which is null unless the body was read, is broadcast with the bitmask to
 * the app's own package and also returned. An optional ProgressDialog follows steps 1 to 4 and can
 * be closed when the task ends.
 */
package de.bratero.smartscan.newtork;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import de.bratero.BuildConfig;
import de.bratero.smartscan.util.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionStreamStringTask extends AsyncTask<Object, Integer, SessionResult<String>> {

  private static final String TAG = ConnectionStreamStringTask.class.getSimpleName();

  /**
   * The URL and the timeout are required; the dialog and the dismiss flag are optional trailing
   * entries.
   */
  public static final int INDEX_URL = 0;
  public static final int INDEX_TIMEOUT = 1;
  public static final int INDEX_DIALOG = 2;
  public static final int INDEX_DISMISS = 3;

  public static final int LENGTH_MINIMUM = 2;
  public static final int LENGTH_MAXIMUM = 4;

  public static final int PROGRESS_STEPS = 4;

  private ProgressDialog dialog = null;
  private boolean dismiss;
  private int timeout;

  private Context parent;

  public ConnectionStreamStringTask( Context parent ) {
    this.parent = parent;
  }

  @Override
  protected SessionResult<String> doInBackground( Object... params ) {

    String object;
    try {
      object = params[INDEX_URL].toString();
      // The timeout must be an Integer. A missing argument or a value of another type returns
      // ERROR_INTERN before any request or broadcast.
      timeout = (Integer) ( params[INDEX_TIMEOUT] );
    } catch ( ArrayIndexOutOfBoundsException e ) {
      Common.ExceptionLog( TAG, e, "Not enough argmunents" );
      return new SessionResult<String>( null, SessionResult.ERROR_INTERN );
    } catch ( ClassCastException e ) {
      Common.ExceptionLog( TAG, e, "Can't cast" );
      return new SessionResult<String>( null, SessionResult.ERROR_INTERN );
    }

    dialog = null;

    // A length of at least 3 guarantees that the dialog slot exists. instanceof is false for null,
    // which leaves dialog null.
    if ( params.length >= LENGTH_MAXIMUM - 1 ) {
      if ( params[INDEX_DIALOG] instanceof ProgressDialog )
        dialog = (ProgressDialog) params[INDEX_DIALOG];
    }

    dismiss = false;
    if ( params.length >= LENGTH_MAXIMUM && dialog != null ) {
      if ( params[INDEX_DISMISS] instanceof Boolean )
        dismiss = (boolean) params[INDEX_DISMISS];
    }

    publishProgress( 1 );

    HttpParams httpParameters = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout( httpParameters, 30000 );
    HttpConnectionParams.setSoTimeout( httpParameters, 30000 );
    HttpClient httpClient = new DefaultHttpClient( httpParameters );
    HttpGet httpGet = new HttpGet( object );
    // DefaultHttpClient gives request-level parameters precedence over the client's 30-second
    // defaults. The caller's timeout therefore governs both the connect and the read for this
    // request.
    HttpParams httpParameters2 = new BasicHttpParams();
    String userAgent = String.format( "SS-AD/%s (%s %s)", BuildConfig.VERSION_NAME.replaceAll( "[)(]", "" ) + "/" + BuildConfig.VERSION_CODE, Build.MODEL.replaceAll( "[)(]", "" ), Build.FINGERPRINT.replaceAll( "[)(]", "" ) );

    HttpConnectionParams.setConnectionTimeout( httpParameters2, timeout );
    HttpConnectionParams.setSoTimeout( httpParameters2, timeout );
    httpGet.setParams( httpParameters2 );
    HttpResponse response;

    httpGet.setHeader( "Content-type", "application/json" );
    httpGet.setHeader( "User-Agent", userAgent );

    String resultString = null;

    int bitmask = 0;

    publishProgress( 2 );

    try {
      response = httpClient.execute( httpGet );

      publishProgress( 3 );

      int status = response.getStatusLine().getStatusCode();
      if ( status == 200 ) {
        HttpEntity responseEntity = response.getEntity();
        InputStream content = responseEntity.getContent();

        // The reader decodes the bytes with the platform default charset.
        BufferedReader rd = new BufferedReader( new InputStreamReader( content ) );
        StringBuilder builder = new StringBuilder();
        String line = rd.readLine();

        while ( line != null ) {
          // Each line gets '\n' appended, so a body "a\r\nb" becomes "a\nb\n", with a trailing
          // newline even when the body had none.
          builder.append( line ).append( '\n' );
          line = rd.readLine();
        }

        resultString = builder.toString();

        publishProgress( 4 );
      } else {
        // For any status other than 200 the body is not read, resultString stays null and only
        // ERROR_HTTP is set.
        Log.w( getClass().getSimpleName(), "Error " + status + " for URL " + object );
        bitmask |= SessionResult.ERROR_HTTP;
      }
    } catch ( ClientProtocolException e ) {
      // ClientProtocolException is a subclass of IOException and is caught first, so protocol
      // errors map to ERROR_HTTP rather than ERROR_CONNECTION.
      e.printStackTrace();
      bitmask |= SessionResult.ERROR_HTTP;
    } catch ( IOException e ) {
      e.printStackTrace();
      bitmask |= SessionResult.ERROR_CONNECTION;
    }
    // Runs after success and after either caught failure, releasing the client's connections
    // before the broadcast.
    httpClient.getConnectionManager().shutdown();

    Intent broadcastIntent = new Intent();
    // The broadcast and the return value are separate SessionResult instances holding the same
    // string and bitmask.
    broadcastIntent.putExtra( Session.EXTRA_STREAM_STRING, new SessionResult<String>( resultString, bitmask ) );
    broadcastIntent.setAction( Session.ACTION_GOT_STREAM_STRING );
    broadcastIntent.setPackage( parent.getPackageName() );

    parent.sendBroadcast( broadcastIntent );

    return new SessionResult<String>( resultString, bitmask );
  }

  @Override
  protected void onProgressUpdate( Integer... progress ) {

    if ( dialog != null )
      dialog.setProgress( progress[0] );

    super.onProgressUpdate( progress );
  }

  @Override
  protected void onPostExecute( SessionResult<String> result ) {
    // dismiss can be true only when a dialog was supplied. The dialog is dismissed for a non-null
    // result and cancelled otherwise.
    if ( dismiss && dialog != null )
      if ( result != null )
        dialog.dismiss();
      else
        dialog.cancel();

    super.onPostExecute( result );
  }

}
