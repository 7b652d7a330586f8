/* Stand-in for Play Games' achievement update callback (com.google.android.gms.games.achievement.OnAchievementUpdatedListener). */
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener {
	void onAchievementUpdated(int statusCode, String achievementId);
}
