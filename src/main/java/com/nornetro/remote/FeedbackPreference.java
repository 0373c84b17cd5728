/*
 * Opens this app's store listing when tapped. It first builds a store-scheme URI for the package
 * and checks whether any activity can handle it. If none can, it falls back to the store's web
 * URL. Both addresses are resource strings formatted with the package name.
 */
package com.nornetro.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import java.util.List;

public class FeedbackPreference extends Preference implements Preference.OnPreferenceClickListener {

    public FeedbackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    @Override public final boolean onPreferenceClick(Preference preference) {
        Context context = getContext();

        ContextHolder contextHolder = new ContextHolder(getContext());
        String packageName = contextHolder.context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(contextHolder.context.getString(R.string.mv_store_uri, packageName)));
        List<ResolveInfo> results = contextHolder.context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // With MATCH_DEFAULT_ONLY, the query lists only activities that can handle a plain
        // startActivity call, so an empty list means nothing would open the store URI.
        boolean isMarket = results != null && results.size() > 0;
        if (!isMarket) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(contextHolder.context.getString(R.string.mv_store_url, packageName)));
        }

        // Lets startActivity work even when the preference's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Returning false reports the click as not handled, so the preference's default click
        // handling still runs.
        return false;
    }
}
