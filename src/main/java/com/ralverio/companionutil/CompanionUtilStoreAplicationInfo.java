/*
 * Holds process-wide application and device details (name, OS version, model, package, app version
 * and an integer info) in one nested data object. The data object is static and is created along
 * with the singleton in getInstance. The accessors read and write it directly, so getInstance must
 * run before any other call.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreAplicationInfo {

	static private CompanionUtilStoreAplicationInfo instance = null;
	/**
	 * Static and shared by the single instance. clear swaps in a fresh object rather than
	 * resetting fields.
	 */
	static private ApplicationInfoData data = null;

	private CompanionUtilStoreAplicationInfo() {
		super();
	}

	public static CompanionUtilStoreAplicationInfo getInstance() {
		if (instance == null) {
			instance = new CompanionUtilStoreAplicationInfo();
			// Created here because the inner class needs an enclosing instance, and none exists
			// before this point.
			if (data == null) {
				data = instance.new ApplicationInfoData();
			}
		}
		return instance;
	}

	/**
	 * Needs instance to be non-null, because the inner class is built through it.
	 */
	private static void ensureData() {
		if (data == null) {
			data = instance.new ApplicationInfoData();
		}
	}

	protected void clear() {
		// Resets every field to its default: 0 for info and empty strings for the rest.
		data = instance.new ApplicationInfoData();
	}

	protected String getAppVersion() {
		return data.appVersion;
	}

	protected int getInfo() {
		return data.info;
	}

	protected String getModelName() {
		return data.modelName;
	}

	protected String getName() {
		return data.name;
	}

	protected String getOsVersion() {
		return data.osVersion;
	}

	protected String getPackageName() {
		return data.packageName;
	}

	protected void setAppVersion(String appVersion) {
		data.appVersion = appVersion;
	}

	protected void setInfo(int info) {
		data.info = info;
	}

	protected void setModelName(String modelName) {
		data.modelName = modelName;
	}

	protected void setName(String name) {
		data.name = name;
	}

	protected void setOsVersion(String osVersion) {
		data.osVersion = osVersion;
	}

	protected void setPackageName(String packageName) {
		data.packageName = packageName;
	}

	/**
	 * Non-static inner class, hence the instance.new construction. Fields start as 0 and empty
	 * strings, so getters return those values until set.
	 */
	final class ApplicationInfoData {

		public int info = 0;
		public String name = "";
		public String osVersion = "";
		public String modelName = "";
		public String packageName = "";
		public String appVersion = "";

		private ApplicationInfoData() {
			super();
		}
	}
}
