/*
 * Copies remote_gestures.dat from the external storage root into the app's private "gestures"
 * file, reversing ExportPreference. A tap shows a confirmation dialog that is built once and
 * reused, with the summary as its message. OK runs the copy on the UI thread and shows a toast
 * with either the success text or the exception message.
 */
package com.nornetro.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImportPreference extends Preference implements DialogInterface.OnClickListener {
    private AlertDialog dialog;

    public ImportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.prefs_import_dialog_title);
        // Reads the same path and file name that ExportPreference writes to, so an exported file
        // can be imported without changes.
        setSummary(getContext().getString(R.string.prefs_import_dialog_message,
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                "remote_gestures.dat"));
    }

    @Override
    protected final void onClick() {
        super.onClick();

        if (dialog == null) {
            dialog = new AlertDialog.Builder(getContext()).setTitle(getTitle()).setMessage(getSummary()).setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
        	final String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        	final String fileNameGestures = "remote_gestures.dat";
            final File sd = new File(cachePath, fileNameGestures);
            in = new BufferedInputStream(new FileInputStream(sd));
            // MODE_PRIVATE truncates the existing gestures file, which the loop then refills.
            out = new BufferedOutputStream(getContext().openFileOutput("gestures", Context.MODE_PRIVATE));
            byte[] buffer = new byte[1024];
            int count;
            // Writes only count bytes, since the final read is usually shorter than the 1024-byte
            // buffer.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The success toast appears before the streams are closed in finally.
            Toast.makeText(getContext(), R.string.toast_import, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // A close failure shows a second toast but does not undo the copy.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
