/*
 * Stand-in for the publisher's start-up library, which no registry serves: it only logs that the
 * activity called it.
 */
package com.devgame;

import android.app.Activity;
import android.util.Log;

public class InitConfig {
	static final String LOG_TAG = "InitConfig";

	public static void init(Activity activity) {
		Log.i(LOG_TAG, "init " + activity);
	}

	public static void destroy(Activity activity) {
		Log.i(LOG_TAG, "destroy " + activity);
	}
}
