// Stand-in for the Google Play services class GooglePlayServicesNotAvailableException, not served here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
