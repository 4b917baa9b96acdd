package com.welsatix.lastknight.nok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the hosts' part once. Android (here Robolectric) launches the activity, Unity
 * makes its calls, the sign-in screen answers with an account and the purchase screen unpaid;
 * then it prints what Unity was sent. Run it with the README's command; the plain test run leaves
 * it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        ShadowActivity screens = shadowOf(activity);

        activity.Init("");

        activity.sdkLogin("");
        Intent signIn = screens.getNextStartedActivityForResult().intent;
        screens.receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "player-1")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-1"));
        idle();

        activity.sdkLogout("");
        idle();

        activity.Pay("{\"oid\":\"o1\",\"ei\":\"payload-1\",\"rc\":\"1\",\"mu\":\"0.99\",\"vc\":\"100\","
                + "\"pd\":\"gems_100\",\"pid\":\"1\",\"pn\":\"Gems\",\"url\":\"http://localhost/\",\"gid\":\"1\"}");
        idle();
        Intent purchase = screens.getNextStartedActivityForResult().intent;
        screens.receiveResult(purchase, Activity.RESULT_CANCELED, null);
        idle();

        activity.FinishTransaction("o1");
        idle();

        activity.RegisterLocalNotification(1, 1, 30, "Energy", "Your energy is full", "");
        controller.pause();
        idle();

        System.out.println("Unity was sent:");
        for (String message : UnityPlayerActivityTest.sentToUnity()) {
            System.out.println("  GameStart." + message);
        }
        System.out.println("Service started on pause: " + shadowOf(activity).getNextStartedService());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
