// Stand-in for the Google Play services class GoogleSignInAccount, not served here.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
	private final String mId;
	private final String mIdToken;

	GoogleSignInAccount(String id, String idToken) {
		mId = id;
		mIdToken = idToken;
	}

	public String getId() { return mId; }
	public String getIdToken() { return mIdToken; }
	public String getDisplayName() { return null; }
	public String getGivenName() { return null; }
	public String getFamilyName() { return null; }
	public String getEmail() { return null; }
	public Uri getPhotoUrl() { return null; }
}
