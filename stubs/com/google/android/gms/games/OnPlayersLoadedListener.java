/* Stand-in for Play Games' players callback (com.google.android.gms.games.OnPlayersLoadedListener). */
package com.google.android.gms.games;

public interface OnPlayersLoadedListener {
	void onPlayersLoaded(int statusCode, PlayerBuffer buffer);
}
