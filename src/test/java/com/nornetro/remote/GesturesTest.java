/*
 * Tests the gesture list and the add screen against the shipped default gestures file. Each test
 * copies that file into place, opens the list, and reaches the add screen through the toolbar's
 * add item. It then draws a stroke, picks keys in the spinner rows and presses done. Finally it
 * checks the list again or reloads the file from disk to see what was saved.
 */
package com.nornetro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Spinner;

import com.nornetro.remote.activity.GestureAddActivity;
import com.nornetro.remote.activity.GesturesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest extends AppTestBase {

    /**
     * Copied before the activity is built, because setup() runs onResume, which loads the file.
     */
    private ActivityController<GesturesActivity> openList() throws Exception {
        copyAssetTo(new File(app.getFilesDir(), "gestures"));
        return Robolectric.buildActivity(GesturesActivity.class).setup();
    }

    private static List<String> listed(GesturesActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    private static GestureAddActivity openAdd(GesturesActivity list) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the item exists and was handled, so this
        // also checks that the menu was inflated into the toolbar.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_add, 0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(GestureAddActivity.class.getName(), next.getComponent().getClassName());
        // Built from the recorded intent, because Robolectric only records startActivity calls.
        return Robolectric.buildActivity(GestureAddActivity.class, next).setup().get();
    }

    /** Picks the key in the given spinner row, as the user does. */
    private static void pick(GestureAddActivity activity, int row, String key) {
        ListView rows = activity.findViewById(android.R.id.list);
        Spinner spinner = rows.getChildAt(row).findViewById(R.id.spin);
        // A key the spinner doesn't offer leaves its selection as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (key.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // Idling runs the selection listener, which the spinner delivers as a posted message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void done(GestureAddActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_done);
    }

    private GestureLibrary savedLibrary() {
        GestureLibrary library = GestureLibraries.fromFile(new File(app.getFilesDir(), "gestures"));
        // A fresh library read from disk, so the checks see what was written rather than the
        // static one GesturesActivity holds.
        library.load();
        return library;
    }

    @Test
    public void listShowsStoredGesturesAndOneAddedOnReturn() throws Exception {
        ActivityController<GesturesActivity> controller = openList();
        // Compared as sets because the row order follows the library's entry set; each of the four
        // shipped names ends with a space.
        assertEquals(new HashSet<>(Arrays.asList("VOLUP ", "VOLDOWN ", "CHUP ", "CHDOWN ")), new HashSet<>(listed(controller.get())));

        GestureAddActivity add = openAdd(controller.get());
        // Pausing and stopping, then restarting, plays out going to the add screen and back, so
        // onResume reloads the file.
        controller.pause().stop();
        draw(add, CARET_UP);
        pick(add, 0, "MUTE");
        done(add);
        controller.restart().start().resume();
        // The saved name is the picked key followed by a space.
        assertTrue(listed(controller.get()).contains("MUTE "));
    }

    @Test
    public void addSavesTheGestureUnderTheKeyNamesAndFinishes() throws Exception {
        GestureAddActivity add = openAdd(openList().get());
        draw(add, CARET_UP);
        pick(add, 0, "VOLUP");
        pick(add, 1, "MUTE");
        done(add);
        assertTrue(add.isFinishing());
        // Picking two rows gives one name, each key followed by a space, with a single gesture
        // stored under it.
        assertEquals(1, savedLibrary().getGestures("VOLUP MUTE ").size());
    }

    @Test
    public void doneWithoutAKeyToastsAndStaysOpen() throws Exception {
        GestureAddActivity add = openAdd(openList().get());
        draw(add, CARET_UP);
        done(add);
        assertEquals(app.getString(R.string.error_gesture_add_no_key), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Still only the four shipped gestures, so nothing was written.
        assertEquals(4, savedLibrary().getGestureEntries().size());
    }

    @Test
    public void expertListOffersAndSavesExpertKeys() throws Exception {
        // Set before the add screen opens so its spinners are built from the expert key list,
        // which includes RED.
        prefs().edit().putBoolean("expert", true).commit();
        GestureAddActivity add = openAdd(openList().get());
        draw(add, CARET_UP);
        pick(add, 0, "RED");
        done(add);
        assertEquals(1, savedLibrary().getGestures("RED ").size());
    }
}
