/* Stand-in for a Play Games player (com.google.android.gms.games.Player). */
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
	String getDisplayName();

	String getPlayerId();

	boolean hasIconImage();

	Uri getIconImageUri();

	boolean hasHiResImage();

	Uri getHiResImageUri();
}
