package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the build for error reports.
 */
public final class ErrorTracker {

    private static final String BUILD_SHA_KEY = "build_sha";

    private ErrorTracker() {
    }

    /**
     * @return The build SHA from the app's manifest meta-data, or null when it has none.
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(BUILD_SHA_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error("ErrorTracker", "loadBuildVersionFromBundle", "Package not found", e);
            return null;
        }
    }
}
