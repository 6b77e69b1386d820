/*
 * Stand-in for the permission-request library (not served by the package registries). check()
 * asks the context for each permission: when all are held the listener hears
 * onPermissionGranted, else onPermissionDenied with the missing ones. It shows no dialog of its
 * own; the messages are kept for the caller's sake only.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String[] permissions = new String[0];
    private String rationaleMessage;
    private String deniedMessage;
    private String gotoSettingButtonText;

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setRationaleMessage(String message) {
        rationaleMessage = message;
        return this;
    }

    public TedPermission setDeniedMessage(String message) {
        deniedMessage = message;
        return this;
    }

    public TedPermission setGotoSettingButtonText(String text) {
        gotoSettingButtonText = text;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Missing permissions are reported as denied at once and never requested from the user, unlike
     * the library.
     */
    public void check() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (listener == null)
            return;
        if (denied.isEmpty())
            listener.onPermissionGranted();
        else
            listener.onPermissionDenied(denied);
    }
}
