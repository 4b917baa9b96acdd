/*
 * Robolectric tests drive UnityPlayerActivity as Unity and Android would. Each test gets a freshly
 * launched activity and calls its Unity-facing methods. It answers the sign-in and store screens
 * through the ShadowActivity and drains the main looper so posted work runs. Results come back
 * through the log: messages to Unity are recovered from entries under UnityPlayer.TAG, and other
 * effects from lines under tags such as "IAB", "GGP" and "NOKSDK". The helpers buy and paid stand
 * for a successful store answer carrying INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
 */
package com.welsatix.lastknight.nok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.iab.utils.IabHelper;
import com.android.iab.utils.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Every key here is needed: renaming only gid makes Pay start no store screen, as
     * payNeedsEveryFieldAndOpensTheStoreScreen checks.
     */
    private static final String PAY = "{\"oid\":\"o\",\"ei\":\"payload\",\"rc\":\"1\",\"mu\":\"1\",\"vc\":\"1\","
            + "\"pd\":\"gems\",\"pid\":\"1\",\"pn\":\"Gems\",\"url\":\"u\",\"gid\":\"1\"}";
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private ShadowActivity screens;

    @Before
    public void launch() {
        // setup takes the activity through create, start and resume, so the billing and sign-in
        // set-up it logs has already run when a test begins.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        screens = shadowOf(activity);
    }

    /** The messages that Unity was sent, as "method message". */
    static List<String> sentToUnity() {
        List<String> sent = new ArrayList<>();
        // With this prefix stripped, an entry "UnitySendMessage GameStart.PaySuccess {...}" is
        // kept as "PaySuccess {...}"; entries sent to any other object are skipped.
        String prefix = "UnitySendMessage GameStart.";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                sent.add(item.msg.substring(prefix.length()));
            }
        }
        return sent;
    }

    /**
     * A prefix match: true when any entry under the tag begins with msg, so a check need not know
     * the rest of the line.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(msg)) return true;
        }
        return false;
    }

    /**
     * Runs every task already queued on the main looper; callbacks the code posts run only when
     * this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the result back for that screen's request, then drains the looper so anything the
     * handling posts has run before the test checks.
     */
    private void answer(IntentForResult screen, int result, Intent data) {
        screens.receiveResult(screen.intent, result, data);
        idle();
    }

    /**
     * Starts a purchase with PAY and answers the store screen as paid, so the order id given here,
     * not PAY's "o", is the one the purchase reports.
     */
    private IntentForResult buy(String orderId) throws Exception {
        activity.Pay(PAY);
        IntentForResult screen = screens.getNextStartedActivityForResult();
        answer(screen, Activity.RESULT_OK, paid(orderId));
        return screen;
    }

    /**
     * Builds the store's paid answer: purchase JSON with the order id, productId "gems" (PAY's pd)
     * and token "t-" plus the order id, e.g. "GPA.1" gives "t-GPA.1", with a fixed signature
     * "sig".
     */
    private static Intent paid(String orderId) throws Exception {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("orderId", orderId)
                .put("productId", "gems").put("purchaseToken", "t-" + orderId).toString())
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
    }

    @Test
    public void launchShowsUnityAndSetsUpBillingAndSignIn() {
        // Right after setup the UnityPlayer must be the content view's first child, and both
        // billing set-up and the sign-in connection must have logged.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(logged("IAB", "IAP Setup Success !"));
        assertTrue(logged("GGP", "Googleplay OnConnected:"));
    }

    @Test
    public void initSendsSdkInitedThenReInitWithSettings() throws Exception {
        activity.Init("");

        // Init sends two messages in order: sdkInited with an empty payload, which leaves the
        // trailing space, then ReInit carrying a settings JSON.
        List<String> sent = sentToUnity();
        assertEquals(2, sent.size());
        assertEquals("sdkInited ", sent.get(0));
        assertTrue(sent.get(1).startsWith("ReInit "));
        JSONObject json = new JSONObject(sent.get(1).substring("ReInit ".length()));
        assertEquals("1.0.0", json.getString("versionName"));
        assertEquals(activity.getString(R.string.channel_id), json.getString("channel_id"));
        assertEquals("http://localhost:8080/", json.getString("url"));
        assertEquals("1", json.getString("isEmulator"));
        // Only the length is checked, 36 characters, but the second Init must send the same value,
        // so the id stays stable between calls.
        assertEquals(36, json.getString("deviceId").length());
        activity.Init("");
        // Index 3 is the second Init's ReInit, following its sdkInited at index 2.
        assertTrue(sentToUnity().get(3).contains("\"deviceId\":\"" + json.getString("deviceId") + "\""));
        assertTrue(logged("NOKSDK", "Debug : Yes"));
    }

    @Test
    public void loginReportsTheAccountOnceAndNothingWhenCancelled() throws Exception {
        activity.sdkLogin("");
        IntentForResult screen = screens.getNextStartedActivityForResult();
        // Request code 1000 is the one the sign-in result must come back under; a cancelled answer
        // sends nothing to Unity.
        assertEquals(1000, screen.requestCode);
        answer(screen, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), sentToUnity());

        activity.sdkLogin("");
        // A call made right after the previous login logs SDKLogin : true and opens no screen;
        // after 500 ms of sleep a call opens one again.
        assertTrue(logged("NOKSDK", "### Start Login ### SDKLogin : true"));
        assertNull(screens.getNextStartedActivityForResult());
        Thread.sleep(500);
        activity.sdkLogin("");
        screen = screens.getNextStartedActivityForResult();
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "p1")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "t1");
        answer(screen, Activity.RESULT_OK, account);
        // The same account answer is delivered twice, yet only one LoginSuccess may follow.
        answer(screen, Activity.RESULT_OK, account);
        assertEquals(Arrays.asList("LoginSuccess {\"token\":\"t1\",\"user_id\":\"p1\"}"), sentToUnity());
    }

    @Test
    public void logoutReportsSuccess() {
        activity.sdkLogout("");
        // The logout report is posted, so the looper is drained before checking; its payload is
        // empty.
        idle();
        assertEquals(Arrays.asList("LogoutSuccess "), sentToUnity());
    }

    @Test
    public void payNeedsEveryFieldAndOpensTheStoreScreen() throws Exception {
        activity.Pay(PAY.replace("\"gid\"", "\"other\""));
        // With gid renamed, Pay must refuse before any store screen starts.
        assertNull(screens.getNextStartedActivityForResult());

        activity.Pay(PAY);
        IntentForResult screen = screens.getNextStartedActivityForResult();
        // 10001 is the store screen's request code; the item id comes from pd and the developer
        // payload from ei.
        assertEquals(10001, screen.requestCode);
        assertEquals("gems", screen.intent.getStringExtra("ITEM_ID"));
        assertEquals("payload", screen.intent.getStringExtra("DEVELOPER_PAYLOAD"));
        answer(screen, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), sentToUnity());
    }

    @Test
    public void paidPurchaseIsSentThenConsumedByFinishTransaction() throws Exception {
        buy("GPA.1");
        List<String> sent = sentToUnity();
        // One paid answer gives exactly one PaySuccess, whose JSON holds the order id, the
        // signature and the purchase data exactly as received.
        assertEquals(1, sent.size());
        JSONObject json = new JSONObject(sent.get(0).substring("PaySuccess ".length()));
        assertEquals("GPA.1", json.getString("orderId"));
        assertEquals("sig", json.getString("sig"));
        assertEquals(paid("GPA.1").getStringExtra("INAPP_PURCHASE_DATA"), json.getString("purchaseData"));

        activity.FinishTransaction("GPA.1");
        idle();
        assertTrue(logged("NOKSDK", "IABResult_ConsumeAsync"));
        // Once the order is consumed, finishing with an empty id sends nothing new, so the
        // consumed purchase is not handed back.
        activity.FinishTransaction("");
        idle();
        assertEquals(1, sentToUnity().size());
    }

    @Test
    public void finishTransactionHandsBackOtherOwnedPurchasesAndRetriesAFailedConsume() throws Exception {
        buy("GPA.2");
        // Finishing another order leaves GPA.2 owned, and it is sent to Unity again as a second
        // message.
        activity.FinishTransaction("GPA.3");
        idle();
        assertEquals(2, sentToUnity().size());
        assertTrue(sentToUnity().get(1).contains("GPA.2"));

        // The store loses the purchase between the inventory query and the consume.
        activity.FinishTransaction("GPA.2");
        // Consuming GPA.2 through a separate IabHelper removes it between the activity's inventory
        // query and its own consume; the test then expects the log line consumeRetry left:2 and no
        // new message to Unity.
        new IabHelper(activity, "").consumeAsync(new Purchase("inapp", "{\"orderId\":\"GPA.2\"}", ""),
                (purchase, result) -> { });
        idle();
        assertTrue(logged("IAB", "consumeRetry left:2"));
        assertEquals(2, sentToUnity().size());
    }

    @Test
    public void clipboardAndRoleData() throws Exception {
        activity.CopyTextToClipboard("code-42");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The level arrives as the string "12" and must be stored as the int 12.
        activity.setRoleData("r1", "12", "Knight", "", "", "", "");
        assertEquals("r1", field("m_roleID"));
        assertEquals("Knight", field("m_roleName"));
        assertEquals(12, field("m_roleLevel"));
    }

    private Object field(String name) throws Exception {
        // Reads a private field of the activity by reflection; a name that does not match throws
        // NoSuchFieldException.
        Field f = UnityPlayerActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    @Test
    public void inputAndLifecycleReachThePlayer() throws Exception {
        long t = SystemClock.uptimeMillis();
        // Each of these four events must reach the player and log one injectEvent line; the first
        // key event is the multi-character form built from "ab".
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(t, "ab", 0, 0)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        int injected = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith("injectEvent")) injected++;
        }
        assertEquals(4, injected);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A back press is consumed: it starts key tracking and sends Exit to Unity exactly once.
        assertTrue(activity.dispatchKeyEvent(back));
        assertTrue((back.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0);
        assertEquals(Arrays.asList("Exit "), sentToUnity());

        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(new Configuration());
        assertTrue(logged(UnityPlayer.TAG, "windowFocusChanged true"));
        assertTrue(logged(UnityPlayer.TAG, "configurationChanged"));

        // A paid answer still pending at destroy is dropped with the disposed billing helper.
        activity.Pay(PAY);
        screens.receiveResult(screens.getNextStartedActivityForResult().intent, Activity.RESULT_OK, paid("GPA.4"));
        // The looper is drained only after the full lifecycle, so the pending paid answer is
        // handled after destroy; the player must still log pause, resume and quit.
        controller.pause().resume().pause().stop().destroy();
        idle();
        assertTrue(logged(UnityPlayer.TAG, "pause"));
        assertTrue(logged(UnityPlayer.TAG, "resume"));
        assertTrue(logged(UnityPlayer.TAG, "quit"));
        assertEquals(Arrays.asList("Exit "), sentToUnity());
    }
}
