/*
 * Reports to the server that a message was listened to by posting, with no parameters, to that
 * message's listens/track endpoint. One overload reports the result through a callback; the other
 * ignores both the result and any error.
 */
package com.velvano.android.client;

import android.os.Handler;
import android.os.Looper;

import com.velvano.android.settings.Settings;
import com.velvano.entity.Message;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class HalloMessagePlaybackTracker {
	/**
	 * Success and HTTP failure both reach the callback from the client's response handler, with a
	 * null result in either case.
	 */
	public static void trackMessage(Message message, HalloClientSession session, final HalloClientCallback callback) {
		try {
		
			String url = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/listens/track/";
			
			AsyncHttpClient httpClient = session.getClient();
			
			httpClient.post(url,new AsyncHttpResponseHandler() {
				public void onSuccess(String content) {
					callback.completed(true,null,null);
				}
				
				public void onFailure(Throwable error, String content) {
					callback.completed(false, null, error);
				}
			});
		} catch (final Exception ex) {
			// An exception while building the request, such as a null message or session, is sent
			// to the callback through a Handler on the main looper. The callback then runs on the
			// main thread, after this method has returned.
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable() {
		        @Override
		        public void run() {
		        	callback.completed(false,null, ex);
		        }
			});
		}
	}
	
	/**
	 * Fire-and-forget: the response handlers do nothing, and any exception while building the
	 * request is swallowed, so the caller never learns whether tracking worked.
	 */
	public static void trackMessage(Message message, HalloClientSession session) {
		try {
			
			String url = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/listens/track/";
			
			AsyncHttpClient httpClient = session.getClient();
			
			httpClient.post(url,new AsyncHttpResponseHandler() {
				public void onSuccess(String content) {
				}
				
				public void onFailure(Throwable error, String content) {
				}
			});
		} catch (final Exception ex) {; }
	}
}
