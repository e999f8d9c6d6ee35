/*
 * Static wrappers over EasyPermissions. checkPermission is true only when every listed permission
 * is already granted. requestPermission asks for the permissions, showing the tip as the
 * rationale, and the code tags the result.
 */
package com.jalsavel.business.permission;

import android.app.Activity;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionManager {


    public static boolean checkPermission(Activity activity, String[] perms) {

        if (!EasyPermissions.hasPermissions(activity, perms)) {
            return false;
        } else {
            return true;
        }
    }

    public static void requestPermission(Activity activity, String tip, int code, String[] perms) {
        EasyPermissions.requestPermissions(activity, tip, code, perms);
    }


}
