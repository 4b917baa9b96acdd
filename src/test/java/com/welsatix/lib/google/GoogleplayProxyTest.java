/*
 * Drives GoogleplayProxy inside a plain FragmentActivity. Sign-in answers are fed through
 * HandleActivityResult with request code 1000. Callbacks are recorded in events as "what detail"
 * strings. Outcomes are read from the GGP log, from static fields of the games clients and from
 * the screens the activity starts. setUp revokes access before each test so no earlier account is
 * still signed in.
 */
package com.welsatix.lib.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayProxyTest {
    private FragmentActivity a;
    private GoogleplayProxy proxy;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The callback's ok flag is not recorded; a login becomes "1 {...}".
        proxy = new GoogleplayProxy(a, "cid", (w, ok, d) -> events.add(w + " " + d));
        proxy.RevokeAccess(); // the stand-in's account is process-wide
        idle();
        events.clear();
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void answer(String id) {
        proxy.HandleActivityResult(1000, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "t"));
        idle();
    }

    private boolean logged(String msg) {
        return ShadowLog.getLogsForTag("GGP").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void accountCallsFollowSignInAndRevoke() {
        // Before any sign-in the id is null and silent sign-in logs failed; after one answered
        // sign-in it logs success, and revoking clears the id again.
        assertFalse(proxy.isSignedIn());
        assertNull(proxy.GetId());
        proxy.GetAccountInfo();
        proxy.SilentSignInCheck();
        idle();
        assertTrue(logged("SilentSignInCheck onComplete:  failed"));
        answer("u1");
        answer("u2"); // dropped while signed in
        // Only the first answer yields an event, and GetId stays u1.
        assertEquals(List.of("1 {\"token\":\"t\",\"user_id\":\"u1\"}"), events);
        assertTrue(proxy.isSignedIn());
        assertEquals("u1", proxy.GetId());
        proxy.GetAccountInfo();
        proxy.SilentSignInCheck();
        idle();
        assertTrue(logged("SilentSignInCheck onComplete:  success"));
        proxy.RevokeAccess();
        idle();
        assertFalse(proxy.isSignedIn());
        assertNull(proxy.GetId());
    }

    @Test
    public void achievementsAndLeaderboardsReachGamesAndOpenTheirScreens() {
        answer("u1");
        proxy.UnlockAchievement("ach1");
        proxy.IncreAchievement("ach2", 3);
        proxy.SubmitLeaderboard("lb1", 120L);
        // The results are read by reflection from static fields of the clients: the unlocked set,
        // the steps per achievement and the best score per leaderboard.
        assertTrue(ReflectionHelpers.<Set<?>>getStaticField(AchievementsClient.class, "sUnlocked").contains("ach1"));
        assertEquals(3, ReflectionHelpers.<Map<?, ?>>getStaticField(AchievementsClient.class, "sSteps").get("ach2"));
        assertEquals(120L, ReflectionHelpers.<Map<?, ?>>getStaticField(LeaderboardsClient.class, "sBest").get("lb1"));
        proxy.ShowAchievements();
        assertScreen(10002, "SHOW_ACHIEVEMENTS");
        proxy.ShowAllLeaderboard();
        assertScreen(10003, "SHOW_LEADERBOARDS");
        proxy.ShowSingleLeaderboard("lb1");
        assertEquals("lb1", assertScreen(10003, "SHOW_LEADERBOARD").getStringExtra("leaderboard_id"));
    }

    /**
     * Drains the looper, then checks the next started screen's request code and its games action,
     * and returns its intent for further checks.
     */
    private Intent assertScreen(int code, String action) {
        idle();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        assertEquals("com.google.android.gms.games." + action, r.intent.getAction());
        return r.intent;
    }
}
