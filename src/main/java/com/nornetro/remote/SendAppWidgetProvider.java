/*
 * Home-screen widgets that each send one configured key sequence. onUpdate binds every widget's
 * button to a broadcast back to this provider whose action is the key name stored under
 * "WidgetConfig" plus the widget id, and shows that name as the label. onReceive treats any other
 * incoming action as a key name and, if some widget of this provider has it configured, starts a
 * SendKeysTask with it.
 */
package com.nornetro.remote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class SendAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Update and enabled broadcasts are framework events, not key names. isConfiguredKey
            // then rejects any other action that no current widget was set up with.
            if (!action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) &&
                    !action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) &&
                    isConfiguredKey(context, action)) {
                Context ctx = context.getApplicationContext();
                new SendKeysTask.TrackingEvent("Widget", "Click", action, 0);
                new SendKeysTask(ctx).execute(action);
            }
        }
        // Called in every case so the base class still routes its own broadcasts to onUpdate and
        // the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A widget with no stored name falls back to the default for both its broadcast action
            // and its label.
            String keyName = preferences.getString("WidgetConfig" + appWidgetId, "");

            PendingIntent pendingIntent = createPendingIntent(context, keyName);
            views.setOnClickPendingIntent(R.id.ButtonAppWidget, pendingIntent);

            views.setTextViewText(R.id.TextAppWidget, keyName);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private static boolean isConfiguredKey(Context context, String keyName) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, SendAppWidgetProvider.class));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int id : ids) {
            // The null default means widgets without a stored name never match.
            if (keyName.equals(preferences.getString("WidgetConfig" + id, null))) {
                return true;
            }
        }
        return false;
    }

    public static PendingIntent createPendingIntent(Context ctx, String keyName) {
        Intent intent = new Intent(ctx, SendAppWidgetProvider.class);
        intent.setAction(keyName);
        // Request code 0 and no flags, so PendingIntents differ only by action: widgets configured
        // with the same key name share one.
        return PendingIntent.getBroadcast(ctx, 0, intent, 0);
    }
}
