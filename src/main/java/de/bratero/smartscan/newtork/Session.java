package de.bratero.smartscan.newtork;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.bratero.smartscan.R;
import de.bratero.smartscan.models.AuthenticationListe;
import de.bratero.smartscan.util.Common;
import de.bratero.smartscan.util.Show;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Class for a session for the privilegd user
 *
 */
public class Session {

    private static String TAG = "Session";


    public final static String ACTION_GOT_SESSION = Session.class.getName() + ".GOT_SESSION";
    public final static String ACTION_GOT_SESSION_LOCAL = Session.class.getName() + ".GOT_SESSION_LOCAL";
    public final static String ACTION_GOT_STREAM_STRING = Session.class.getName() + ".GOT_STRING";

    public final static String EXTRA_AUTHENTICATION = Session.class.getName() + ".AUTHENTICATION";
    public final static String EXTRA_STREAM_STRING = Session.class.getName() + ".STREAM_STRING";

    /**
     * The constructor always overwrites this default.
     */
    private int timeout = 5000;

    private long startTime = -1;
    private long lifeTime = -1;

    private AuthenticationListe auth;

    private Object authLock = new Object();

    /**
     * get a session object
     *
     * @param lifeTime the sessionlifetime
     * @param timeout1 the timeout for try to get an open connection
     */
    public Session(long lifeTime, int timeout1) {
        super();

        this.timeout = timeout1;
        this.lifeTime = lifeTime;
    }

    /**
     * test whether the session has valid data
     *
     * @return true if the data is valid otherwise false
     */
    public boolean isValid() {
        // Valid requires both a stored authentication and a recorded start time.
        return auth != null && startTime > 0;
    }

    /**
     * test whether the session was expired
     *
     * @return true if expired otherwise false
     */
    public boolean isExpired() {
        // A session that never started (startTime <= 0) is never expired. Example: startTime 10000
        // and lifeTime 60000 make it expired after 70000 ms.
        return (startTime > 0 && (System.currentTimeMillis() > startTime + lifeTime));
    }

    /**
     * get the id of the session
     *
     * @return the id
     */
    public String getSessionId() {
        // Without an authentication, the id is an empty string instead of null.
        if (auth == null)
            return "";
        return auth.AuthenticationObjectResult.Session;
    }

