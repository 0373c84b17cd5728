/*
 * Common setup for the Robolectric tests. Before each test a FakeTv starts and Wi-Fi reads as
 * connected; after each test, pending background work is drained and the TV is closed. Subclasses
 * feed strokes in as touch events with draw and wait for the app's work with drainTasks.
 */
package com.nornetro.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import faketv.FakeTv;

/**
 * The phone's side of every test: the fake TV on 127.0.0.1 stored as the host, Wi-Fi connected.
 */
public abstract class AppTestBase {

    /** Strokes like the shipped default gestures "VOLUP " and "VOLDOWN ", in window pixels. */
    static final float[][] CARET_UP = {{60, 350}, {160, 150}, {260, 350}};
    /**
     * The mirror of CARET_UP: the stroke goes down and then back up, making a V.
     */
    static final float[][] CARET_DOWN = {{60, 150}, {160, 350}, {260, 150}};

    protected Application app;
    protected FakeTv tv;

    @Before
    public void startTv() throws IOException {
        app = RuntimeEnvironment.getApplication();
        tv = new FakeTv();
        setWifi(true);
        prefs().edit().putString("host", "127.0.0.1").commit();
    }

    @After
    public void stopTv() throws Exception {
        // Drained first so tasks that are still sending keys finish before the TV's socket closes.
        drainTasks();
        tv.close();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Replaces the shadow's Wi-Fi info, keeping the detailed state and the state in step; the
        // network stays marked available even when it is disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Waits until every AsyncTask started so far has finished, then runs what they posted. */
    protected static void drainTasks() throws Exception {
        // A no-op marker. SERIAL_EXECUTOR runs one task at a time in submit order, so once the
        // marker has run, every task queued before it has finished too; tasks on other executors
        // are not covered.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // Throws TimeoutException after 30 seconds instead of hanging the test run.
        marker.get(30, TimeUnit.SECONDS);
        // Runs the onPostExecute callbacks and the other messages the tasks posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void copyAssetTo(File file) throws IOException {
        try (InputStream in = app.getAssets().open("default_remote_gestures.dat")) {
            // Overwrites any file an earlier step left there.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Draws one stroke through the points with the finger, as the window receives it. */
    static void draw(Activity activity, float[][] points) {
        long start = SystemClock.uptimeMillis(), t = start;
        activity.dispatchTouchEvent(MotionEvent.obtain(start, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++) {
            // Each segment is cut into ten moves 16 ms apart. For CARET_UP the first move goes
            // from (60, 350) to (70, 330), the 20 moves end at start + 320 ms, and UP follows at
            // start + 336 ms.
            for (int step = 1; step <= 10; step++) {
                float x = points[i - 1][0] + (points[i][0] - points[i - 1][0]) * step / 10;
                float y = points[i - 1][1] + (points[i][1] - points[i - 1][1]) * step / 10;
                activity.dispatchTouchEvent(MotionEvent.obtain(start, t += 16, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        float[] last = points[points.length - 1];
        activity.dispatchTouchEvent(MotionEvent.obtain(start, t + 16, MotionEvent.ACTION_UP, last[0], last[1], 0));
        // Moves the main looper's clock forward a second, so work the stroke posted with a delay
        // runs before the caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
