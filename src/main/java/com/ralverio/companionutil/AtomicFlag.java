package com.ralverio.companionutil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A flag that is set once: the session runs while it is clear, and only the first caller that
 * sets it closes the session.
 */
final class AtomicFlag {
	private final AtomicBoolean mSet = new AtomicBoolean(false);

	void reset() {
		mSet.set(false);
	}

	boolean isClear() {
		return !mSet.get();
	}

	/** Sets the flag; true only for the caller that found it clear. */
	boolean trySet() {
		return mSet.compareAndSet(false, true);
	}
}
