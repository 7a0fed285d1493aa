package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * Receives the answer to a permission request.
 */
public abstract class PermissionDelegate {

    protected final Activity activity;
    protected final String[] permissions;

    public PermissionDelegate(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();

    /**
     * Tells the user that the permission was denied.
     */
    public void onPermissionDenied() {
        Toast.makeText(activity, R.string.universal_permission_denied, Toast.LENGTH_SHORT).show();
    }
}
