package com.pelrovia.stubs;

import android.util.Log;

/**
 * Stand-in for the Chartboost ad service, which can't be reached here: it shows no ad and only logs
 * each request under its tag.
 */
public class Chartboost {
	public static void showInterstitial(String location) {
		Log.i("Chartboost", "showInterstitial " + location);
	}
}
