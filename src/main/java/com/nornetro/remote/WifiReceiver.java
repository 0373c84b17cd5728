/*
 * Keeps the remote-control notification in step with Wi-Fi broadcasts. When the current SSID
 * equals the stored HOME_SSID and ongoing_notification_at_home_lan is on, a CONNECTED state in the
 * broadcast's network info shows the notification; otherwise the notification is cancelled.
 */
package com.nornetro.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean atHome = sharedPreferences.getString("HOME_SSID", "").equals(connectionInfo.getSSID());
        boolean ongoingNotif = sharedPreferences.getBoolean("ongoing_notification_at_home_lan", false);
        // At home with the option on but a state other than CONNECTED, the current notification is
        // left as it is.
        if (atHome && ongoingNotif) {
            // The extra may be absent from the broadcast, in which case nothing is shown or
            // cancelled.
            final NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // This broadcast intent can tell about current state of Wifi connectivity ...
            if (netInfo != null && netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                RemoteNotifications.NotificationController.showNotification(context);
            }
        } else {
            // Make sure the Notification has been removed
            RemoteNotifications.NotificationController.cancelNotification(context);
        }
    }
}
