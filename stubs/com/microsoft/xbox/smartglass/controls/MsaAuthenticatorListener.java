/* Stand-in for SmartGlass's sign-in callback (com.microsoft.xbox.smartglass.controls.MsaAuthenticatorListener). */
package com.microsoft.xbox.smartglass.controls;

public abstract class MsaAuthenticatorListener {
	public void onAuthenticationComplete(boolean isAuthenticated, boolean failed) {
	}
}
