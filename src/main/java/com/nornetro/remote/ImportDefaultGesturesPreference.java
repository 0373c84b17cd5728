/*
 * Replaces the app's private "gestures" file with the default_remote_gestures.dat asset bundled in
 * the app. A tap shows a confirmation dialog, built once and reused. OK copies the asset on the UI
 * thread and reports success or the exception message in a toast. MainActivity reloads this file
 * in onResume, so the restored defaults take effect when that screen is next shown.
 */
package com.nornetro.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class ImportDefaultGesturesPreference extends Preference implements DialogInterface.OnClickListener {
    /**
     * Built lazily on the first tap; cancelling only dismisses it.
     */
    private AlertDialog dialog;

    public ImportDefaultGesturesPreference(Context context) {
        this(context, null);
    }

    public ImportDefaultGesturesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.prefs_import_default_dialog_title);
        setSummary(R.string.prefs_import_default_dialog_message);
    }

    @Override
    protected final void onClick() {
        super.onClick();

        if (dialog == null) {
            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getTitle())
                    .setMessage(getSummary())
                    .setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(getContext().getAssets().open("default_remote_gestures.dat"));
            // MODE_PRIVATE truncates the existing file, so the defaults replace the current
            // gestures rather than merging with them.
            out = new BufferedOutputStream(getContext().openFileOutput("gestures", Context.MODE_PRIVATE));
            byte[] buffer = new byte[1024];
            int count;
            // Copies in chunks of up to 1024 bytes and writes only the bytes actually read on each
            // pass.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The success toast is shown before the streams are closed in finally; if closing then
            // fails, a second toast with the error follows.
            Toast.makeText(getContext(), R.string.toast_import, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // Close failures are reported but not rethrown.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
