package com.pelrovia.stubs;

import android.util.Log;

/**
 * Stand-in for the Flurry analytics service, which can't be reached here: it sends nothing and only
 * logs each event under its tag.
 */
public class Flurry {
	public static void logEvent(String eventId, String param) {
		Log.i("Flurry", "logEvent " + eventId + " " + param);
	}
}
