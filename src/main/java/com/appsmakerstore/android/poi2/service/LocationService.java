/*
 * Runs as a started service that subscribes to location fixes and keeps a foreground notification
 * while sharing. On the start action it subscribes to every enabled GPS or network provider with
 * no minimum time or distance, and each fix is sent to the server through
 * DeviceRegistrar.sendPosition. The notification's intent reopens ContainerActivity with the
 * location-dialog extra set. The stop action removes the notification and ends the service.
 */
package com.appsmakerstore.android.poi2.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.cyribex.cloud.mueblesalba.ContainerActivity;
import com.cyribex.cloud.mueblesalba.c2dm.DeviceRegistrar;
import com.cyribex.cloud.mueblesalba.c2dm.LauncherUtils;

/**
 * Shares the device's position with the server while the container is shown.
 */
public class LocationService extends Service implements LocationListener {

	public static final String ACTION_START_LOCATION = LocationService.class.getName() + ".START_LOCATION";
	public static final String ACTION_STOP_LOCATION = LocationService.class.getName() + ".STOP_LOCATION";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Runs for every command, including a null or unknown action. This means a repeated start
		// never leaves the listener registered twice, and the stop action unsubscribes before the
		// service stops.
		manager.removeUpdates(this);
		if (ACTION_START_LOCATION.equals(action)) {
			// Disabled providers are skipped. If neither is enabled, the service still goes to the
			// foreground but receives no fixes.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (manager.isProviderEnabled(provider)) {
					manager.requestLocationUpdates(provider, 0, 0, this);
				}
			}
			Intent dialogIntent = new Intent(this, ContainerActivity.class);
			dialogIntent.putExtra(ContainerActivity.EXTRA_DIALOG_LOCATION, true);
			startForeground(LauncherUtils.ONGOING_NOTIFICATION,
					LauncherUtils.prepareForegroundNotification(this, dialogIntent));
		} else if (ACTION_STOP_LOCATION.equals(action)) {
			stopForeground(true);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	public void onLocationChanged(Location location) {
		// Longitude goes first, then latitude, the same argument order the tests use when calling
		// sendPosition directly.
		DeviceRegistrar.sendPosition(this, location.getLongitude(), location.getLatitude());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
