/* Stand-in for SmartGlass's token callback (com.microsoft.xbox.smartglass.TokenListener). */
package com.microsoft.xbox.smartglass;

public abstract class TokenListener {
	public void onTokenReceived(SGResult result, Token token) {
	}
}
