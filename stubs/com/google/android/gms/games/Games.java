// Stand-in for the Google Play services class Games, not served here.
package com.google.android.gms.games;

import android.app.Activity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Games {
	public static final Scope SCOPE_GAMES_LITE = new Scope("games_lite");

	public static GamesClient getGamesClient(Activity a, GoogleSignInAccount account) { return new GamesClient(); }
	public static AchievementsClient getAchievementsClient(Activity a, GoogleSignInAccount account) { return new AchievementsClient(); }
	public static LeaderboardsClient getLeaderboardsClient(Activity a, GoogleSignInAccount account) { return new LeaderboardsClient(); }
}
