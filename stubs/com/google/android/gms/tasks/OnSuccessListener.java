// Stand-in for the Google Play services class OnSuccessListener, not served here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
	void onSuccess(T result);
}
