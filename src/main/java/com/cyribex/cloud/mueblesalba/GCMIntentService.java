/*
 * Handles callbacks from the GCM library. Incoming messages become notifications whose tap opens
 * either the pushed URL or the default launch screen. On the two retryable errors it schedules a
 * retry alarm and doubles the back-off stored in GCMHelper. A successful registration stores the
 * token, resets the back-off and sends the id to the server through DeviceRegistrar.
 * Unregistration clears the stored token.
 */
package com.cyribex.cloud.mueblesalba;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cyribex.cloud.mueblesalba.c2dm.DeviceRegistrar;
import com.cyribex.cloud.mueblesalba.c2dm.LauncherUtils;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String KEY_MESSAGE = "message";
	private static final int REQUEST_CODE = 536;
	
	@Override
	protected void onMessage(Context context, Intent intent) {
        Log.d("GCMBaseIntentService", "onMessage received");
        Bundle b = intent.getExtras();
        // A message with no extras produces no notification.
        if (b != null) {
	        String message = b.getString(KEY_MESSAGE);
	        String url = b.getString("url");
	        Log.d("GCMBaseIntentService", "message received: " + message);
	        Intent resultIntent = null;
	        // An empty or missing "url" falls back to the plain launch intent.
	        if (!TextUtils.isEmpty(url)) {
	            Log.d("GCMBaseIntentService", "url received: " + url);
	    		resultIntent = LauncherUtils.getLaunchIntent(context, url);
	        } else {
	        	resultIntent = LauncherUtils.getLaunchIntent(context);
	        }
	        LauncherUtils.generateNotification(context, message, context.getString(R.string.app_name), resultIntent);
        }
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMBaseIntentService", "Error received -" + errorId);
	    // Retry with exponential back-off when the service is unavailable
	    // or authentication failed.
        if ("SERVICE_NOT_AVAILABLE".equals(errorId) ||
                "AUTHENTICATION_FAILED".equals(errorId)) {
            GCMHelper gcm = GCMHelper.getInstance(context);
            long backoff = gcm.getBackoffTime();
            long token = gcm.generateRetryToken();

            // Schedule an alarm to retry the registration.
            long retryAt = SystemClock.elapsedRealtime() + backoff;
            Intent registrationIntent = new Intent("com.google.android.gcm.intent.RETRY");
            registrationIntent.putExtra("retry_token", token);
            PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0, registrationIntent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // set replaces any earlier alarm with an equal PendingIntent, so repeated errors keep
            // a single pending retry.
            am.set(AlarmManager.ELAPSED_REALTIME, retryAt, retryIntent);

            // If getBackoffTime returns 3000, this retry fires in 3 s and the next error waits
            // 6000 ms.
            gcm.updateBackoff(backoff*2);
        }
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.e("GCMBaseIntentService", "Push token registered in GCM -" + regId);
		final GCMHelper session = GCMHelper.getInstance(context);
	    // Store the registration ID
		session.saveGCMToken(regId);
	    // reset the backoff time since we successfully registered with GCM
		session.clearBackoff();
	    Log.e("GCMBaseIntentService", "regId -" + regId);
	    // The id is sent to the server only when it is non-empty.
	    if (regId != null && !"".equals(regId)) {
	    	DeviceRegistrar.registerWithServer(this, regId);
	    }
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.e("GCMBaseIntentService", "Push token unregistration -" + regId);
		// With an empty id, the stored token and back-off are left unchanged.
		if (!TextUtils.isEmpty(regId)) {
            GCMHelper session = GCMHelper.getInstance(context);
            session.removeGCMToken();
            session.clearBackoff();
		}
	}
	
	@Override
	protected String[] getSenderIds(Context context) {
		// GCM accepts messages from this single sender id.
		return new String[]{DeviceRegistrar.SENDER_ID};
	}

}
