// Stand-in for the Google Play services class GamesClient, not served here.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
	public void setViewForPopups(View view) {}
}
