package com.welsatix.lib;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the SDK's results to Unity's "GameStart" object, each under the method of the same name.
 */
public final class UnityMessageWrapper {
	private static final String GAME_OBJECT = "GameStart";

	public static void LoginSuccess(String result) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, "LoginSuccess", result);
	}

	public static void LogoutSuccess(String result) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, "LogoutSuccess", result);
	}

	public static void PaySuccess(String result) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, "PaySuccess", result);
	}
}
