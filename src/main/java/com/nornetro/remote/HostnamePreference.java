package com.nornetro.remote;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An edit-text preference whose title, dialog title, dialog message, summary and dialog layout all
 * come from resources. Because they are set after super, they replace any matching values given in
 * the XML attributes.
 */
public class HostnamePreference extends EditTextPreference {
    public HostnamePreference(Context context) {
        this(context, null);
    }

    public HostnamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.tv_title);
        setDialogTitle(getContext().getString(R.string.tv_title));
        setDialogLayoutResource(R.layout.preference_dialog_edittext);
        setDialogMessage(getContext().getString(R.string.tv_message_dialog));
        setSummary(R.string.tv_message);
    }
}
