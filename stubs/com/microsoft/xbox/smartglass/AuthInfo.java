/* Stand-in for SmartGlass's sign-in details (com.microsoft.xbox.smartglass.AuthInfo). */
package com.microsoft.xbox.smartglass;

public final class AuthInfo {
	public static final String DefaultPolicy = "MBI_SSL";

	public final String authTicket;
	public final String clientId;
	public final String policy;
	public final String refreshToken;
	public final String sandboxId;

	AuthInfo(String authTicket, String clientId, String policy, String refreshToken, String sandboxId) {
		this.authTicket = authTicket;
		this.clientId = clientId;
		this.policy = policy;
		this.refreshToken = refreshToken;
		this.sandboxId = sandboxId;
	}
}
