package com.pelrovia.stubs;

import android.util.Log;

/**
 * Stand-in for the OpenFeint game network, which can't be reached here: it shows no dashboard and
 * sends nothing, and only logs each request under its tag.
 */
public class OpenFeint {
	public static void openDashboard() {
		Log.i("OpenFeint", "openDashboard");
	}
	
	public static void submitScore(String leaderboardId, int score) {
		Log.i("OpenFeint", "submitScore " + leaderboardId + " " + score);
	}
	
	public static void unlockAchievement(String achievementId) {
		Log.i("OpenFeint", "unlockAchievement " + achievementId);
	}
}
