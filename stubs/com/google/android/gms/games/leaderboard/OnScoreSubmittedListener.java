/* Stand-in for Play Games' score callback (com.google.android.gms.games.leaderboard.OnScoreSubmittedListener). */
package com.google.android.gms.games.leaderboard;

public interface OnScoreSubmittedListener {
	void onScoreSubmitted(int statusCode, SubmitScoreResult result);
}
