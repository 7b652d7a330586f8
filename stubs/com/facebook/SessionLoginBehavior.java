/* Stand-in for the Facebook SDK 3 login behaviours (com.facebook.SessionLoginBehavior), a sign-in service. */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SSO_ONLY
}
