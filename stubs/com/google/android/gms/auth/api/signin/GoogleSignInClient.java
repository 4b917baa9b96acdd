// Stand-in for the Google Play services class GoogleSignInClient, not served here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	public Intent getSignInIntent() { return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"); }

	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount a = GoogleSignIn.sAccount;
		return a != null ? Task.succeeded(a) : Task.<GoogleSignInAccount>failed(new ApiException(4));
	}

	public Task<Void> signOut() {
		GoogleSignIn.sAccount = null;
		return Task.succeeded(null);
	}

	public Task<Void> revokeAccess() { return signOut(); }
}
