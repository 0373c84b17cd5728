/*
 * Tests the settings screen. It checks that each key the app reads exists with the right
 * preference type, and that clicking a checkbox or the host dialog writes the shared preferences.
 * It also checks export, import, restoring the defaults, feedback and the version title as the
 * user sees them. Export and import go between the gestures file in app storage and
 * remote_gestures.dat in external storage. Their dialogs are confirmed with OK before background
 * work is drained.
 */
package com.nornetro.remote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.nornetro.remote.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppTestBase {

    private PreferenceFragmentCompat open() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Looked up by the container id that PreferencesActivity puts the fragment in.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.preferences);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the preference and OK in the dialog it shows. */
    private static void confirm(PreferenceFragmentCompat settings, String key) throws Exception {
        // Relies on the click showing an AlertDialog right away; ShadowDialog keeps the latest one
        // shown.
        settings.findPreference(key).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Idling first runs the click's posted messages so any task it starts is queued;
        // drainTasks then waits for that task and its result.
        drainTasks();
    }

    private File gestures() {
        return new File(app.getFilesDir(), "gestures");
    }

    private static File exported() {
        return new File(Environment.getExternalStorageDirectory(), "remote_gestures.dat");
    }

    @Test
    public void everySettingTheCodeReadsCanBeSet() throws Exception {
        PreferenceFragmentCompat settings = open();
        for (String key : asList("expert", "vibrate", "keep_screen_on", "voice_recognition",
                "mute_on_phone_state_change", "ongoing_notification_at_home_lan")) {
            assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
        }
        assertTrue(settings.findPreference("HOME_SSID") instanceof EditTextPreference);
        assertTrue(settings.findPreference("export") instanceof ExportPreference);
        assertTrue(settings.findPreference("import") instanceof ImportPreference);
        assertTrue(settings.findPreference("import_default") instanceof ImportDefaultGesturesPreference);
        assertTrue(settings.findPreference("feedback") instanceof FeedbackPreference);

        // A checkbox click flips its value from false and writes it at once.
        settings.findPreference("expert").performClick();
        assertTrue(prefs().getBoolean("expert", false));

        settings.findPreference("host").performClick();
        idle();
        // The edit-text preference shows its dialog as a DialogFragment under the support
        // library's fixed tag, so it is found there after idling.
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("localhost");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("localhost", prefs().getString("host", null));
    }

    @Test
    public void exportCopiesTheGesturesFile() throws Exception {
        copyAssetTo(gestures());
        confirm(open(), "export");
        // The exported copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(gestures().toPath()), Files.readAllBytes(exported().toPath()));
        assertEquals(app.getString(R.string.toast_export), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importedGesturesAreRecognisedOnTheNextResume() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        copyAssetTo(exported());
        // The main screen is paused first, so the import happens while it is in the background, as
        // when the user opens the settings.
        main.pause();
        confirm(open(), "import");
        assertEquals(app.getString(R.string.toast_import), ShadowToast.getTextOfLatestToast());
        // The resume reloads the gestures, so the stroke below is matched against the imported
        // file.
        main.resume();
        draw(main.get(), CARET_UP);
        assertEquals(asList("KEY_VOLUP"), tv.awaitKeys(1));
    }

    @Test
    public void importWithoutAnExportToastsTheError() throws Exception {
        // Deleted so the import finds no file; the error toast names the missing file.
        exported().delete();
        confirm(open(), "import");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("remote_gestures.dat"));
    }

    @Test
    public void defaultGesturesReplaceTheFileAndAreRecognised() throws Exception {
        confirm(open(), "import_default");
        // Read from the source tree, relative to the working directory of the test run.
        File asset = new File("src/main/assets/default_remote_gestures.dat");
        assertArrayEquals(Files.readAllBytes(asset.toPath()), Files.readAllBytes(gestures().toPath()));
        // A new main screen loads the restored file during setup(), so CARET_DOWN sends
        // KEY_VOLDOWN.
        draw(Robolectric.buildActivity(MainActivity.class).setup().get(), CARET_DOWN);
        assertEquals(asList("KEY_VOLDOWN"), tv.awaitKeys(1));
    }

    @Test
    public void feedbackOpensTheStoreOrElseTheWebPage() throws Exception {
        PreferenceFragmentCompat settings = open();
        String packageName = app.getPackageName();
        // With no app registered for the store intent, the click falls back to the web page URL.
        settings.findPreference("feedback").performClick();
        assertEquals(app.getString(R.string.mv_store_url, packageName),
                shadowOf(app).getNextStartedActivity().getDataString());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.mv_store_uri, packageName)));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Details";
        // Registering an app for the store URI makes the intent resolvable, so the second click
        // opens the store instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        settings.findPreference("feedback").performClick();
        assertEquals(store.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionShowsTheVersionName() {
        // The title formats the app's version name, 3.2.2 here.
        assertEquals(app.getString(R.string.prefs_format_version_name, "3.2.2"),
                open().findPreference("version").getTitle().toString());
    }
}