    /**
     * method for compressing a string to byte[]
     *
     * @param str the string to be compressed
     * @return the new byte array with compressed data of string
     * @throws IOException
     */
    public static byte[] compressString(String str) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        // Both compress and decompress use the platform default charset, so their output matches
        // only each other on the same platform.
        gzip.write(str.getBytes());
        // close() must come before toByteArray(), because it writes the remaining compressed data
        // and the gzip trailer.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * method for decompressing byte[] to String
     *
     * @param compressed the compressed byte array
     * @return the decompressed String
     * @throws IOException
     */
    public static String decompressString(byte[] compressed) throws IOException {

        // Input that is not gzip data makes this throw an IOException.
        ByteArrayInputStream in = new ByteArrayInputStream(compressed);
        GZIPInputStream gzip = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // read until the end of the stream, available() is no reliable size
        while ((read = gzip.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        gzip.close();
        return new String(out.toByteArray());
    }

    /**
     * get the authenticationobject
     *
     * @return the authenticationobject
     */
    public AuthenticationListe getAuthentication() {

        return auth;
    }

    /**
     * set a timeoutvalue
     *
     * @param timeout the timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * get the timeoutvalue
     *
     * @return the timeout
     */
    public int getTimeout() {

        return timeout;
    }

    /**
     * sends the broadcast ACTION_GOT_STREAM_STRING with the String as an extra
     * ActionString()EXTRA_STREAM_STRING) as a SessionResult<String>()
     *
     * @param context whose getContentResolver() method to query
     * @param path    the path for the public webservicemethod
     */
    public SessionResult<String> getConnectionStreamString(Context context,
                                                           String path, boolean notify, boolean wait) {
        ProgressDialog cdia = null;

        // This default is returned when an exception is caught.
        SessionResult<String> sRes = new SessionResult<String>(null, SessionResult.ERROR_INTERN);

        if (notify) {
            cdia = Show.defaultProgress("", context.getResources()
                    .getString(R.string.info_loading), ProgressDialog.STYLE_SPINNER,
                    context);
        }

        ConnectionStreamStringTask t = new ConnectionStreamStringTask(context);

        try {
            // When notify is false, an empty string takes the place of the dialog argument.
            t.execute(path, timeout, notify ? cdia : "", true);

            // Blocks the calling thread for at most timeout ms.
            if (wait)
                sRes = t.get(timeout, TimeUnit.MILLISECONDS);
            else
                sRes = new SessionResult<>(null, SessionResult.ERROR_RESULT_OVER_BROADCAST);
        } catch (InterruptedException e) {
            Common.ExceptionLog(TAG, e, "Try was aborted");
        } catch (ExecutionException e) {
            Common.ExceptionLog(TAG, e, "Try went wrong");
        } catch (TimeoutException e) {
            Common.ExceptionLog(TAG, e, "Try took too long");
        } finally {

            // The dialog is dismissed here only when waiting, after a 300 ms delay. Without wait,
            // dismissal is left to the task.
            if (notify && wait) {
                final ProgressDialog pcdia = cdia;
                new CountDownTimer(300, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        pcdia.dismiss();
                    }
                }.start();
            }
        }

        return sRes;
    }

    /**
     * retrieve a AuthenticationObject for username and password if the objekt
     * is valid. if object was not validated the object is null.
     *
     * @param context      whose getContentResolver() method to query
     * @param username     the username for login
     * @param userPassword the login password of user with username
     * @param server       the server for login
     * @return the result with the AuthenticationObject and the errorcode
     */
    public SessionResult<AuthenticationListe> getSession(Context context,
                                                         String username, String userPassword, String server, boolean notify, boolean wait) {
        ProgressDialog cdia = null;
        // The lock is held while waiting up to timeout ms for the task, so concurrent callers run
        // one after another.
        synchronized (authLock) {

            SessionResult<AuthenticationListe> sRes = new SessionResult<AuthenticationListe>(null, SessionResult.ERROR_INTERN);

            // A cached, unexpired session is returned without contacting the server.
            if (auth != null && !isExpired())
                return new SessionResult<AuthenticationListe>(auth, SessionResult.ERROR_NO);

            if (notify)
                cdia = Show.defaultProgress(context.getResources().getString(
                        R.string.info), context.getResources().getString(
                        R.string.info_check_login),
                        ProgressDialog.STYLE_SPINNER, context);

            Log.d(TAG, "getSession with API-Level >= 11");
            CheckLoginTask t = new CheckLoginTask(context);
            try {
                t.execute(server, username, userPassword, (notify) ? cdia : "",
                        true);

                // The start time is set when the task is launched, not when the reply arrives, so
                // the lifetime counts from the request. It is set even if the login later fails.
                startTime = System.currentTimeMillis();

                if (wait) {

                    sRes = t.get(timeout, TimeUnit.MILLISECONDS);

                    // Only connection and HTTP errors show a dialog here. Other error codes are
                    // only returned.
                    switch (sRes.getErrorcode()) {
                        case SessionResult.ERROR_CONNECTION:
                            Show.info(
                                    context.getResources().getString(
                                            R.string.error),
                                    context.getResources().getString(
                                            R.string.login_no_server), context)
                                    .show();
                            break;
                        case SessionResult.ERROR_HTTP:
                            Show.info(
                                    context.getResources().getString(
                                            R.string.error),
                                    context.getResources().getString(
                                            R.string.login_wrong_server),
                                    context).show();
                            break;
                    }
                } else {

                    IntentFilter intentFilter = new IntentFilter(ACTION_GOT_SESSION);
                    // Each call without wait registers a new one-shot Receiver. Because it is not
                    // exported, only broadcasts from this app reach it.
                    ContextCompat.registerReceiver(context, new Receiver(context), intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

                    sRes = new SessionResult<>(null, SessionResult.ERROR_RESULT_OVER_BROADCAST);
                }
            } catch (InterruptedException e) {
                Show.info(
                        context.getResources().getString(R.string.error),
                        context.getResources().getString(R.string.login_aborted),
                        context).show();
                Common.ExceptionLog(TAG, e, "Try was aborted");
            } catch (ExecutionException e) {
                Common.ExceptionLog(TAG, e, "Try went wrong");
            } catch (TimeoutException e) {
                Show.info(
                        context.getResources().getString(R.string.error),
                        context.getResources().getString(R.string.login_timeout),
                        context).show();
                Common.ExceptionLog(TAG, e, "Try took too long");
            } finally {
                if (notify && wait) {
                    final ProgressDialog pcdia = cdia;
                    new CountDownTimer(300, 1) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            pcdia.dismiss();
                        }
                    }.start();
                }
            }

            // This overwrites auth on every path. A failure, timeout or interruption leaves the
            // default ERROR_INTERN result, so auth becomes null. The broadcast path also stores
            // null until the Receiver fills it in.
            auth = sRes.getResult();
            return sRes;
        }
    }

