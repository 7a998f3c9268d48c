/*
 * Keeps push registration and its retry state in one process-wide instance backed by the shared
 * preferences from Prefs. register asks GCMRegistrar for a token only while none is saved;
 * saveGCMToken and removeGCMToken set and clear that token. The backoff reads as 3000 ms whenever
 * it is cleared or was never stored. generateRetryToken stores a fresh random value on each call
 * and returns it.
 */
package com.cyribex.cloud.mueblesalba;

import java.util.Random;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyribex.cloud.mueblesalba.c2dm.DeviceRegistrar;
import com.cyribex.cloud.mueblesalba.c2dm.Prefs;
import com.google.android.gcm.GCMRegistrar;

public class GCMHelper {

	private static final String KEY_GCM_TOKEN = "gcm_token";
	private static final String KEY_BACKOFF = "backoff";
	private static final String KEY_RETRY_TOKEN = "retry_token";
	private static final long DEFAULT_BACKOFF = 3000;

	private static GCMHelper sInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;

	private GCMHelper(Context context) {
		mContext = context.getApplicationContext();
		mPrefs = Prefs.get(mContext);
	}

	public static synchronized GCMHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GCMHelper(context);
		}
		return sInstance;
	}

	public void register() {
		// isEmpty treats a missing token and an empty one alike, so either one starts a
		// registration.
		if (TextUtils.isEmpty(mPrefs.getString(KEY_GCM_TOKEN, null))) {
			GCMRegistrar.register(mContext, DeviceRegistrar.SENDER_ID);
		}
	}

	public void unregister() {
		GCMRegistrar.unregister(mContext);
	}

	public void saveGCMToken(String token) {
		mPrefs.edit().putString(KEY_GCM_TOKEN, token).commit();
	}

	public void removeGCMToken() {
		mPrefs.edit().remove(KEY_GCM_TOKEN).commit();
	}

	public long getBackoffTime() {
		return mPrefs.getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	public void updateBackoff(long backoff) {
		mPrefs.edit().putLong(KEY_BACKOFF, backoff).commit();
	}

	public void clearBackoff() {
		mPrefs.edit().remove(KEY_BACKOFF).commit();
	}

	public long generateRetryToken() {
		long token = new Random().nextLong();
		mPrefs.edit().putLong(KEY_RETRY_TOKEN, token).commit();
		return token;
	}
}
