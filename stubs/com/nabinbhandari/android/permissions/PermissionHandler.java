/*
 * Replacement for PermissionHandler of the runtime-permissions helper library
 * com.nabinbhandari.android:permissions (not served): the callback that Permissions.check() calls
 * with the outcome. onGranted() must be written by the caller; onDenied() shows a short notice.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Toast.makeText(context, "Permission Denied.", Toast.LENGTH_SHORT).show();
    }
}
