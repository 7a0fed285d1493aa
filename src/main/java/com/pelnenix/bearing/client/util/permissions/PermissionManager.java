/*
 * Runs permission requests for one activity. requestPermissions answers at once when everything is
 * already granted; otherwise it stores the delegate under its request code and asks Android. The
 * activity must pass results to onRequestPermissionsResult, which removes the stored delegate and
 * calls its granted or denied method. A request code reused while an earlier request is pending
 * replaces that earlier delegate.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Requests permissions through its activity and hands each answer to the request's delegate.
 */
public class PermissionManager {

    private final Activity activity;
    /**
     * Delegates waiting for an answer, keyed by request code.
     */
    private final SparseArray<PermissionDelegate> pendingDelegates = new SparseArray<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls the delegate's onPermissionGranted at once when all permissions are granted, else asks
     * the user, first showing the rationale when one is given.
     */
    public void requestPermissions(int requestCode, @NonNull String[] permissions,
                                   @NonNull PermissionDelegate delegate, @Nullable String rationale) {
        // Example: with CAMERA and READ_EXTERNAL_STORAGE both granted, checkPermissions gives two
        // PERMISSION_GRANTED results, so no dialog is shown and no delegate is stored.
        if (allGranted(checkPermissions(permissions))) {
            delegate.onPermissionGranted();
            return;
        }
        if (rationale != null) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        // Stored before asking, so the result that later arrives through the activity can find it.
        pendingDelegates.put(requestCode, delegate);
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        PermissionDelegate delegate = pendingDelegates.get(requestCode);
        if (delegate == null) {
            return;
        }
        // Removed before the delegate is called, so each request is answered once.
        pendingDelegates.remove(requestCode);
        // An empty result array, which Android gives when a request is interrupted, counts as
        // denied; allGranted alone would return true for it.
        if (grantResults.length > 0 && allGranted(grantResults)) {
            delegate.onPermissionGranted();
        } else {
            delegate.onPermissionDenied();
        }
    }

    private int[] checkPermissions(String[] permissions) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = activity.checkSelfPermission(permissions[i]);
        }
        return results;
    }

    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
