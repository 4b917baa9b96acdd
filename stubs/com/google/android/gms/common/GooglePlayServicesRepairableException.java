// Stand-in for the Google Play services class GooglePlayServicesRepairableException, not served here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
