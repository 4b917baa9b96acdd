// Stand-in for the Google Play services class GoogleSignIn, not served here.
// The host answers the sign-in intent with the account id in extra "account_id" and id token in "id_token".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
	public static final String EXTRA_ACCOUNT_ID = "account_id";
	public static final String EXTRA_ID_TOKEN = "id_token";

	static volatile GoogleSignInAccount sAccount;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) { return sAccount; }

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
		if (id == null) return Task.failed(new ApiException(12501));
		sAccount = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN));
		return Task.succeeded(sAccount);
	}
}
