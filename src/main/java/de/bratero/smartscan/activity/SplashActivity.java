/*
 * Shows the splash layout for a time read from resources, then opens LoginActivity. onCreate
 * copies the debug-mode preference into GlobalApp first. onStart starts a ForwardTimer and onStop
 * cancels it, so leaving the splash early stops the jump to login.
 */
package de.bratero.smartscan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;

public class SplashActivity extends Activity {

    private ForwardTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the resource default when the preference was never written.
        boolean debugmode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                getResources().getString(R.string.key_debugmode),
                getResources().getBoolean(R.bool.default_key_debugmode));
        GlobalApp.setDebugmode(debugmode);

        getActionBar().hide();
        setContentView(R.layout.splash);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A 1 ms tick with an empty onTick; only onFinish matters. A fresh timer starts on every
        // onStart, and onStop cancels it.
        timer = new ForwardTimer(getResources().getInteger(R.integer.countdown_splash), 1);
        timer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
    }

    private class ForwardTimer extends CountDownTimer {

        private ForwardTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Finishing the splash after starting login keeps it off the back stack; the fade
            // transition set right after replaces the default animation.
            Intent yIntent = new Intent(SplashActivity.this, LoginActivity.class);
            SplashActivity.this.startActivity(yIntent);
            SplashActivity.this.finish();
            overridePendingTransition(R.anim.fade_in_0, R.anim.fade_out_0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
