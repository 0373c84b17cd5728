/*
 * Holds a Context passed in at construction, together with an empty Settings instance created
 * alongside it.
 */
package com.nornetro.remote;

import android.content.Context;

public final class ContextHolder {

    final Context context;
    private final Settings config;

    public ContextHolder(Context context) {
        this.context = context;
        this.config = new Settings();
    }

    protected final class Settings {

    }
}
