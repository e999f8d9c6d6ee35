/*
 * Two static helpers: reading the installed version code from the package manager, and hashing
 * text to a lower-case SHA-256 hex string.
 */
package com.jalsavel.business.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemTool {

    /**
     * The installed version code, 0 when the package cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The SHA-256 digest of the text's UTF-8 bytes in lower-case hex: what is kept of a password
     * in the preferences instead of the password itself.
     */
    public static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 32 digest bytes becomes two hex digits, giving 64 characters; "%02x"
            // formats a Byte by its unsigned value, so the byte -1 gives "ff".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no catch for an algorithm every Java platform
            // provides.
            throw new IllegalStateException(e);
        }
    }
}
