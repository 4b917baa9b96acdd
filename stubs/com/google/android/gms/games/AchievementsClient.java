// Stand-in for the Google Play services class AchievementsClient, not served here.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
	private static final Set<String> sUnlocked = new HashSet<>();
	private static final Map<String, Integer> sSteps = new HashMap<>();

	public void unlock(String id) {
		synchronized (sSteps) { sUnlocked.add(id); }
	}

	public void increment(String id, int steps) {
		synchronized (sSteps) {
			Integer old = sSteps.get(id);
			sSteps.put(id, old == null ? steps : old + steps);
		}
	}

	public Task<Intent> getAchievementsIntent() {
		return Task.succeeded(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
	}
}
