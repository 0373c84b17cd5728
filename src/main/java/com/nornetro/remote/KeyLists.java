/*
 * Chooses which key-name list to offer. It reads the "expert" preference, which defaults to false,
 * and returns the keysExpert string array when that preference is set, otherwise the keys array.
 */
package com.nornetro.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class KeyLists {

    public static String[] getKeyNames(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showExpertFunctions = sharedPreferences.getBoolean("expert", false);
        String[] keyNames = context.getResources()
                .getStringArray(showExpertFunctions ? R.array.keysExpert : R.array.keys);

        return keyNames;
    }
}
