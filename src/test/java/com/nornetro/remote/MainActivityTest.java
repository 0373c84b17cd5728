/*
 * Tests the main screen end to end with the default gestures installed. It covers a recognised
 * stroke, the volume keys, and a double tap that starts speech input along with its result. It
 * also covers TV discovery when no host is stored, the keep-screen-on wake lock and the toolbar
 * menu. Keys are read back from the fake TV; the vibrator, toasts, wake lock and started
 * activities come from Robolectric's shadows.
 */
package com.nornetro.remote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.nornetro.remote.activity.GesturesActivity;
import com.nornetro.remote.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Copied before setup() so the first resume loads the shipped gestures.
     */
    private MainActivity startWithDefaultGestures() throws Exception {
        copyAssetTo(new File(app.getFilesDir(), "gestures"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The length of the last vibration in milliseconds, 0 if the vibrator never ran.
     */
    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void storedGestureSendsItsKeysToastsAndVibrates() throws Exception {
        MainActivity activity = startWithDefaultGestures();
        draw(activity, CARET_UP);
        // The toast shows the gesture name with its trailing space, and the vibration lasts 20 ms.
        assertEquals(asList("KEY_VOLUP"), tv.awaitKeys(1));
        assertEquals("VOLUP ", ShadowToast.getTextOfLatestToast());
        assertEquals(20, vibrated());
    }

    @Test
    public void unknownStrokeSendsNothingAndVibrateOffStaysStill() throws Exception {
        prefs().edit().putBoolean("vibrate", false).commit();
        MainActivity activity = startWithDefaultGestures();
        // A zigzag unlike the stored gestures. drainTasks then lets any send finish, so an empty
        // key list means nothing was sent, not that a key hadn't arrived yet.
        draw(activity, new float[][]{{100, 380}, {160, 120}, {220, 380}, {100, 200}, {260, 200}});
        drainTasks();
        assertEquals(Collections.emptyList(), tv.keys());
        draw(activity, CARET_DOWN);
        assertEquals(asList("KEY_VOLDOWN"), tv.awaitKeys(1));
        // The second stroke still sends its key, but with vibrate off the vibrator reads 0 ms.
        assertEquals(0, vibrated());
    }

    @Test
    public void volumeKeysAreSentAndConsumed() throws Exception {
        MainActivity activity = startWithDefaultGestures();
        for (int code : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            // Both DOWN and UP must be consumed, so the system doesn't change the phone's own
            // volume; each press sends one key to the TV.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
        }
        drainTasks();
        assertEquals(asList("KEY_VOLUP", "KEY_VOLDOWN"), tv.keys());
    }

    /**
     * Two taps on the same spot 100 ms apart, each lifted after 50 ms, so the second DOWN comes 50
     * ms after the first UP.
     */
    private static void doubleTap(Activity activity) {
        long t = SystemClock.uptimeMillis();
        for (long down : new long[]{t, t + 100}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 250, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 160, 250, 0));
        }
    }

    @Test
    public void doubleTapAsksForSpeechOnlyWhenOnAndSendsTheRewrittenText() throws Exception {
        MainActivity activity = startWithDefaultGestures();
        doubleTap(activity);
        // With voice recognition off, a double tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        prefs().edit().putBoolean("voice_recognition", true).commit();
        doubleTap(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        assertEquals(1, request.requestCode);

        // A single recognised phrase. The expected keys show louder, up, lower and down becoming
        // the volume and channel keys, text becoming KEY_TTX_MIX, and 12 becoming one key per
        // digit.
        ArrayList<String> results = new ArrayList<>(asList("louder up lower down text 12"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        drainTasks();
        assertEquals(asList("KEY_VOLUP", "KEY_CHUP", "KEY_VOLDOWN", "KEY_CHDOWN", "KEY_TTX_MIX", "KEY_1", "KEY_2"), tv.keys());
    }

    @Test
    public void discoveryStoresTheTvFoundAsHost() throws Exception {
        prefs().edit().remove("host").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        drainTasks();
        assertEquals("127.0.0.1", prefs().getString("host", null));
        assertEquals(app.getString(R.string.tv_discovery_success, "127.0.0.1"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wakeLockIsHeldOnlyWhileResumedWithKeepScreenOn() throws Exception {
        prefs().edit().putBoolean("keep_screen_on", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric's record of the most recent wake lock, the one the activity acquired during
        // setup().
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.pause();
        assertFalse(wakeLock.isHeld());
        prefs().edit().putBoolean("keep_screen_on", false).commit();
        // Resuming reads the setting again, so with it off the lock is not taken again.
        controller.resume();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void menuOpensGesturesAndSettings() throws Exception {
        MainActivity activity = startWithDefaultGestures();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Each item must be handled and must start the matching activity; getNextStartedActivity
        // hands back intents in the order they were started.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_gestures, 0));
        assertEquals(GesturesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
