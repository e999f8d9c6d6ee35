/*
 * Static helpers for the screens: network and Bluetooth checks that may show a toast or open a
 * system screen, MAC and phone text checks and reformatting, date text conversion and differences,
 * a spinning busy icon, and lookups in saved preferences. Each method stands alone and keeps no
 * state between calls. SimpleDateFormat instances are made per call, not shared.
 */
package com.valteto;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.toast.CustomToast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the app's screens.
 */
public class MyUtil {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network at all, which reads as false here.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The PMS address chosen at start (SplashActivity saves it), else the built-in one.
     */
    public static String getJalsavelUrl(Context context) {
        // The built-in address is the default used when the key was never saved.
        return context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE)
                .getString("jalsavelUrl", MyEntity.jalsavelUrl);
    }

    /**
     * Drops every blank, inside the text as well as around it.
     */
    public static String trimInnerSpaceStr(String str) {
        // For example, " a b\tc " gives "abc"; \s covers tabs and line breaks as well as spaces.
        return str.replaceAll("\\s+", "");
    }

    /**
     * a / b as a whole number, with the given scale and BigDecimal rounding mode (3 = floor).
     */
    public static int divide(String a, String b, int scale, int roundingMode) {
        // intValue drops any fraction a scale above 0 leaves. divide("7", "2", 0, 3) gives 3, and
        // with mode 2 (ceiling) gives 4. A zero b throws ArithmeticException.
        return new BigDecimal(a).divide(new BigDecimal(b), scale, RoundingMode.valueOf(roundingMode)).intValue();
    }

    /**
     * Shows the image turning, as a busy sign.
     */
    public static void startAnima(ImageView imageView, Context context) {
        imageView.setVisibility(View.VISIBLE);
        // Pivots at half the view's width and height, so the image turns about its centre: one
        // full turn per second, with no easing, until stopAnima.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotate);
    }

    public static void stopAnima(ImageView imageView) {
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
    }

    /**
     * A MAC in the Bluetooth form "AA:BB:CC:DD:EE:FF" (either case).
     */
    public static boolean checkMacAddress(String mac) {
        // matches() needs the whole text to match, so a trailing space, "-" separators or bare
        // digits fail.
        return mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }

    /**
     * True when the phone has Bluetooth and it is on; otherwise asks the user to turn it on (or
     * says there is none) and returns false.
     */
    public static boolean bleCheck(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            CustomToast.showToast(context, "本机没有蓝牙，不能使用此功能");
            return false;
        }
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A context that is not an activity has no task to start into, so NEW_TASK is added.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // Returns false even though the request was shown; the caller has to check again once
            // the user has answered.
            return false;
        }
        return true;
    }

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * A MAC in the form the server keeps: upper-case hex pairs joined by ':'. Takes the Bluetooth
     * form, a server MAC, or bare hex digits (as in a gateway's device name), so
     * "aabbccddeeff" and "AA:BB:CC:DD:EE:FF" both give "AA:BB:CC:DD:EE:FF".
     */
    public static String changeToMacServer(String mac) {
        // Everything but hex digits is dropped first, so "aa-bb-cc-dd-ee-ff" works too. Length is
        // not checked, so the result has as many pairs as there were digits.
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        // Inserts ':' after each pair except the last: "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF",
        // and "ABC" gives "AB:C".
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    public static String getTime(Date date) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(date);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm" text.
     */
    public static Date getTime(String time) throws ParseException {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(time);
    }

    /**
     * Time left from one date text to a later one, as "X天X小时X分钟". The texts may be in any
     * fixed year-first form ("yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", ...): only their digits are
     * read. "" when a text cannot be read or the second is not later than the first.
     */
    public static String getTimeDiff(String from, String to) {
        try {
            // Both texts are read the same way and integer division truncates, so a gap under one
            // minute gives 0 and returns "".
            long minutes = (readDigits(to) - readDigits(from)) / 60000;
            if (minutes <= 0) {
                return "";
            }
            // A gap of 1565 minutes gives 1565/1440 = 1 day, 1565/60 % 24 = 2 hours and 1565 % 60
            // = 5 minutes.
            return minutes / 1440 + "天" + minutes / 60 % 24 + "小时" + minutes % 60 + "分钟";
        } catch (Exception e) {
            return "";
        }
    }

    private static long readDigits(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        // Only the first 14 digits count, and missing ones are padded with zeros. A text with only
        // year, month and day is read as midnight; one with only year and month gets day 00, which
        // the strict parse rejects. Both texts are read in the UTC-independent default zone the
        // same way, so the difference is unaffected by it.
        return format.parse((time.replaceAll("\\D", "") + "00000000000000").substring(0, 14)).getTime();
    }

    /**
     * The text for a lock's result code.
     */
    public static String getWrongCode(byte code) {
        // The byte is looked up by its signed decimal text, so 0xFF is looked up as "-1".
        return new WrongCode().get(String.valueOf(code));
    }

    /**
     * Where to start reading a lock's log: the later of the index the server holds and the last
     * index this phone read from that lock (SaveData.saveLogIdxToLocal).
     */
    public static short getLogIdx(long serverIdx, String mac, Context context) {
        // The larger index wins; for example, server 10 and local 25 give 25.
        return (short) Math.max(serverIdx, LoadData.loadLogIdx(context, mac));
    }

    /**
     * Opens the SMS app with the message filled in; an empty phone leaves the recipient to choose.
     */
    public static void sendSMS(Context context, String msg, String phone) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        // "sms_body" is the extra that SMS apps read as the prefilled message text.
        intent.putExtra("sms_body", msg);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A mainland mobile number (11 digits starting with 1); otherwise says so in a toast.
     */
    public static boolean phoneCheck(Context context, String phone) {
        // Checked before the pattern so that an empty entry gets its own message.
        if (phone.isEmpty()) {
            CustomToast.showToast(context, "请输入手机号码");
            return false;
        }
        // A "1" followed by ten more digits passes; a leading "+86", a space or any other length
        // fails.
        if (!phone.matches("1\\d{10}")) {
            CustomToast.showToast(context, "请输入正确的手机号码");
            return false;
        }
        return true;
    }
}
