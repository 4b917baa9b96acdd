// Stand-in for the Google Play services class GoogleSignInOptions, not served here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {}

		public Builder requestEmail() { return this; }
		public Builder requestIdToken(String serverClientId) { return this; }
		public Builder requestScopes(Scope... scopes) { return this; }
		public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
	}
}
