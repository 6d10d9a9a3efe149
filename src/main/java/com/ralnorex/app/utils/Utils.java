/*
 * Static helpers for the device name, blank-to-null, UTF-8 URL encoding and decoding,
 * connectivity, keyboard hiding, joining, readable file sizes and dp to px. The URL helpers
 * rethrow the checked encoding exception as IllegalStateException.
 */
package com.ralnorex.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralnorex.app.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public final class Utils {

    private static final String ENCODING = "UTF-8";
    private static final String[] UNITS = {"B", "kB", "MB", "GB", "TB"};

    private Utils() {
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Null for a null or blank string, else the string itself.
     */
    public static String nullify(String value) {
        // The value is trimmed only for the test: "  " gives null, but " a " is returned as " a ".
        return value == null || value.trim().isEmpty() ? null : value;
    }

    public static String encodeString(String value) {
        try {
            // URLEncoder encodes a space as "+", so "a b" becomes "a+b".
            return URLEncoder.encode(value, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodeString(String value) {
        try {
            return URLDecoder.decode(value, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, and that counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String join(List<String> parts, String separator) {
        return TextUtils.join(separator, parts);
    }

    /**
     * Sizes in steps of 1024 with one decimal, e.g. "1.5 MB"; a negative size keeps its sign.
     */
    public static String readableFileSize(long size) {
        // Worked example: 1536 is at least 1024, so it is divided once to 1.5 and unit 1 gives
        // "1.5 kB".
        double value = Math.abs(size);
        int unit = 0;
        // Division stops at TB, so 2^50 bytes prints "1024.0 TB" rather than moving to a larger
        // unit.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point as "." whatever the device locale is.
        return String.format(Locale.US, "%s%.1f %s", size < 0 ? "-" : "", value, UNITS[unit]);
    }

    public static int dp2px(int dp) {
        // dp is multiplied by the screen density and rounded, so 10 dp at density 1.5 gives 15 px.
        // This needs App.onCreate to have set the instance.
        return Math.round(dp * App.getInstance().getResources().getDisplayMetrics().density);
    }
}
