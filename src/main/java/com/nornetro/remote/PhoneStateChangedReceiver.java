/*
 * Mutes the TV while a phone call rings or is active, and unmutes it when the phone goes idle.
 * This happens only when Wi-Fi is connected and "mute_on_phone_state_change" is on, which it is by
 * default. An "is_muted" preference records whether a mute was sent, so repeated ringing or
 * off-hook broadcasts send it only once. When muting is skipped, an idle state still clears the
 * flag.
 */
package com.nornetro.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class PhoneStateChangedReceiver extends BroadcastReceiver {

    @Override public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            boolean muteOnStateChange = prefs.getBoolean("mute_on_phone_state_change", true);
            // Persisted so the flag survives between broadcasts, since each broadcast may be
            // handled by a new receiver instance.
            boolean muted = prefs.getBoolean("is_muted", false);

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Key sends happen only on Wi-Fi, presumably because the TV is reached over the local
            // network.
            boolean isWifiConnected = networkInfo.isConnected();

            if (isWifiConnected && muteOnStateChange) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // An answered call sends ringing and then off-hook; the muted flag lets only the
                // first of these send the mute.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    if (!muted) {
                        // One string of space-separated keys, the same format used for voice
                        // input.
                        new SendKeysTask(context).execute("VOLDOWN VOLUP MUTE");
                        editor.putBoolean("is_muted", true);
                        editor.commit();
                    }
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    // The idle state sends its keys without checking the flag, then clears it.
                    new SendKeysTask(context).execute("VOLDOWN VOLUP");
                    editor.putBoolean("is_muted", false);
                    editor.commit();
                }
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                // Nothing is sent, but the call is over, so the next call mutes again.
                editor.putBoolean("is_muted", false);
                // Uses commit, like the other branches, so the flag is written before the receiver
                // returns.
                editor.commit();
            }
        }
    }
}
