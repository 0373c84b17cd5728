/*
 * Builds, posts and removes the app's remote-control notification. showNotification fills a custom
 * layout with five buttons, each firing a broadcast to NotificationReceiver with a volume, mute or
 * channel action, and posts it on the "Remote Gestures" channel. The notification is ongoing only
 * when the current Wi-Fi SSID equals the stored HOME_SSID and the at-home preference is on. Both
 * methods use notification id 1, so showing again replaces the existing notification and
 * cancelNotification removes it.
 */
package com.nornetro.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public final class RemoteNotifications {

    public static final class NotificationController {

        @SuppressWarnings("ConstantConditions")
        public static void showNotification(Context ctx) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The PendingIntents, views and system services below are all built from the
                // application context rather than the caller's.
                final Context context = ctx.getApplicationContext();

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
                // All five broadcasts use request code 0 but stay separate PendingIntents because
                // their actions differ; FLAG_UPDATE_CURRENT reuses an existing one and refreshes
                // its extras.
                PendingIntent pendingIntentUp = PendingIntent.getBroadcast(context, 0, new Intent("com.nornetro.remote.KEY_VOLUP").setClass(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.button01, pendingIntentUp);

                PendingIntent pendingIntentDown = PendingIntent.getBroadcast(context, 0, new Intent("com.nornetro.remote.KEY_VOLDOWN").setClass(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.button02, pendingIntentDown);

                PendingIntent pendingIntentMute = PendingIntent.getBroadcast(context, 0, new Intent("com.nornetro.remote.KEY_MUTE").setClass(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.button03, pendingIntentMute);

                PendingIntent pendingIntentChannelUp = PendingIntent.getBroadcast(context, 0, new Intent("com.nornetro.remote.KEY_CHUP").setClass(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.button04, pendingIntentChannelUp);

                PendingIntent pendingIntentChannelDown = PendingIntent.getBroadcast(context, 0, new Intent("com.nornetro.remote.KEY_CHDOWN").setClass(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.button05, pendingIntentChannelDown);

                // Channels exist only from API 26. Calling createNotificationChannel again with
                // the same id on each show updates the existing channel rather than adding a
                // second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create a notification channel
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // This channel id must match the id passed to the builder below, or the
                    // notification is not tied to this channel.
                    NotificationChannel notificationChannel = new NotificationChannel("Remote Gestures", "Remote Gestures", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Remote Gestures");
                builder.setContent(remoteViews);
                // Re-posting under id 1 updates the shown notification without alerting again.
                builder.setOnlyAlertOnce(true);
                builder.setSmallIcon(R.drawable.ic_stat_remote);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                builder.setCategory(Notification.CATEGORY_TRANSPORT);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Tapping the notification opens MainActivity, and because auto-cancel is off, the
                // notification stays up.
                builder.setAutoCancel(false);
                builder.setWhen(System.currentTimeMillis());
                Intent startIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Keep the notification ongoing only at home
                boolean atHome = sharedPreferences.getString("HOME_SSID", "").equals(connectionInfo.getSSID());
                boolean ongoingNotif = sharedPreferences.getBoolean("ongoing_notification_at_home_lan", false);
                // For example, a matching home SSID with the option off gives a notification the
                // user can swipe away.
                builder.setOngoing(atHome && ongoingNotif);
                notification = builder.build();
            }
            // Id 1 is the same id that cancelNotification removes, so a later call replaces this
            // notification instead of stacking a second one.
            notificationManager.notify(1, notification);
        }

        public static void cancelNotification(Context ctx) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes whatever was posted under id 1; does nothing if no notification is showing.
            notificationManager.cancel(1);
        }
    }
}
