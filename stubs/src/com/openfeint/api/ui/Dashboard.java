// Stand-in for the OpenFeint Android SDK: the dashboard "shows" by logging the records it holds,
// between the delegate's appear and disappear events (so the game resumes at once).
package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.resource.Score;

import java.util.List;
import java.util.Map;

public class Dashboard {
	public static void open() { show(true, true, null); }
	public static void openAchievements() { show(true, false, null); }
	public static void openLeaderboards() { show(false, true, null); }
	public static void openLeaderboard(String board) { show(false, true, board); }

	private static void show(final boolean awards, final boolean boards, final String only) {
		OpenFeint.post(new Runnable() { public void run() {
			OpenFeintDelegate d = OpenFeint.delegate;
			if (d != null) { d.onDashboardAppear(); }
			if (awards) { Log.i("OpenFeint", "Awards unlocked: " + OpenFeint.unlocked); }
			if (boards) {
				synchronized (OpenFeint.scores) {
					for (Map.Entry<String, List<Score>> e : OpenFeint.scores.entrySet()) {
						if (only == null || only.equals(e.getKey())) { Log.i("OpenFeint", "Leaderboard " + e.getKey() + ": " + e.getValue()); }
					}
					if (only != null && !OpenFeint.scores.containsKey(only)) { Log.i("OpenFeint", "Leaderboard " + only + ": []"); }
					if (only == null && OpenFeint.scores.isEmpty()) { Log.i("OpenFeint", "Leaderboards: []"); }
				}
			}
			// Disappear follows appear within one main-looper task, whereas OpenFeint sends it
			// only once the player closes its dashboard.
			if (d != null) { d.onDashboardDisappear(); }
		}});
	}
}
