package com.nornetro.remote;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TheBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // Provide a helper to back up the gestures file.
        FileBackupHelper gestures = new FileBackupHelper(this, "gestures");
        // Backs up the "gestures" file from the app's files directory.
        addHelper("data_files", gestures);

        // Back up shared preferences.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(
                this, "com.nornetro.remote_preferences");
        // This file name is the one PreferenceManager's default preferences use for this package.
        addHelper("shared_prefs", prefs);
        // Back up debug shared preferences
        prefs = new SharedPreferencesBackupHelper(
                this, "com.nornetro.remote.debug_preferences");
        // Its own key: under "shared_prefs" it would replace the helper above.
        addHelper("shared_prefs_debug", prefs);
    }
}
