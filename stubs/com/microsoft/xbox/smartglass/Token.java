/* Stand-in for SmartGlass's Xbox Live token (com.microsoft.xbox.smartglass.Token). */
package com.microsoft.xbox.smartglass;

public final class Token {
	public final String audienceUri;
	public final String authorization;
	public final String userHash;
	public final long xuid;

	Token(String audienceUri, String authorization, String userHash, long xuid) {
		this.audienceUri = audienceUri;
		this.authorization = authorization;
		this.userHash = userHash;
		this.xuid = xuid;
	}
}
