package com.pelrovia.stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing service, which can't be reached here. Nothing is paid for:
 * a purchase answers RESULT_UNPAID and buys nothing. Only tests set sResult to RESULT_PAID.
 */
public class Store {
	public static final int RESULT_PAID = 0;
	public static final int RESULT_UNPAID = 1;
	
	public static int sResult = RESULT_UNPAID;
	
	private static List<String> sBought = new ArrayList<String>();
	
	public static synchronized int purchase(String id) {
		if (sResult == RESULT_PAID) {
			sBought.add(id);
		}
		return sResult;
	}
	
	/** The IDs of the items bought. */
	public static synchronized List<String> restore() {
		return new ArrayList<String>(sBought);
	}
}
