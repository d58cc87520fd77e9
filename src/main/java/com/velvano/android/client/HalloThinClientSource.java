package com.velvano.android.client;

import android.content.Context;

/**
 * Holds a context and a session without extending HalloClientSource.
 */
public class HalloThinClientSource {

	//created a session context field that stores what context was used when this object was created
	protected Context appContext;	
	
	//store the session context for purposes of communication
	protected HalloClientSession appSession;
	
	
	/**
	 * Takes the context first and the session second, the reverse of the HalloClientSource
	 * subclasses.
	 */
	public HalloThinClientSource(Context appContext, HalloClientSession appSession)
	{
		this.appContext = appContext;
		this.appSession = appSession;
	}

	public Context getAppContext() {
		return appContext;
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public HalloClientSession getAppSession() {
		return appSession;
	}

	public void setAppSession(HalloClientSession appSession) {
		this.appSession = appSession;
	}			
}
