/*
 * Formats a message with an optional bracketed prefix and sends it at debug, warning or error
 * level to two outputs: logcat under the configured tag, and a log file. Each output is switched
 * on separately by flags read from IConfig.getInstance() on every call.
 */
package com.jalsavel.business.loggerlibrary;

import android.util.Log;

public class Logger {
	
	
	public static void d(String message) {
		d(null, message);
	}
	
	public static void d(String prefix, String message) {
		String _msg = formatString(prefix, message);
		if (IConfig.getInstance().getIsShowLog())
			Log.d(IConfig.getInstance().getTag(), _msg);
		if (IConfig.getInstance().getIsWriteLog())
			FileUtils.writeLogFile(_msg);
	}

	public static void w(String message) {
		w(null, message);
	}

	public static void w(String prefix, String message) {
		String _msg = formatString(prefix, message);
		if (IConfig.getInstance().getIsShowLog())
			Log.w(IConfig.getInstance().getTag(), _msg);
		if (IConfig.getInstance().getIsWriteLog())
			FileUtils.writeLogFile(_msg);
	}

	public static void e(String message) {
		e(null, message);
	}

	public static void e(String prefix, String message) {
		String _msg = formatString(prefix, message);
		if (IConfig.getInstance().getIsShowLog())
			Log.e(IConfig.getInstance().getTag(), _msg);
		if (IConfig.getInstance().getIsWriteLog())
			FileUtils.writeLogFile(_msg);
	}

	/**
	 * A null prefix returns the message alone; otherwise prefix "Net" and message "ok" give
	 * "[Net]: ok". A null message always becomes an empty string, so null and null yield "".
	 */
	public static String formatString(String prefix, String message) {
		if (prefix == null) {
			return (message == null) ? "" : message;
		} else {
			return String.format("[%s]: %s", prefix, (message == null) ? ""
					: message);
		}
	}
}
