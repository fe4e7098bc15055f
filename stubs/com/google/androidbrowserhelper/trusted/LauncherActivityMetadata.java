// Stand-in for the launcher metadata of Chrome's Trusted Web Activity helper
// (android-browser-helper), which no registry reachable here serves. It reads only the
// fallback strategy this app asks for, from the calling component's manifest meta-data.
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LauncherActivityMetadata {

    private static final String METADATA_FALLBACK_STRATEGY =
            "android.support.customtabs.trusted.FALLBACK_STRATEGY";

    public final String fallbackStrategyType;

    private LauncherActivityMetadata(Bundle metaData) {
        fallbackStrategyType = metaData == null ? null : metaData.getString(METADATA_FALLBACK_STRATEGY);
    }

    public static LauncherActivityMetadata parse(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getActivityInfo(
                    new ComponentName(context, context.getClass()), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Not an activity (the screensaver): no metadata.
        }
        return new LauncherActivityMetadata(metaData);
    }
}
