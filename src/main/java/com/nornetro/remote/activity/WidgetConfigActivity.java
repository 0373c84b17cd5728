/*
 * The host gets RESULT_CANCELED until a key is picked. Picking a key saves it, draws the widget at
 * once through SendAppWidgetProvider.onUpdate, and returns RESULT_OK with the same widget id.
 */
package com.nornetro.remote.activity;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornetro.remote.KeyLists;
import com.nornetro.remote.R;
import com.nornetro.remote.SendAppWidgetProvider;

/**
 * Configures a new widget: the picked key name is stored as WidgetConfig<id>, which
 * SendAppWidgetProvider shows and sends.
 */
public class WidgetConfigActivity extends ListActivity
{
	private int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Leaving without a pick cancels the widget.
		setResult(RESULT_CANCELED);
		// Without the extra the id is INVALID_APPWIDGET_ID, and that value is what the key would
		// be stored and returned under.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.key_item, KeyLists.getKeyNames(this)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// commit() writes synchronously, so the preference is stored before onUpdate runs below.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("WidgetConfig" + appWidgetId, (String) l.getItemAtPosition(position))
				.commit();
		// Drawn here directly, before the activity returns, so the placed widget shows the picked
		// key right away.
		new SendAppWidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{appWidgetId});
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
	}
}
