package com.pelnenix.bearing.client.util.contentproviderutil;

import android.content.ContentProvider;

import com.pelnenix.util.CCLogger;

/**
 * A ContentProvider that serves only this app.
 */
public abstract class SecureContentProvider extends ContentProvider {

    /**
     * Allows this app's own package, and a call that carries no calling package (Android gives
     * null when the call did not come from another process); refuses any other package.
     */
    public boolean verifyPackageIsAllowed(String packageName, String tagName, String functionName) {
        if (packageName == null || packageName.equals(getContext().getPackageName())) {
            return true;
        }
        CCLogger.error(tagName, functionName + ": package not allowed: " + packageName);
        return false;
    }
}
