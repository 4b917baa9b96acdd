// Stand-in for the Unity engine's player view, which is not available here: it runs no game and
// logs each call under the tag "Unity", so a host or a test can see what the activity asked of it.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static final String TAG = "Unity";

	public UnityPlayer(Context context) {
		super(context);
		Log.i(TAG, "UnityPlayer created");
	}

	/** Unity's scripts receive this message on the named game object. */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i(TAG, "UnitySendMessage " + object + "." + method + " " + message);
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public boolean isActivated() {
		return true;
	}

	public void configurationChanged(Configuration config) {
		Log.i(TAG, "configurationChanged " + config);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.i(TAG, "injectEvent " + event);
		return true;
	}
}
