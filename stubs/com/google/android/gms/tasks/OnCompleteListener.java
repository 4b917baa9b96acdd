// Stand-in for the Google Play services class OnCompleteListener, not served here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
