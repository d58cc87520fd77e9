/*
 * Posts one message and link to the feeds of many Facebook users with a single Graph batch
 * request, sent asynchronously. invite builds one POST sub-request per user id, joins them in a
 * JSON array under the batch parameter, and hands the request to AsyncFacebookRunner. Every
 * outcome reaches the caller's Callback on the main thread through a Handler: success, each
 * listener error, and any exception thrown while building the request.
 */
package com.velvano.android.social;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HalloFacebookInvitationSender {

	/**
	 * Client whose session the runner uses; stored as the caller passed it.
	 */
	private Facebook facebookClient;
	
	public HalloFacebookInvitationSender(Facebook facebookClient) {
		this.facebookClient = facebookClient;
	}
	
	/**
	 * Receives the outcome on the main thread; success is true exactly when error is null.
	 */
	public static interface Callback {
		void completed(boolean success, Exception error);
	}
	
	/*
	 * This method work through batch api
	 */
	public void invite(List<Long> facebookUserIds, String messag, String link, final Callback callback) {
		
		// Any exception while building the batch, such as a JSON error, is caught below and
		// reported to the callback as a failure instead of being thrown.
		try {
			AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebookClient);
			
			JSONArray batchRequests = new JSONArray();
			
			for (Long facebookUserId: facebookUserIds) {
				JSONObject request = new JSONObject();
				// Each entry targets one user's feed, for example id 42 gives relative_url
				// "42/feed". The body is form-encoded with the single-argument URLEncoder.encode.
				// An empty id list gives an empty batch array.
				String relativeUrl = facebookUserId + "/feed";
				String body = "message=" + URLEncoder.encode(messag) + "&link=" + URLEncoder.encode(link);
				request.put("method", "POST");
				request.put("relative_url", relativeUrl);
				request.put("body", body);
				batchRequests.put(request);
			}
			
			Bundle parameters = new Bundle();
	        parameters.putString("batch", batchRequests.toString());
			
			// An empty path together with the batch parameter posts the whole batch in one call.
			// onComplete ignores the response body, so the per-entry results in the batch reply
			// are not examined.
			facebookRunner.request("", parameters, "POST", new AsyncFacebookRunner.RequestListener() {
				
				@Override
				public void onComplete(String response, Object state) {								
					fireCompletedCallback(null, callback);
				}

				@Override
				public void onIOException(IOException e, Object state) {
					fireCompletedCallback(e, callback);
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					fireCompletedCallback(e, callback);
				}

				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					fireCompletedCallback(e, callback);
				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
					// FacebookError is wrapped so the callback always receives an Exception.
					fireCompletedCallback(new Exception(e), callback);
				}
			}, null);
		}
		catch (final Exception ex) {
			// Posting to the main looper keeps this failure report on the UI thread, like the
			// asynchronous outcomes.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				
				@Override
				public void run() {					
					callback.completed(false, ex);
				}
			});			
			
		}
	}
	
	/**
	 * Converts a nullable error into the callback's two arguments: null means success with no
	 * error, anything else means failure with that error.
	 */
	private void fireCompletedCallback(final Exception e, final Callback callback) {
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				if (e != null) {
					callback.completed(false, e);
				}
				else {
					callback.completed(true, null);
				}	
			}
		});		
	}
}
