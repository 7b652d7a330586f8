/* Stand-in for Play Games' achievements callback (com.google.android.gms.games.achievement.OnAchievementsLoadedListener). */
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
