package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of Mixpanel's MPMetrics (v2.0 API; the library is not served): an analytics client that
 * sends nothing. One instance per token; each tracked event, with the registered super
 * properties merged into its properties, is written to the debug log and not kept.
 */
public class MPMetrics {

	private static final String LOGTAG = "MPMetrics";
	private static final Map<String, MPMetrics> instances = new HashMap<String, MPMetrics>();

	private final String token;
	private final JSONObject superProperties = new JSONObject();

	private MPMetrics(String token) {
		this.token = token;
	}

	public static MPMetrics getInstance(Context context, String token) {
		synchronized (instances) {
			MPMetrics instance = instances.get(token);
			if (instance == null) {
				instance = new MPMetrics(token);
				instances.put(token, instance);
			}
			return instance;
		}
	}

	public void track(String eventName, JSONObject properties) {
		try {
			JSONObject merged = new JSONObject();
			merged.put("token", token);
			merged.put("time", System.currentTimeMillis() / 1000);
			synchronized (superProperties) {
				copy(superProperties, merged);
			}
			if (properties != null) {
				copy(properties, merged);
			}
			JSONObject event = new JSONObject();
			event.put("event", eventName);
			event.put("properties", merged);
			Log.d(LOGTAG, "track (not sent): " + event);
		} catch (JSONException e) {
			Log.e(LOGTAG, "track " + eventName, e);
		}
	}

	public void registerSuperProperties(JSONObject properties) {
		try {
			synchronized (superProperties) {
				copy(properties, superProperties);
			}
		} catch (JSONException e) {
			Log.e(LOGTAG, "registerSuperProperties", e);
		}
	}

	/** Nothing is queued, so there is nothing to send. */
	public void flushAll() {
	}

	private static void copy(JSONObject from, JSONObject to) throws JSONException {
		Iterator<?> keys = from.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			to.put(key, from.get(key));
		}
	}
}
