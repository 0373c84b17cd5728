/*
 * Tests the parts that run without the main screen: the configurable home-screen widget, the
 * ongoing notification on the home Wi-Fi, muting the TV during phone calls, and the backup agent.
 * Each event goes out as a broadcast, then the main looper and background tasks are drained. The
 * keys the fake TV received are then compared with the expected list.
 */
package com.nornetro.remote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupHelper;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornetro.remote.activity.WidgetConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends AppTestBase {

    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to its receivers; drainTasks then waits for the sends they
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        drainTasks();
    }

    @Test
    public void configuredWidgetShowsAndSendsItsKey() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(SendAppWidgetProvider.class, R.layout.appwidget_layout);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Before a key is picked the result is RESULT_CANCELED, so backing out drops the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        ListView keys = config.getListView();
        // The row is found by the key's position in KeyLists, the same array the activity's
        // adapter shows.
        shadowOf(keys).performItemClick(Arrays.asList(KeyLists.getKeyNames(app)).indexOf("MUTE"));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = shadowOf(manager).getViewFor(id);
        // The widget's text shows the key name as picked, with no trailing space.
        assertEquals("MUTE", ((TextView) widget.findViewById(R.id.TextAppWidget)).getText().toString());
        widget.findViewById(R.id.ButtonAppWidget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("KEY_MUTE"), tv.awaitKeys(1));

        // An explicit broadcast to the provider with the action VOLUP must leave the received keys
        // unchanged.
        broadcast(new Intent("VOLUP").setClass(app, SendAppWidgetProvider.class));
        assertEquals(asList("KEY_MUTE"), tv.keys());
    }

    @Test
    public void notificationShowsAtHomeAndItsButtonsSendTheirKeys() throws Exception {
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        // HOME_SSID is stored just as WifiInfo reports the SSID, quotes included, which is why the
        // other value below is quoted too.
        prefs().edit().putString("HOME_SSID", home.getSSID()).putBoolean("ongoing_notification_at_home_lan", true).commit();
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        broadcast(connected);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notification is expected under id 1, and the ongoing flag keeps the user from
        // swiping it away.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Inflates the notification's RemoteViews so its buttons can be clicked like ordinary
        // views.
        View buttons = notification.contentView.apply(app, null);
        for (int button : new int[]{R.id.button01, R.id.button02, R.id.button03, R.id.button04, R.id.button05}) {
            buttons.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each click is settled before the next one, so the keys arrive in button order.
            drainTasks();
        }
        assertEquals(asList("KEY_VOLUP", "KEY_VOLDOWN", "KEY_MUTE", "KEY_CHUP", "KEY_CHDOWN"), tv.keys());

        // With a different home SSID, the same connected broadcast must remove the notification.
        prefs().edit().putString("HOME_SSID", "\"elsewhere\"").commit();
        broadcast(connected);
        assertNull(shadowOf(notifications).getNotification(1));
    }

    private Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void callsMuteOnceAndIdleRestores() throws Exception {
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        // Together the three broadcasts must produce exactly these five keys in this order, with a
        // single MUTE.
        assertEquals(asList("KEY_VOLDOWN", "KEY_VOLUP", "KEY_MUTE", "KEY_VOLDOWN", "KEY_VOLUP"), tv.keys());
    }

    @Test
    public void callsSendNothingWithoutWifiOrWithTheSettingOff() throws Exception {
        setWifi(false);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        setWifi(true);
        prefs().edit().putBoolean("mute_on_phone_state_change", false).commit();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        // Neither ringing broadcast may send a key: the first finds Wi-Fi disconnected, and the
        // second finds the setting off.
        assertEquals(Collections.emptyList(), tv.keys());
    }

    @Test
    public void backupAgentBacksUpTheGesturesFileAndThePreferences() throws Exception {
        String agentName = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        TheBackupAgent agent = Robolectric.setupBackupAgent(TheBackupAgent.class);
        // The manifest must name this class as the app's backup agent.
        assertEquals(TheBackupAgent.class.getName(), agentName);
        // Reads BackupAgentHelper's private fields through reflection, because the helpers it
        // registered have no public getter.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
        // The files helper, registered under data_files, must cover only the gestures file.
        String[] files = ReflectionHelpers.getField(helpers.get("data_files"), "mFiles");
        assertEquals(asList("gestures"), asList(files));
        boolean preferences = false;
        for (BackupHelper helper : helpers.values()) {
            if (helper.getClass().getSimpleName().equals("SharedPreferencesBackupHelper")) {
                String[] groups = ReflectionHelpers.getField(helper, "mPrefGroups");
                // The preferences helper must include the default shared preferences file, which
                // is named after the package with a _preferences suffix.
                preferences |= asList(groups).contains(app.getPackageName() + "_preferences");
            }
        }
        assertTrue(preferences);
    }
}
