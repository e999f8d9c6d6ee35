/*
 * Holds one static application Context, set by onCreate or by initialize and returned by getAPP;
 * it is null until either runs.
 */
package com.jalsavel.business.loggerlibrary;

import android.app.Application;
import android.content.Context;

public class TLogApplication extends Application {
	private static Context appContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
	}

	public static void initialize(Context appContext) {
		TLogApplication.appContext = appContext;
	}

	public static Context getAPP() {
		return TLogApplication.appContext;
	}
}
