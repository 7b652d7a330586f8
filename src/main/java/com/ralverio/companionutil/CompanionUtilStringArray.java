package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * The string array a service command answers with, built up by the service and read back by its
 * callers: numbers as decimal strings, and a console as guid, name, ip, port, status.
 */
final class CompanionUtilStringArray {
	private final ArrayList<String> mItems;

	CompanionUtilStringArray() {
		mItems = new ArrayList<String>();
	}

	CompanionUtilStringArray(String[] items) {
		mItems = new ArrayList<String>();
		if (items != null) {
			for (String item : items) {
				mItems.add(item);
			}
		}
	}

	void add(String item) {
		mItems.add(item);
	}

	void add(int item) {
		mItems.add(String.valueOf(item));
	}

	String[] toArray() {
		return mItems.toArray(new String[mItems.size()]);
	}

	boolean isEmpty() {
		return mItems.isEmpty();
	}

	int getInt(int index) {
		return Integer.parseInt(mItems.get(index));
	}

	ArrayList<String> get() {
		return new ArrayList<String>(mItems);
	}

	CompanionUtilServerData getServerData() {
		return new CompanionUtilServerData(mItems.get(0), mItems.get(1), mItems.get(2), getInt(3), getInt(4));
	}
}
