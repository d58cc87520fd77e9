package com.velvano.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvano.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Preferences kept per user (by user id), such as saved social credentials and the next contact
 * matching dates. Changes stay in memory until commit(), which HalloUserPreferencesJob calls
 * every 90 seconds, writes them to SharedPreferences as one JSON object per user.
 */
public class HalloUserPreferencesManager {
	private static final String PREFERENCES_NAME = "HalloUserPreferences";

	private static final Map<Long, HalloUserPreferences> loaded = new HashMap<Long, HalloUserPreferences>();

	/**
	 * The preferences of this user, loaded once and then shared by every caller.
	 */
	public static synchronized HalloUserPreferences getPreferences(User user, Context context) {
		SharedPreferences store = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		HalloUserPreferences preferences = loaded.get(user.getId());
		// Loaded again when the application (and so its store) changed.
		if (preferences == null || preferences.store != store) {
			preferences = new HalloUserPreferences(store, String.valueOf(user.getId()));
			loaded.put(user.getId(), preferences);
		}
		return preferences;
	}

	/**
	 * Writes the preferences that changed since the last commit.
	 */
	public static synchronized void commit() {
		for (HalloUserPreferences preferences : loaded.values()) {
			preferences.commit();
		}
	}

	public static class HalloUserPreferences {
		private final SharedPreferences store;
		private final String key;
		private JSONObject values;
		private boolean dirty;

		HalloUserPreferences(SharedPreferences store, String key) {
			this.store = store;
			this.key = key;
			values = new JSONObject();
			String saved = store.getString(key, null);
			if (saved != null) {
				try {
					values = new JSONObject(saved);
				} catch (JSONException e) {
					// An unreadable entry is dropped and rewritten at the next commit.
				}
			}
		}

		public synchronized boolean has(String name) {
			return values.has(name);
		}

		/**
		 * A JSONObject for a stored object, a Long for a stored epoch-millisecond time; null if
		 * absent.
		 */
		public synchronized Object get(String name) {
			return values.opt(name);
		}

		public synchronized void put(String name, JSONObject value) {
			set(name, value);
		}

		public synchronized void put(String name, long value) {
			set(name, value);
		}

		private void set(String name, Object value) {
			try {
				values.put(name, value);
			} catch (JSONException e) {
				// Only a null name fails, which no caller passes.
				throw new IllegalArgumentException(e);
			}
			dirty = true;
		}

		synchronized void commit() {
			if (dirty) {
				store.edit().putString(key, values.toString()).commit();
				dirty = false;
			}
		}
	}
}
