/*
 * Both lookups return a new, empty map whatever the prefix, so callers receive no resource entries
 * from this class.
 */
package com.pelrovia.zge;

import java.util.HashMap;

public class GameResourcesHasher {
	private static final String fileName = "soundnamefile.txt";
	
	public static HashMap<String, Integer> GetResourcesWithPrefix(String prefix) {
		return new HashMap<String, Integer>();
	}

	public static HashMap<String, Integer> GetResourcesWithoutPrefix(String prefix) {
		return new HashMap<String, Integer>();
	}

}
