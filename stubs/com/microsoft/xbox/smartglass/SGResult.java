/* Stand-in for SmartGlass's result (com.microsoft.xbox.smartglass.SGResult). */
package com.microsoft.xbox.smartglass;

public final class SGResult {
	private final String mError;

	SGResult(String error) {
		mError = error;
	}

	public boolean isSuccess() {
		return mError == null;
	}

	@Override
	public String toString() {
		return isSuccess() ? "S_OK" : mError;
	}
}
