/*
 * Reports this device to a JSON-RPC 2.0 service. registerWithServer sends the push registration ID
 * and, on any non-null reply, stores it in Prefs; sendPosition later reads that stored ID to send
 * longitude and latitude. Both methods run their request on a new thread and report the outcome by
 * broadcasting a com.google.ctp.UPDATE_UI intent with a status code under STATUS_EXTRA.
 * Registration must therefore succeed before positions can be sent; until then sendPosition
 * broadcasts ERROR_STATUS. Registration reuses one shared static client, while each position
 * request builds its own.
 */
package com.cyribex.cloud.mueblesalba.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.cyribex.cloud.mueblesalba.R;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrar {

    public static final String STATUS_EXTRA = "Status";

    /**
     * Status codes carried under STATUS_EXTRA. The methods here put only REGISTERED_STATUS or
     * ERROR_STATUS, and sendPosition reuses REGISTERED_STATUS to mean a position was accepted.
     */
    public static final int REGISTERED_STATUS = 1;
    public static final int AUTH_ERROR_STATUS = 2;
    public static final int UNREGISTERED_STATUS = 3;
    public static final int ERROR_STATUS = 4;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String SERVICE_URL = "http://service.example";
    private static final String REGISTER_PATH = SERVICE_URL + "/pm_api/gcm_registration";
    private static final String LOCATION_PATH = SERVICE_URL + "/pm_api/positions_gcm";

    /**
     * Created lazily by maybeCreateHttpClient on the first registration and kept for every later
     * one, bound to the URL it was first given; position requests never use it.
     */
    private static JSONRPCClient mHttpClient;
    private static final String TAG = "DeviceRegistrar";
    /**
     * Used as both the connection timeout and the socket timeout for every JSON-RPC client built
     * here.
     */
    public static final int REGISTRATION_TIMEOUT = 3000;

    /**
     * Returns at once; the result reaches listeners only as a broadcast sent from the new thread.
     */
    public static void registerWithServer(final Context context, final String deviceRegistrationID) {
        new Thread(new Runnable() {
            public void run() {
                Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
                try {
                    // A non-null reply counts as success; its content is logged but not checked.
                    JSONObject res = makeRequest(context, deviceRegistrationID, getC2DMUrl(context, REGISTER_PATH));
                    if (res != null) {
                        // The ID is saved only after the server replies, so sendPosition fails
                        // until a registration has succeeded.
                        SharedPreferences settings = Prefs.get(context);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("deviceRegistrationID", deviceRegistrationID);
                        editor.commit();
                        updateUIIntent.putExtra(STATUS_EXTRA, REGISTERED_STATUS);
                        Log.d(TAG, "registerWithServer resp: " + res.toString());
                    } else {
                        Log.w(TAG, "Registration error");
                        updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    }
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONRPCException e) {
                    e.printStackTrace();
                    Log.w(TAG, "Registration error " + e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONException e) {
                    Log.w(TAG, "Registration JSON error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Server-side unregistration is not implemented; this only logs the call.
     *
     * @param deviceRegistrationID The deviceRegistrationID to unregister
     */
    public static void unregisterWithServer(Context context, String deviceRegistrationID) {
        Log.w(TAG, "Unregistration WithServer");
        // no-op
    }

    public static void sendPosition(final Context context, final Double lon, final Double lat) {
        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, " doing sendPosition");

                Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
                try {
                    SharedPreferences settings = Prefs.get(context);
                    String deviceRegistrationID = settings.getString("deviceRegistrationID", null);

                    // Thrown so that the IllegalStateException handler below logs it and
                    // broadcasts ERROR_STATUS.
                    if (deviceRegistrationID == null) {
                        throw new IllegalStateException("Device haven't proceed server registration yet");
                    }

                    // Coordinates are sent as their Double string forms, e.g. 2.5 becomes "2.5".
                    JSONObject res = makePositionRequest(context, deviceRegistrationID, lon.toString(), lat.toString());
                    if (res != null) {
                        updateUIIntent.putExtra(STATUS_EXTRA, REGISTERED_STATUS);
                        Log.d(TAG, "json responce: " + res.toString());
                    } else {
                        Log.e(TAG, "Send position error");
                        updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    }
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONRPCException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Send position error " + e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONException e) {
                    Log.e(TAG, "Send position JSON error " + e.getMessage());
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Send position error " + e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                }

            }
        }).start();

    }

    /**
     * Builds the register call's parameters: the registration ID, the viewuid string resource, and
     * the ANDROID_ID as udid when the platform returns one.
     */
    private static JSONObject makeRequest(Context context, String deviceRegistrationID, String urlPath) throws JSONRPCException, JSONException {
        JSONObject params = new JSONObject();
        params.put("registration_id", deviceRegistrationID);
        params.put("viewuid", context.getString(R.string.viewuid));
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null) {
            params.put("udid", deviceId);
        }
        // Only the first call's urlPath takes effect, since the client is built once and then
        // reused.
        maybeCreateHttpClient(context, urlPath);
        return mHttpClient.callJSONObject("register", params);
    }

    private static JSONObject makePositionRequest(Context context, String deviceRegistrationID, String lon, String lat) throws JSONRPCException, JSONException {
        JSONObject params = new JSONObject();
        params.put("registration_id", deviceRegistrationID);
        params.put("latitude", lat);
        params.put("longitude", lon);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null) {
            params.put("udid", deviceId);
        }
        String viewuid = context.getString(R.string.viewuid);
        params.put("viewuid", viewuid);
        // A fresh client per call, fixed to LOCATION_PATH, so it shares no state with the
        // registration client.
        JSONRPCClient httpClient = JSONRPCClient.create(LOCATION_PATH, JSONRPCClient.Versions.VERSION_2);
        httpClient.setConnectionTimeout(REGISTRATION_TIMEOUT);
        httpClient.setSoTimeout(REGISTRATION_TIMEOUT);
        Log.i(TAG, "makePositionRequest:" + params.toString());
        return httpClient.callJSONObject("new_position", params);
    }

    private static void maybeCreateHttpClient(Context context, String urlPath){
        if (mHttpClient == null) {
            mHttpClient = JSONRPCClient.create(urlPath, JSONRPCClient.Versions.VERSION_2);
            mHttpClient.setConnectionTimeout(REGISTRATION_TIMEOUT);
            mHttpClient.setSoTimeout(REGISTRATION_TIMEOUT);
        }
    }

    private static String getC2DMUrl(Context context, String registerPath){
        String viewuid = context.getString(R.string.viewuid);
        return String.format(registerPath, viewuid);
    }
}
