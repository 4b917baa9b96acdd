// Stand-in for the Google Play services class Scope, not served here.
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String uri) {}
}
