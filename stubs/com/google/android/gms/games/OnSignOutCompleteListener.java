/* Stand-in for Play Games' sign-out callback (com.google.android.gms.games.OnSignOutCompleteListener). */
package com.google.android.gms.games;

public interface OnSignOutCompleteListener {
	void onSignOutComplete();
}
