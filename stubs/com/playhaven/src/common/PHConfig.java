/* Stand-in for the PlayHaven SDK's settings (com.playhaven.src.common.PHConfig): the game's token and secret. */
package com.playhaven.src.common;

public class PHConfig {
	public static String token;
	public static String secret;
}