    /**
     * retrieve a AuthenticationObject for the password if the objekt is
     * valid. if object was not validated the object is null.
     *
     * @param context      whose getContentResolver() method to query
     * @param userPassword the password of the privileged user
     * @return the AuthenticationObject of the session
     */
    public AuthenticationListe getLocalSession(Context context,
                                               String userPassword, boolean notify, boolean wait) {
        synchronized (authLock) {
            if (this.auth != null && !isExpired())
                return this.auth;

            ProgressDialog cdia = null;

            if (notify)
                cdia = Show.defaultProgress("", context.getResources()
                        .getString(R.string.info_check_login), ProgressDialog.STYLE_SPINNER,
                        context);

            Log.d(TAG, "getSession with API-Level >= 11");
            CheckLocalLoginTask t = new CheckLocalLoginTask(context);
            // An expired authentication is dropped, so that it does not count as valid again.
            this.auth = null;
            try {
                t.execute(userPassword, context, (notify) ? cdia : "", true);

                startTime = System.currentTimeMillis();

                if (wait) {
                    // Exceptions leave auth null.
                    this.auth = t.get(timeout, TimeUnit.MILLISECONDS);
                } else {

                    IntentFilter intentFilter = new IntentFilter(ACTION_GOT_SESSION_LOCAL);
                    // Without wait, the method returns null. The new value arrives later through
                    // the Receiver.
                    ContextCompat.registerReceiver(context, new Receiver(context), intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            } catch (InterruptedException e) {
                Common.ExceptionLog(TAG, e, "Try was aborted");
            } catch (ExecutionException e) {
                Common.ExceptionLog(TAG, e, "Try went wrong");
            } catch (TimeoutException e) {
                Common.ExceptionLog(TAG, e, "Try took too long");
            }
            return this.auth;
        }
    }

    /**
     * broadcast receiver for getting the session
     *
     */
    public class Receiver extends BroadcastReceiver {

        private Context parent;

        public Receiver(Context context) {
            parent = context;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_GOT_SESSION.equals(action)) {
                // For GOT_SESSION the extra holds a SessionResult wrapper. For GOT_SESSION_LOCAL,
                // the same extra key holds a bare AuthenticationListe.
                SessionResult<AuthenticationListe> res = (SessionResult<AuthenticationListe>) intent.getSerializableExtra(EXTRA_AUTHENTICATION);
                Log.e(TAG, "before1");

                // This shares the lock with getSession and getLocalSession, so a broadcast cannot
                // replace auth while one of them holds it.
                synchronized (authLock) {
                    auth = res.getResult();
                }
                Log.e(TAG, "after1");
            } else if (ACTION_GOT_SESSION_LOCAL.equals(action)) {
                Log.e(TAG, "before");
                synchronized (authLock) {
                    auth = (AuthenticationListe) intent.getSerializableExtra(EXTRA_AUTHENTICATION);
                }
                Log.e(TAG, "after");
            }

            // The Receiver removes itself after the first broadcast. Clearing parent means a later
            // onReceive does not try to unregister twice.
            if (parent != null) {
                parent.unregisterReceiver(this);
                parent = null;
            }
        }
    }
}
