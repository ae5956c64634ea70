/*
 * Keeps two comment switches, one read during training and one otherwise, picked by the boolean
 * argument, and measures how long a shown comment stays protected under a fixed minimum visible
 * time.
 */
package org.telnolia.ai.training;

import java.io.Serializable;

public final class PIACommentPolicy implements Serializable {
	private static final long serialVersionUID = 1L;
	public volatile boolean enabled;
	private volatile boolean trainingEnabled = true;
	private static final long MINIMUM_VISIBLE_MILLIS = 15_000;

	public boolean enabled(boolean training) {
		return training ? trainingEnabled : enabled;
	}

	public void setEnabled(boolean training, boolean value) {
		if (training)
			trainingEnabled = value;
		else
			enabled = value;
	}

	/** A visible comment may be replaced only after its minimum visible time. */
	public boolean canReplace(long shownAtMillis, long nowMillis) {
		return remainingProtection(shownAtMillis, nowMillis) == 0;
	}

	public long remainingProtection(long shownAtMillis, long nowMillis) {
		if (shownAtMillis <= 0)
			return 0;
		// A non-positive shownAt counts as never shown; e.g. shown at 10 000 and now 20 000 leaves
		// 15 000 - 10 000 = 5 000 ms of protection.
		return Math.max(0, MINIMUM_VISIBLE_MILLIS - (nowMillis - shownAtMillis));
	}
}
