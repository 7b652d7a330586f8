/* Stand-in for a Play Games achievement (com.google.android.gms.games.achievement.Achievement). */
package com.google.android.gms.games.achievement;

public final class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mId;
	private final String mName;
	private final int mType;
	private final int mTotalSteps;
	private int mState = STATE_REVEALED;
	private int mCurrentSteps;

	public Achievement(String id, String name, int totalSteps) {
		mId = id;
		mName = name;
		mTotalSteps = totalSteps;
		mType = totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
	}

	public String getAchievementId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public int getState() {
		return mState;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}

	public int getTotalSteps() {
		return mTotalSteps;
	}

	/** Unlocks it; an incremental one is then complete. */
	public void unlock() {
		mState = STATE_UNLOCKED;
		mCurrentSteps = mTotalSteps;
	}

	/** Adds steps to an incremental achievement, which unlocks when they reach the total. */
	public void increment(int steps) {
		mCurrentSteps = Math.min(mTotalSteps, mCurrentSteps + steps);
		if (mCurrentSteps == mTotalSteps) {
			mState = STATE_UNLOCKED;
		}
	}
}
