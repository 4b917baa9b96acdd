// Stand-in for the Google Play services class GoogleApiClient, not served here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

		public Builder(Context context) {}

		public Builder enableAutoManage(FragmentActivity a, OnConnectionFailedListener l) { return this; }
		public <O> Builder addApi(Api<O> api, O options) { return this; }

		public Builder addConnectionCallbacks(ConnectionCallbacks c) {
			mCallbacks.add(c);
			return this;
		}

		public GoogleApiClient build() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					for (ConnectionCallbacks c : mCallbacks) c.onConnected(null);
				}
			});
			return new GoogleApiClient();
		}
	}
}
