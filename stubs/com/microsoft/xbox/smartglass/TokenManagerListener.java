/* Stand-in for SmartGlass's token manager callback (com.microsoft.xbox.smartglass.TokenManagerListener). */
package com.microsoft.xbox.smartglass;

public abstract class TokenManagerListener {
	public void onAuthTicketError(AuthError authError) {
	}
}
