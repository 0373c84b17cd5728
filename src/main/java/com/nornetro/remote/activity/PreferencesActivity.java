/*
 * Hosts a preference fragment built from R.xml.preferences, below a toolbar that serves as the
 * action bar.
 */
package com.nornetro.remote.activity;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import com.nornetro.remote.R;

/**
 * Shows the settings of res/xml/preferences.xml.
 */
public class PreferencesActivity extends BaseActivity
{
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// On recreation the fragment manager restores the fragment itself, and adding one here
		// would put a second copy in the container.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.preferences, new PreferencesFragment())
					.commit();
		}
	}

	public static class PreferencesFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
