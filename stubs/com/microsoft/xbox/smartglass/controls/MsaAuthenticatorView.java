/*
 * Stand-in for SmartGlass's Microsoft account sign-in view (com.microsoft.xbox.smartglass.controls.
 * MsaAuthenticatorView), a sign-in service's page. Logging in signs in the account the token
 * manager holds for the production client id; logging out signs it out. Listeners hear back on the
 * main thread.
 */
package com.microsoft.xbox.smartglass.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.microsoft.xbox.smartglass.Environment;
import com.microsoft.xbox.smartglass.SGPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsaAuthenticatorView extends View {
	private final List<MsaAuthenticatorListener> mListeners = new ArrayList<MsaAuthenticatorListener>();
	private String mClientId;
	private String mPolicy;

	public MsaAuthenticatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(Map<Environment, String> clientIds, String policy) {
		mClientId = clientIds.get(Environment.Production);
		mPolicy = policy;
	}

	public void addListener(MsaAuthenticatorListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(MsaAuthenticatorListener listener) {
		mListeners.remove(listener);
	}

	public void setSandboxId(String sandboxId) {
		SGPlatform.getTokenManager().setSandboxId(sandboxId);
	}

	private void complete(final boolean isAuthenticated) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (MsaAuthenticatorListener listener : new ArrayList<MsaAuthenticatorListener>(mListeners)) {
					listener.onAuthenticationComplete(isAuthenticated, false);
				}
			}
		});
	}

	public void login() {
		SGPlatform.getTokenManager().signIn(mClientId, mPolicy);
		complete(true);
	}

	public void logout() {
		SGPlatform.getTokenManager().signOut();
		complete(false);
	}
}
