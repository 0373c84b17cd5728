/*
 * Runs the main remote screen, turning three kinds of input into key strings sent through
 * SendKeysTask: gestures drawn on the overlay, hardware volume keys, and speech started by a
 * double tap. Each send also creates a TrackingEvent with a source, an action and the key.
 * onResume reloads the gesture library from the private "gestures" file, so changes made by the
 * import preferences apply when the user returns here. If no "host" preference is stored, onCreate
 * runs SSDP discovery and saves the address it finds. A wake lock is acquired in onResume when
 * "keep_screen_on" is set and released in onPause.
 */
package com.nornetro.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.nornetro.remote.activity.BaseActivity;
import com.nornetro.remote.activity.GesturesActivity;
import com.nornetro.remote.activity.PreferencesActivity;
import com.nornetro.remote.discovery.SsdpDiscoveryTask;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements GestureOverlayView.OnGesturePerformedListener {

    /**
     * Static, but replaced by a fresh load from the file on every onResume.
     */
    private static GestureLibrary gestureLibrary;
    /**
     * Holds the last toast shown so the next one can cancel it.
     */
    private Toast toast;
    private GestureDetector gestureDetector;
    private Vibrator vibrator;
    private boolean vibrateEnabled;
	PowerManager.WakeLock wakeLock;
	Toolbar toolbar;

    /**
     * Cancelling first keeps rapid presses or gestures from queueing up a backlog of toasts.
     */
    private void showToast(String text) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            // Both the down and up events return true, so the system volume never changes; the key
            // is sent only on ACTION_UP, giving one send per press.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    showToast("VOLUP");
                    new SendKeysTask.TrackingEvent("Hardware", "Press", "VOLUP", 0);
                    new SendKeysTask(this.getApplicationContext()).execute("VOLUP");
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    showToast("VOLDOWN");
                    new SendKeysTask.TrackingEvent("Hardware", "Press", "VOLDOWN", 0);
                    new SendKeysTask(this.getApplicationContext()).execute("VOLDOWN");
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch first so it can spot double taps; super still delivers the
        // event so the overlay gets its strokes.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the speech request started in onDoubleTap.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                if (!TextUtils.isEmpty(results.get(0))) {
                    // Text is uppercased before spoken words are mapped by substring to key names;
                    // for example "up" becomes "UP" and then "CHUP", and "louder" becomes "VOLUP".
                    String text = results.get(0)
                            .toUpperCase()
                            .replaceAll("TEXT", "TTX_MIX")
                            .replaceAll("UP", "CHUP")
                            .replaceAll("DOWN", "CHDOWN")
                            .replaceAll("LOUDER", "VOLUP")
                            .replaceAll("LOWER", "VOLDOWN");

                    StringBuilder keys = new StringBuilder();
                    // Copies the text one character at a time and adds a space after each digit,
                    // so "123" becomes "1 2 3 " while letter sequences such as "CHUP" stay whole.
                    for (int i = 0; i < text.length(); i++) {
                        String key = text.substring(i, i + 1);
                        keys.append(key).append(key.matches("^[0-9].*") ? " " : "");
                    }

                    text = keys.toString();
                    showToast(text);
                    new SendKeysTask.TrackingEvent("Voice", "Speak", text, 0);
                    new SendKeysTask(this.getApplicationContext()).execute(text);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	
		setTitle(R.string.remote);
		// Together with the next flag, lets the remote appear over the lock screen and dismiss it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only in onResume, and only when the preference asks for it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Remote");
		setContentView(R.layout.activity_main);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		GestureOverlayView view = findViewById(R.id.gestures);
		view.addOnGesturePerformedListener(this);

		// GestureListener is used only for its double-tap handling.
		gestureDetector = new GestureDetector(this, new GestureListener());

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Discovery runs only while no host is saved; the found address is committed, so later
		// launches skip it, while a null result leaves the setting empty and discovery runs again
		// next launch.
		if (TextUtils.isEmpty(prefs.getString("host", null))) {
			new SsdpDiscoveryTask() {
				@Override
				protected final void onPostExecute(InetAddress inetAddress) {
					if (inetAddress != null) {
						String host = inetAddress.getHostAddress();
						Toast.makeText(getApplicationContext(),
								getString(R.string.tv_discovery_success, host),
								Toast.LENGTH_LONG).show();
						prefs.edit().putString("host", host).commit();
					}
				}
			}.execute(3000);
		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // GestureLibrary returns its predictions with the best match first.
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

        if (predictions.size() > 0) {
            Prediction prediction = predictions.get(0);

            // Matches scoring 1.0 or less are ignored without feedback; the gesture's saved name
            // is the key string that gets sent.
            if (prediction.score > 1.0) {
                String action = prediction.name;
                new SendKeysTask.TrackingEvent("Gestures", "Draw", action, (int) prediction.score);
                new SendKeysTask(this.getApplicationContext()).execute(action);

                if (vibrateEnabled) {
                    // A short 20 ms pulse to confirm the gesture was recognised.
                    vibrator.vibrate(20);
                }

                showToast(action);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.menu_gestures) {
            intent = new Intent(this, GesturesActivity.class);
        } else if (item.getItemId() == R.id.menu_settings) {
            intent = new Intent(getApplicationContext(), PreferencesActivity.class);
        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override protected void onPause() {
        super.onPause();
        // Releases only when held, because acquisition in onResume depends on a preference, and
        // releasing a lock that is not held throws.
        if(wakeLock.isHeld()) wakeLock.release();
    }

    @Override protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every resume, so changing the setting takes effect when the user comes back from
        // preferences.
        if(prefs.getBoolean("keep_screen_on",false)){
        	wakeLock.acquire();
        }

        GestureOverlayView view = findViewById(R.id.gestures);
        // A fade offset of 0 clears each stroke as soon as it is finished.
        view.setFadeOffset(0L);

        vibrateEnabled = prefs.getBoolean("vibrate", true);
        // This is the same private file that the import preferences write and export reads.
        File file = new File(new File(getFilesDir(), "./"), "gestures");
        gestureLibrary = GestureLibraries.fromFile(file);
        gestureLibrary.load();
    }


    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDoubleTap(MotionEvent ev) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Speech input runs only when enabled, but the double tap is consumed either way.
            if (prefs.getBoolean("voice_recognition", false)) {
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
                // Request code 1 is the code that onActivityResult checks for.
                startActivityForResult(i, 1);
            }
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event) {
            // Claims confirmed single taps without acting on them.
            return true;
        }
    }
}
