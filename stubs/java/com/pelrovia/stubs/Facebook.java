package com.pelrovia.stubs;

/**
 * Stand-in for the Facebook sign-in service, which can't be reached here: nobody can sign in, so
 * every answer says so.
 */
public class Facebook {
	public static boolean isLoggedIn() {
		return false;
	}
	
	public static boolean logIn() {
		return false;
	}
	
	/** Whether the score was posted. */
	public static boolean postScore(int score) {
		return false;
	}
	
	/** How many friends were invited. */
	public static int inviteFriends() {
		return 0;
	}
	
	/** The friends' names and their scores, both empty when there is no data. */
	public static String[] requestLeaderboard() {
		return new String[] { "", "" };
	}
}
