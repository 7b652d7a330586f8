/*
 * Stand-in for SmartGlass's token manager (com.microsoft.xbox.smartglass.TokenManager), the Xbox
 * Live account service. It holds one account (XUID); signing in (through MsaAuthenticatorView)
 * makes an auth ticket and refresh token, and tokens for any audience are made from them.
 */
package com.microsoft.xbox.smartglass;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class TokenManager {
	public static final long XUID = 2533274800000001L;
	private static final String USER_HASH = "5274800000001";

	private final List<TokenManagerListener> mListeners = new ArrayList<TokenManagerListener>();
	private String mSandboxId;
	private AuthInfo mAuthInfo;

	TokenManager() {
	}

	public void setSandboxId(String sandboxId) {
		mSandboxId = sandboxId;
	}

	public void addListener(TokenManagerListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(TokenManagerListener listener) {
		mListeners.remove(listener);
	}

	/** Signs the held account in for a client; called by the authenticator view. */
	public void signIn(String clientId, String policy) {
		mAuthInfo = new AuthInfo("t=" + UUID.randomUUID(), clientId, policy, "r=" + UUID.randomUUID(), mSandboxId);
	}

	public void signOut() {
		mAuthInfo = null;
	}

	public AuthInfo getAuthInfo() {
		return mAuthInfo;
	}

	public TokenResult getToken(final String audienceUri, boolean forceRefresh, final TokenListener listener) {
		final AuthInfo info = mAuthInfo;
		SGPlatform.post(new Runnable() {
			public void run() {
				if (info == null) {
					listener.onTokenReceived(new SGResult("E_NOT_SIGNED_IN"), null);
				} else {
					listener.onTokenReceived(new SGResult(null), new Token(audienceUri,
							"XBL3.0 x=" + USER_HASH + ";" + info.authTicket + "@" + audienceUri, USER_HASH, XUID));
				}
			}
		});
		return new TokenResult();
	}
}
