package com.velvano.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base class used for providing a model to be vetted with the hallo API
 */
public abstract class HalloClientSource {
	
	protected Context appContext;
	protected HalloClientSession appSession;
	protected boolean isUpToDate;
	
	/**
	 * Forwards each broadcast matching HALLO_INTENT_FILTER to the subclass.
	 */
	private BroadcastReceiver notificationObserver = new BroadcastReceiver() 
	{				
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			HalloClientSource.this.notificationReceived(context, intent);
		}
	};
	
	public HalloClientSource(HalloClientSession session, Context context){	
		appContext = context;
		appSession = session;
		isUpToDate = false;
		// The receiver stays registered, and this source stays referenced by the
		// LocalBroadcastManager, until dispose() is called.
		LocalBroadcastManager.getInstance(appContext).registerReceiver(notificationObserver, HalloClientNotifications.HALLO_INTENT_FILTER);
	}
	
	protected abstract void notificationReceived(Context context, Intent intent);

	
	/**
	 * Let's the client know whether or not this source matches the underlying server resources. 
	 * 
	 * @return true if the source is up to date with the server, false otherwise.
	 */
	public boolean isUpToDate(){
		return isUpToDate;
	}
	
	/**
	 * Manually Reset the isUpToDate flag to false.
	 */
	public void reset(){
		// isUpToDate starts false and only subclasses set it true.
		isUpToDate = false;
	}
	
	/**
	 * Will tear down all internal components. 
	 */
	public void dispose(){
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(notificationObserver);
	}
}
