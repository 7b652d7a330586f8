/* Stand-in for SmartGlass's auth ticket error (com.microsoft.xbox.smartglass.AuthError). */
package com.microsoft.xbox.smartglass;

public final class AuthError {
}
