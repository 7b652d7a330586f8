/* Stand-in for Play Games' score result (com.google.android.gms.games.leaderboard.SubmitScoreResult). */
package com.google.android.gms.games.leaderboard;

public final class SubmitScoreResult {
	private final String mLeaderboardId;
	private final long mBestScore;

	public SubmitScoreResult(String leaderboardId, long bestScore) {
		mLeaderboardId = leaderboardId;
		mBestScore = bestScore;
	}

	@Override
	public String toString() {
		return "SubmitScoreResult{" + mLeaderboardId + ", best=" + mBestScore + "}";
	}
}
