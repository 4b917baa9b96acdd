// Stand-in for the Google Play services class LeaderboardsClient, not served here.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
	private static final Map<String, Long> sBest = new HashMap<>();

	public Task<Intent> getAllLeaderboardsIntent() {
		return Task.succeeded(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
	}

	public Task<Intent> getLeaderboardIntent(String id) {
		return Task.succeeded(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", id));
	}

	public void submitScore(String id, long score) {
		synchronized (sBest) {
			Long best = sBest.get(id);
			if (best == null || score > best) sBest.put(id, score);
		}
	}
}
