/*
 * An activity that owns one PermissionManager and forwards each permission result to it, so the
 * delegates registered through getPermissionManager get their answers.
 */
package com.pelnenix.bearing.client.util.permissions;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * An activity whose permission requests go through its PermissionManager.
 */
public class ManagedPermissionActivity extends FragmentActivity {

    private final PermissionManager permissionManager = new PermissionManager(this);

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager finds the pending delegate by request code and ignores codes it did not
        // issue.
        permissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }
}
