/*
 * Lets the user draw a gesture on an overlay, bind it to one or more keys chosen in spinner rows,
 * and save it into the shared gesture library. Stroke events in GestureOverlayListener and spinner
 * picks in KeyRowAdapter both write the shared gesture, selectedKeys and hasKeys state. Each then
 * calls invalidateOptionsMenu so onPrepareOptionsMenu shows the done item according to hasKeys.
 * Pressing done runs addGesture, which rebuilds the key-name string from selectedKeys and stores
 * the gesture under that name.
 */
package com.nornetro.remote.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.backup.BackupManager;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nornetro.remote.KeyLists;
import com.nornetro.remote.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class GestureAddActivity extends BaseActivity
{
	// state variables
	private Gesture gesture;
	/**
	 * Decides whether the done item is shown; it is recomputed whenever a stroke ends or a key is
	 * picked, and cleared when a new stroke starts.
	 */
	private boolean hasKeys = false;

	KeyRowAdapter keyAdapter;
	/**
	 * One entry per list row holding that row's spinner position, where 0 is the blank choice; the
	 * same list instance is handed to KeyRowAdapter, so both sides see every change.
	 */
	ArrayList<Integer> selectedKeys;
	ListView listView;
	ImageView iconView;
	Toolbar toolbar;


	public void addGesture()
	{
		if (gesture != null)
		{
			ArrayList<String> keyList = new ArrayList<String>();

			// Spinner position n maps to key name index n-1 because the spinner list has a blank
			// entry prepended. For example, with names A, B, C, rows [3,0,1] give "C A " with a
			// trailing space.
			Collections.addAll(keyList, KeyLists.getKeyNames(getApplicationContext()));

			String mediaString = "";
			for (Integer id: selectedKeys)
			{
				if(id != 0)
				{
					mediaString += keyList.get(id-1)+" ";
				}
			}
			// only save the gesture when at least one key is assigned
			if (!TextUtils.isEmpty(mediaString.trim()))
			{
				GestureLibrary library = GesturesActivity.getLibrary();
				// The key-name string becomes the gesture's entry name, and the library is written
				// out before the activity closes with RESULT_OK.
				library.addGesture(mediaString, gesture);
				library.save();
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.error_gesture_add_no_key, Toast.LENGTH_SHORT).show();
				// The activity stays open so the user can still pick a key.
				setResult(RESULT_CANCELED);
			}
		}
		else
		{
			setResult(RESULT_CANCELED);

		}
		// Runs on every call, including the cancelled paths where nothing was saved.
		new BackupManager(this).dataChanged();
	}

	public void cancelGesture()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_gesture);

		listView = findViewById(android.R.id.list);
		iconView = findViewById(R.id.icon);

		toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		selectedKeys = new ArrayList<Integer>();
		// The adapter shares selectedKeys, so the blank seed row added next appears once
		// notifyDataSetChanged runs.
		keyAdapter = new KeyRowAdapter(GestureAddActivity.this, selectedKeys);
		listView.setAdapter(keyAdapter);
		listView.setItemsCanFocus(true);
		selectedKeys.add(0);
		keyAdapter.notifyDataSetChanged();

		final GestureOverlayView overlay = findViewById(R.id.gestures_overlay);

		overlay.addOnGestureListener(new GestureOverlayListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_gesture_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		final int itemId = item.getItemId();
		if (itemId == R.id.menu_done)
		{
			addGesture();
			return true;
		}
		else if (itemId == android.R.id.home)
		{
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			finish();
			return true;
		}
		else if (itemId == R.id.menu_add)
		{
			// Appends another blank row; this branch does not return here but falls through to the
			// superclass call.
			selectedKeys.add(0);
			keyAdapter.notifyDataSetChanged();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu != null)
		{
			final MenuItem item = menu.findItem(R.id.menu_done);
			if (item != null)
			{
				// invalidateOptionsMenu calls elsewhere lead back here, so the done item follows
				// the current hasKeys value.
				item.setVisible(hasKeys);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		gesture = state.getParcelable("gesture");
		if (gesture != null)
		{
			final GestureOverlayView overlay = findViewById(R.id.gestures_overlay);
			// Setting the gesture is posted to the overlay's queue rather than applied during the
			// restore call itself.
			overlay.post(new Runnable()
			{
				public void run()
				{
					overlay.setGesture(gesture);
				}
			});
			hasKeys = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gesture != null)
		{
			// Only the drawn gesture is kept across recreation; the key rows are rebuilt by
			// onCreate with a single blank row.
			outState.putParcelable("gesture", gesture);
		}
	}

	private final class GestureOverlayListener implements GestureOverlayView.OnGestureListener
	{
		public void onGesture(GestureOverlayView overlay, MotionEvent event)
		{
		}


		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event)
		{
		}

		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event)
		{
			// Strokes of length 120 or less are not accepted; if an earlier accepted gesture
			// exists, it is put back on the overlay so the short stroke does not replace it.
			if (overlay.getGesture().getLength() > 120.0f)
			{
				gesture = overlay.getGesture();

				ArrayList<String> keyList = new ArrayList<String>();

				Collections.addAll(keyList, KeyLists.getKeyNames(getApplicationContext()));

				String mediaString = "";
				for (Integer id: selectedKeys)
				{
					if(id != 0)
					{
						mediaString += keyList.get(id-1)+" ";
					}
				}
				hasKeys = !TextUtils.isEmpty(mediaString.trim());

				invalidateOptionsMenu();

				// Fades the icon from 1.0 to 0.3 over 1000 ms only while alpha is still exactly 1,
				// so later gestures skip it. The end listener pins alpha at 0.3.
				if (iconView.getAlpha() == 1.f)
				{
					ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(iconView, "alpha", 1.0f, 0.3f);
					fadeAnim.setDuration(1000);
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(fadeAnim);
					animatorSet.addListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							iconView.setAlpha(0.3f);
						}
					});
					animatorSet.start();
				}

			}
			else if (gesture != null && gesture.getLength() > 120.0f)
			{
				overlay.setGesture(gesture);

				ArrayList<String> keyList = new ArrayList<String>();

				Collections.addAll(keyList, KeyLists.getKeyNames(getApplicationContext()));

				String mediaString = "";
				for (Integer id: selectedKeys)
				{
					if(id != 0)
					{
						mediaString += keyList.get(id-1)+" ";
					}
				}
				hasKeys = !TextUtils.isEmpty(mediaString.trim());

				invalidateOptionsMenu();
			}
		}

		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event)
		{
			// Hides done while a stroke is in progress until onGestureEnded evaluates it again.
			hasKeys = false;
			invalidateOptionsMenu();
		}
	}

	private final class KeyRowAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<Integer> keys;

		public KeyRowAdapter(Context context, ArrayList<Integer> keys)
		{
			this.keys = keys;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		public int getCount()
		{
			return keys.size();
		}

		public Object getItem(int position)
		{
			// Returns the position itself, not the stored key value.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		final class ViewHolder
		{
			Spinner spinner;
			ImageView icon;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.key_row, null);
				holder = new ViewHolder();
				holder.spinner = convertView.findViewById(R.id.spin);

				holder.icon = convertView.findViewById(R.id.imageView1);

				String[] listKeys = KeyLists.getKeyNames(getApplicationContext());

				ArrayList<String> keyList = new ArrayList<String>( Arrays.asList(listKeys));
				// With the blank entry at index 0, a spinner position equals the value stored in
				// selectedKeys, and 0 means no key.
				keyList.add(0,"");

				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(GestureAddActivity.this,
						R.layout.key_item, keyList);
				spinnerAdapter.setDropDownViewResource(R.layout.key_item_spinner);
				holder.spinner.setAdapter(spinnerAdapter);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is attached on every bind because a recycled row may now stand for a
			// different position, which the listener captures.
			holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long row_id)
				{
					selectedKeys.set(position,pos);
					if(pos == 0)
					{
						holder.icon.setImageResource(R.drawable.item_background_round_light);
					}
					else
					{
						holder.icon.setImageResource(R.drawable.item_background_round);

						ArrayList<String> keyList = new ArrayList<String>();
						Collections.addAll(keyList, KeyLists.getKeyNames(getApplicationContext()));

						String mediaString = "";
						for (Integer id: selectedKeys)
						{
							if(id != 0)
							{
								mediaString += keyList.get(id-1)+" ";
							}
						}
						// Unlike the stroke handlers, this also requires a drawn gesture before
						// showing done.
						hasKeys = !TextUtils.isEmpty(mediaString.trim()) && gesture != null;
						invalidateOptionsMenu();

					}
					// This keeps a blank row at the end of the list. Picking key 4 in the only row
					// turns [0] into [4], the last entry is nonzero, so [4,0] results. Clearing a
					// row while the last entry still holds a key drops that last entry.
					int ind = selectedKeys.size()-1;
					if(pos == 0 && selectedKeys.get(ind) != 0)
					{
						selectedKeys.remove(ind);
					}
					else if(selectedKeys.size() > 0 && selectedKeys.get(ind)!= 0)
					{
						selectedKeys.add(0);
						keyAdapter.notifyDataSetChanged();
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView)
				{
				}
			});

			// Shows the row's stored pick; a changed selection may fire onItemSelected again.
			holder.spinner.setSelection(keys.get(position));

			return convertView;
		}

	}
}
