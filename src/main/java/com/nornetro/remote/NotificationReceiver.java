package com.nornetro.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action name without its prefix is the key to send, e.g.
        // "com.nornetro.remote.KEY_MUTE" sends "MUTE".
        String key = intent.getAction().replace("com.nornetro.remote.KEY_", "");
        new SendKeysTask.TrackingEvent("Notification", "Click", key, 0);
        new SendKeysTask(context).execute(key);
    }
}
