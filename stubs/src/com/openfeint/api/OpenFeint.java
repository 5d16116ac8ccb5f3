// Stand-in for the OpenFeint Android SDK: an offline, in-memory records service.
package com.openfeint.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenFeint {
	// Award ids unlocked, and the scores submitted per leaderboard id, in arrival order.
	public static final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<String>());
	public static final Map<String, List<Score>> scores = new LinkedHashMap<String, List<Score>>();
	public static OpenFeintDelegate delegate;
	private static CurrentUser user;

	public static void initialize(Context ctx, OpenFeintSettings settings, OpenFeintDelegate d) {
		delegate = d;
		user = new CurrentUser("Player");
	}

	// Online and logged in once initialized.
	public static boolean isNetworkConnected() { return user != null; }
	public static boolean isUserLoggedIn() { return user != null; }
	public static CurrentUser getCurrentUser() { return user; }

	// Keeps a submitted score; true when it beats every earlier score of that board.
	public static boolean addScore(String board, Score s) {
		synchronized (scores) {
			List<Score> l = scores.get(board);
			if (l == null) { scores.put(board, l = new ArrayList<Score>()); }
			boolean best = true;
			for (Score o : l) { if (o.score >= s.score) { best = false; } }
			l.add(s);
			return best;
		}
	}

	// Callbacks run on the main thread, as in the SDK.
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
