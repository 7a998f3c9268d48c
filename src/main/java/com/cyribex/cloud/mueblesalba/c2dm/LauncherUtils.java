/*
 * Builds launch intents and notifications for the app. getLaunchIntent keeps service URLs inside
 * WebAppActivity and hands other URLs to whatever app can view them. generateNotification shows a
 * custom-layout notification whose tap runs the given intent, then advances a notification counter
 * persisted in Prefs. The counter that getNotificationWithView reads as the PendingIntent request
 * code matches the ID generateNotification posts under, because it is incremented only after
 * notify. prepareForegroundNotification reuses the same builder with a map icon and a fixed status
 * message.
 */
package com.cyribex.cloud.mueblesalba.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.cyribex.cloud.mueblesalba.R;
import com.cyribex.cloud.mueblesalba.WebAppActivity;

public class LauncherUtils {

    public static final int ONGOING_NOTIFICATION = 1;
    
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, WebAppActivity.class);
    }
    
    public static Intent getLaunchIntent(Context context, String url) {
        Intent mainIntent;
        // A plain prefix test: any URL whose text begins with SERVICE_URL opens in-app, including
        // one whose longer host merely starts the same way.
        if (url.startsWith(DeviceRegistrar.SERVICE_URL)) {
            mainIntent = new Intent(context, WebAppActivity.class);
            mainIntent.putExtra(WebAppActivity.EXTRA_OPEN_URL, url);
        } else {
            mainIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            mainIntent.setData(uri);
        }
        return mainIntent;
    }

    /**
     * Creates a Notification with the given message and title
     *
     * @param msg   Message which would be displayed
     * @param title Title of notification
     */
    private static Notification getNotificationWithView(Context context, String msg, String title, Intent intent) {
        return getNotificationWithView(context, msg, title, intent, 0);
    }

    /**
     * An iconId of 0 selects the launcher icon, which is then used both in the custom layout and
     * as the status bar small icon.
     */
    private static Notification getNotificationWithView(Context context, String msg, String title, Intent intent, int iconId) {
        if (iconId == 0) {
            iconId = R.drawable.ic_launcher;
        }

        RemoteViews notifViews = new RemoteViews(context.getPackageName(),
                R.layout.notification_layout);
        notifViews.setImageViewResource(R.id.small_icon, iconId);
        notifViews.setTextViewText(R.id.title, title);
        notifViews.setTextViewText(R.id.text, msg);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContent(notifViews);
        builder.setTicker(msg);
        builder.setContentText(msg);
        builder.setContentTitle(title);
        builder.setSmallIcon(iconId);
        builder.setSound(uri);
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        // one PendingIntent per notification id, so each notification opens its own intent
        builder.setContentIntent(PendingIntent.getActivity(context, Prefs.get(context).getInt("notificationID", 0),
                intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    public static void generateNotification(Context context, String msg, String title, Intent intent) {
        SharedPreferences settings = Prefs.get(context);
        int notificationID = settings.getInt("notificationID", 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationID, LauncherUtils.getNotificationWithView(context, msg, title, intent));
        SharedPreferences.Editor editor = settings.edit();
        // IDs cycle from 0 to 31. After 31 the next is (31+1)%32 = 0, so the 33rd notification
        // replaces the first if it is still shown.
        editor.putInt("notificationID", (notificationID + 1) % 32);
        editor.commit();
    }

    @SuppressWarnings("deprecation")
    public static void playNotificationSound(Context context) {
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Either lookup can yield null; in that case nothing plays.
        if (notificationUri != null) {
            Ringtone rt = RingtoneManager.getRingtone(context, notificationUri);
            if (rt != null) {
                rt.setStreamType(AudioManager.STREAM_NOTIFICATION);
                rt.play();
            }   
        }
    }

    /**
     * Uses the current stored counter as the request code without advancing it.
     */
    public static Notification prepareForegroundNotification(Context context, Intent intent) {
        String title = context.getString(R.string.app_name);
        String msg = context.getString(R.string.location_retrieving_msg);
        return getNotificationWithView(context, msg, title, intent, R.drawable.ic_tab_map);
    }
}
