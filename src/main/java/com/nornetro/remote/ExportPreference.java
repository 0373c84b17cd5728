/*
 * Lets the user copy the app's private "gestures" file to remote_gestures.dat at the external
 * storage root. A tap opens a confirmation dialog. OK starts a background task that runs
 * copyGestures, and the returned message is then shown as a toast. The summary, built from the
 * storage path and the file name, also serves as the dialog's message text. The dialog is built on
 * the first tap and reused after that.
 */
package com.nornetro.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportPreference extends Preference implements DialogInterface.OnClickListener {
    /**
     * Null until the first tap; this preference is the listener for the dialog's positive button.
     */
    private AlertDialog dialog;

    public ExportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.prefs_export_dialog_title);
        // Formats the storage root path and the export file name into the summary, which later
        // becomes the dialog message.
        setSummary(getContext().getString(R.string.prefs_export_dialog_message, Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "remote_gestures.dat"));
    }

    @Override
    protected final void onClick() {
        super.onClick();

        if (dialog == null) {
            // Cancel has no listener and only dismisses the dialog, so only OK reaches
            // onClick(DialogInterface, int).
            dialog = new AlertDialog.Builder(getContext()).setTitle(getTitle()).setMessage(getSummary()).setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        dialog.show();
    }

    @Override
    @SuppressLint("StaticFieldLeak") public void onClick(DialogInterface dialog, int i) {
        // The file copy runs off the UI thread, and onPostExecute runs back on it to show whatever
        // copyGestures returned: either the success text or an exception message.
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override protected final String doInBackground(Void[] objects) {
                return copyGestures();
            }

            @Override protected final void onPostExecute(String s) {
                super.onPostExecute(s);
                // The preference may no longer have a context by the time the copy finishes.
                if (getContext() != null){
                    Toast.makeText(getContext().getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                }
            }
        };

        task.execute();
    }

    /**
     * Copies the internal gestures file to external storage and returns the message to show.
     */
    private String copyGestures() {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        String s;
        try {

            final String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            final String fileNameGestures = "remote_gestures.dat";
            final File sd = new File(cachePath, fileNameGestures);
            in = new BufferedInputStream(getContext().openFileInput("gestures"));
            // Passing false overwrites an existing export file instead of appending to it.
            out = new BufferedOutputStream(new FileOutputStream(sd, false));
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream, and only count bytes are written because the last
            // chunk is usually partial; a 2500-byte file is written as 1024, 1024 and 452 bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            s = getContext().getString(R.string.toast_export);
        } catch (IOException e) {
            // The exception's message becomes the toast text.
            s = e.getMessage();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // A failure while closing replaces the result message, even the success text.
                return e.getMessage();
            }
        }

        return s;
    }
}
