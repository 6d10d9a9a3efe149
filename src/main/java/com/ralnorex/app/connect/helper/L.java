/*
 * Static shortcuts over android.util.Log that log the argument's toString(). The forms without a
 * tag use fixed tags, and l logs at error level without a tag but at debug level with one.
 */
package com.ralnorex.app.connect.helper;

import android.util.Log;

public class L {

	public static void l(Object out) {
		Log.e("[CUSTOM INFO]", out.toString());
	}

	public static void l(String TAG, Object out) {
		Log.d(TAG, out.toString());

	}

	public static void e(Object out) {
		Log.e("[CUSTOM ERROR]", out.toString());
	}

	public static void e(String TAG, Object out) {
		Log.e(TAG, out.toString());

	}

	public static void wtf(Object out) {
		Log.wtf("[CUSTOM WHAT TERIBLE ERROR]", out.toString());
	}

	public static void wtf(String TAG, Object out) {
		Log.wtf(TAG, out.toString());

	}
}
