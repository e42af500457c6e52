/*
 * Keeps the binder handed over when an Android service connects, and also keeps it as a
 * LocalCache.CachBinder when it is one, so callers can call isCacheBinder before using
 * getCachBinder.
 */
package de.bratero.smartscan.newtork.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CacheConnection implements ServiceConnection{
	IBinder binder;
	LocalCache.CachBinder cachBinder;
	
	@Override
	public void onServiceConnected(ComponentName service, IBinder binder) {
		this.binder = binder;
		if(binder instanceof LocalCache.CachBinder ) {
			cachBinder = (LocalCache.CachBinder) binder;
		}
	}

	/**
	 * Disconnecting clears neither field, so both binders stay set after the service goes away.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	public IBinder getBinder() {
		return binder;
	}
	
	public boolean isCacheBinder() {
		if( cachBinder != null ) {
			return true;
		}
		return false;
	}
	
	public LocalCache.CachBinder getCachBinder() {
		return cachBinder;
	}

}
