/*
 * Keeps a ProgressDialog moving with random values until it is dismissed. doInBackground sleeps,
 * then publishes a random value from 0 to the dialog's max, and onProgressUpdate applies it on the
 * UI thread. Set as the dialog's OnDismissListener, onDismiss clears alive to end the loop, and an
 * interrupt ends it too. After that the dialog reference is dropped.
 */
package de.bratero.smartscan.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class RandomProgress extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnDismissListener {
	private static final String TAG = RandomProgress.class.getSimpleName();
	private volatile ProgressDialog progressbar;
	private volatile boolean alive = true;
	private int sleep = 1;
	
	public RandomProgress() {
		super();
	}
	
	public RandomProgress( ProgressDialog progressbar, int millisGiven) {
		super();
		this.progressbar = progressbar;
		this.sleep = millisGiven;
	}
	
    public void setProgressbar( ProgressDialog progressbar) {
    	this.progressbar = progressbar;
    }
    
    public ProgressDialog getProgressbar() {
    	return progressbar;
    }
	
	public boolean isAlive() {
		return alive;
	}
	
    public void setSleep(int millisToSleep) {
    	this.sleep = millisToSleep;
    }
    
    public int getSleep() {
    	return sleep;
    }
	
	@Override
	public void onDismiss(DialogInterface progressbar) {
		alive = false;
	}
	
	@Override
	protected Void doInBackground(Void ...params) {
		
		while( alive ) {
			try {
				Thread.sleep( sleep );
				
				// Math.random() is below 1, so the rounded product lies in 0..max: max 100 and
				// 0.734 publish 73.
				publishProgress(Math.round((float)(Math.random() * progressbar.getMax())));
			} catch (InterruptedException e) {
				Common.ExceptionLog(TAG, e, "RandomProgress failed");
				alive = false;
			}
		}
		
		synchronized (progressbar) {
			progressbar = null;
		}
		
		return null;
	}

    protected void onProgressUpdate(Integer... progress) {
    	super.onProgressUpdate(progress);
    	
    	// A local copy is kept because the background thread may set progressbar to null at any
    	// time.
    	ProgressDialog bar = progressbar;
    	if(bar != null) {
    		synchronized (bar) {
    			bar.setProgress(progress[0]);
    		}
    	}
    }
}
