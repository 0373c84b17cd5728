/*
 * Shows the names of the gestures held in the app's gestures file and opens GestureAddActivity
 * from the toolbar's add item to record another. The file is read into the static library again on
 * every resume, so a gesture saved on the add screen shows up as soon as the user comes back, and
 * other screens reach that same library through getLibrary().
 */
package com.nornetro.remote.activity;

import android.content.Intent;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornetro.remote.R;

import java.io.File;

/**
 * Lists the stored gestures by name and opens GestureAddActivity to add one.
 */
public class GesturesActivity extends BaseActivity
{
	/**
	 * The gestures file MainActivity recognises from, loaded again on every resume.
	 */
	private static GestureLibrary library;

	ArrayAdapter<String> gestureAdapter;
	Toolbar toolbar;

	/**
	 * Returns null until some GesturesActivity has resumed at least once, because only onResume
	 * assigns the field.
	 */
	public static GestureLibrary getLibrary()
	{
		return library;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gestures);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Created empty here and filled by onResume, so the list shows nothing before the first
		// resume.
		gestureAdapter = new ArrayAdapter<String>(this, R.layout.key_item);
		((ListView) findViewById(android.R.id.list)).setAdapter(gestureAdapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A fresh library each time, since load() adds to the gestures already held.
		library = GestureLibraries.fromFile(new File(getFilesDir(), "gestures"));
		library.load();
		// Cleared first so names from the previous resume don't appear twice; the entries come
		// from a Set, so the order of the rows isn't defined.
		gestureAdapter.clear();
		gestureAdapter.addAll(library.getGestureEntries());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_gestures, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_add)
		{
			startActivity(new Intent(this, GestureAddActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
