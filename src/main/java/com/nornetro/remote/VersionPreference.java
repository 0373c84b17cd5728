/*
 * A preference row that shows a fixed version string, formatted through prefs_format_version_name,
 * as its title with no summary; the one-argument constructor delegates to the two-argument one.
 */
package com.nornetro.remote;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

public class VersionPreference extends Preference {

    public VersionPreference(Context context) {
        this(context, null);
    }

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(context.getString(R.string.prefs_format_version_name, "3.2.2"));
        setSummary(null);
        notifyChanged();
    }
}
