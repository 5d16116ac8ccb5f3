// Stand-in for the OpenFeint Android SDK: a score, kept in its leaderboard's list on submit.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Score {
	public long score;
	public String displayText;

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
		public void onFailure(String exceptionMessage) {}
	}

	public Score(long score, String displayText) {
		this.score = score;
		this.displayText = displayText;
	}

	public void submitTo(Leaderboard board, final SubmitToCB cb) {
		// Kept only in memory; onFailure never comes, unlike OpenFeint's server submit.
		final boolean best = OpenFeint.addScore(board.resourceID, this);
		if (cb != null) {
			OpenFeint.post(new Runnable() { public void run() { cb.onSuccess(best); } });
		}
	}

	public String toString() { return displayText != null ? displayText : Long.toString(score); }
}
