/*
 * Holds the fixed inputs for one runtime permission request: the rationale text shown to the user,
 * the request code, and the dangerous permissions that are checked and requested together.
 */
package com.jalsavel.business.permission;

import android.Manifest;

public final class Constance {
    public final static String DANGER_PERMISSION_TIP = "为了正常使用，请允许位置和存储权限!";

    public final static int DANGER_PERMISSION_CODE = 0x70;//危险级权限


    public final static  String[] PERMS_DANGER = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
}
