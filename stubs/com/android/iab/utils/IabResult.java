// Stand-in for the Play billing helper class; its store here answers unpaid.
package com.android.iab.utils;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + mMessage; }
}
