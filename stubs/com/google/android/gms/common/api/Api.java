// Stand-in for the Google Play services class Api, not served here.
package com.google.android.gms.common.api;

public final class Api<O> {
}
