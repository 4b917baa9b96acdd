// Stand-in for the Google Play services class ConnectionResult, not served here.
package com.google.android.gms.common;

public class ConnectionResult {
	public String getErrorMessage() { return null; }
}
