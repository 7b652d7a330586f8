/* Stand-in for SmartGlass's pending token request (com.microsoft.xbox.smartglass.TokenResult). */
package com.microsoft.xbox.smartglass;

public final class TokenResult {
}
