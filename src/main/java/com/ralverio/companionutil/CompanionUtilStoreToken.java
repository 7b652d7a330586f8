package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/**
 * Holds the signed-in user's OAuth tokens for the life of the process.
 */
public class CompanionUtilStoreToken {
	private static CompanionUtilStoreToken instance = null;
	private String accessToken = null;
	private String refreshToken = null;

	private CompanionUtilStoreToken() {
		super();
	}

	public static synchronized CompanionUtilStoreToken getInstance() {
		if (instance == null) {
			instance = new CompanionUtilStoreToken();
		}
		return instance;
	}

	protected synchronized void clear() {
		accessToken = null;
		refreshToken = null;
	}

	protected synchronized void setToken(CompanionUtilOAuthToken token) {
		accessToken = token.accessToken;
		if (token.refreshToken != null) {
			refreshToken = token.refreshToken;
		}
	}

	protected synchronized String getAccessToken() {
		return accessToken;
	}

	protected synchronized boolean hasAccessToken() {
		return accessToken != null && accessToken.length() > 0;
	}

	protected synchronized String getRefreshToken() {
		return refreshToken;
	}

	protected synchronized void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	protected synchronized boolean hasRefreshToken() {
		return refreshToken != null && refreshToken.length() > 0;
	}
}
