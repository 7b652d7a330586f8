/*
 * Keeps a process-wide map of string keys to string values, created lazily on first getInstance.
 * It is backed by ConcurrentHashMap, so a null key or value throws NullPointerException, and get
 * returns null for a missing key.
 */
package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilStoreBaseUrl {

	private Map<String, String> cache = new ConcurrentHashMap<String, String>();
	private static CompanionUtilStoreBaseUrl instance = null;

	private CompanionUtilStoreBaseUrl() {
		super();
	}

	/**
	 * Check-then-create with no locking.
	 */
	public static CompanionUtilStoreBaseUrl getInstance() {
		if (instance == null) {
			instance = new CompanionUtilStoreBaseUrl();
		}
		return instance;
	}

	private static void resetInstance() {
		instance = new CompanionUtilStoreBaseUrl();
	}

	protected void clear() {
		// Replaces the map with a new one, whereas clearCache empties the existing map in place.
		cache = new ConcurrentHashMap<String, String>();
	}

	protected void clearCache() {
		cache.clear();
	}

	public String getCache(String key) {
		return cache.get(key);
	}

	protected void removeCache(String key) {
		cache.remove(key);
	}

	public void setCache(String key, String value) {
		// Overwrites any earlier value for the same key.
		cache.put(key, value);
	}

}
