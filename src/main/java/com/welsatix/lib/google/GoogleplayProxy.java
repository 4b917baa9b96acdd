/*
 * Wraps Google Sign-In and Play Games services for one FragmentActivity. The constructor builds a
 * sign-in client that asks for email, an ID token for the given client id and the games-lite
 * scope. It also builds an auto-managed GoogleApiClient whose connection reports INIT through the
 * callback. SignIn opens the sign-in screen, and the activity must send the result back to
 * HandleActivityResult, which reports a successful account as a SIGN_IN event. SignOut clears the
 * signed-in flag and reports SIGN_OUT. Achievement and leaderboard methods each build a fresh
 * games client from the last signed-in account.
 */
package com.welsatix.lib.google;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

// The hosting activity must forward onActivityResult(requestCode, resultCode, data)
// to HandleActivityResult(requestCode, data) and pass an OnGoogleplayEvent to the constructor.

public class GoogleplayProxy {
    /**
     * Receives proxy events: what is one of the codes below, succ tells whether the step worked,
     * and data holds bundle text for INIT, a JSON string for SIGN_IN and an empty string for
     * SIGN_OUT.
     */
    public interface OnGoogleplayEvent {
        int INIT = 0;
        int SIGN_IN = 1;
        int SIGN_OUT = 2;

        void OnEvent(int what, boolean succ, String data);
    }
    private static final String TAG = "GGP";

    private FragmentActivity m_activity;
    private GoogleSignInClient m_googleSignInClient;
    private GoogleApiClient m_googleApiClient;

    /**
     * Set by a successful sign-in result and cleared when sign-out completes; while it is set,
     * further sign-in results are ignored.
     */
    private boolean m_isGoogleSignedIn = false;
    private OnGoogleplayEvent m_proxyCallback;
    /**
     * Only RC_SIGN_IN is matched in HandleActivityResult; the two UI codes are passed to
     * startActivityForResult, and their results are not handled here.
     */
    private static final int RC_SIGN_IN = 1000;
    private static final int RC_ACHIEVEMENT_UI = 10002;
    private static final int RC_LEADERBOARD_UI = 10003;

    public GoogleplayProxy(FragmentActivity activity, String clientId, final OnGoogleplayEvent callback){
        Log.i(TAG, "googleplaySignInInit: ");
        m_activity = activity;
        m_proxyCallback = callback;

        // The same options object feeds both clients, so both ask for the same scopes and the same
        // ID token.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestIdToken(clientId).requestScopes(Games.SCOPE_GAMES_LITE).build();

        m_googleSignInClient = GoogleSignIn.getClient(m_activity, signInOptions);
        // With auto-manage, the library connects and disconnects this client along with the
        // activity's lifecycle.
        m_googleApiClient = new GoogleApiClient.Builder(m_activity)
                .enableAutoManage(m_activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.e(TAG, "onConnectionFailed: " + connectionResult.getErrorMessage());
                    }
                }).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        log("Googleplay OnConnected:" + bundle);
                        // INIT is only ever sent with succ true; a connection failure is only
                        // logged and sends no event.
                        callback.OnEvent(OnGoogleplayEvent.INIT, true, bundle != null ? bundle.toString() : null);
                    }

                    @Override
                    public void onConnectionSuspended(int err) {
                        Log.e(TAG, "Googleplay onConnectionSuspended:" + err);
                    }
                }).build();
    }



    /**
     * Reads the library's cached account rather than m_isGoogleSignedIn, so it can return true
     * from an earlier session before any sign-in result arrives here.
     */
    public boolean isSignedIn(){
        return GoogleSignIn.getLastSignedInAccount(m_activity) != null;
    }

    /**
     * The outcome is only logged; a success neither sets m_isGoogleSignedIn nor sends an event.
     */
    public void SilentSignInCheck() {
        Log.i(TAG, "SilentSignInCheck: ");
        Task<GoogleSignInAccount> task = m_googleSignInClient.silentSignIn();
        task.addOnCompleteListener(m_activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                Log.i(TAG, "SilentSignInCheck onComplete: ");
                if (task.isSuccessful()) {
                    Log.i(TAG, "SilentSignInCheck onComplete:  success");
                }else{
                    Log.i(TAG, "SilentSignInCheck onComplete:  failed");
                }
            }
        });
    }

    public void SignIn() {
        Log.i(TAG, "SignIn: ");
        Intent intent = m_googleSignInClient.getSignInIntent();
        // The result arrives later in the activity's onActivityResult.
        m_activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    public void SignOut() {
        Log.i(TAG, "SignOut: ");
        Task<Void> task = m_googleSignInClient.signOut();
        task.addOnCompleteListener(m_activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.i(TAG, "SignOut onComplete: " + task.toString());
                boolean isSuccess = task.isSuccessful();
                if (isSuccess) {
                    Log.i(TAG, "SignOut onComplete: success");
                }else{
                    Log.i(TAG, "SignOut onComplete: failed");
                }
                // Cleared even when sign-out failed; the listener still gets the real outcome
                // through isSuccess.
                m_isGoogleSignedIn = false;
                if (m_proxyCallback != null) {
                    m_proxyCallback.OnEvent(GoogleplayProxy.OnGoogleplayEvent.SIGN_OUT, isSuccess, "");
                }
            }
        });
    }

    public void RevokeAccess() {
        Log.i(TAG, "RevokeAccess: ");
        // Only logs the outcome; no flag changes and no event is sent.
        Task<Void> task = m_googleSignInClient.revokeAccess();
        task.addOnCompleteListener(m_activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.i(TAG, "RevokeAccess onComplete: " + task.toString());
            }
        });
    }



    public void GetAccountInfo(){
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_activity);
        if (account != null) {
            String personName = account.getDisplayName();
            String personGivenName = account.getGivenName();
            String personFamilyName = account.getFamilyName();
            String personEmail = account.getEmail();
            String personId = account.getId();
            Uri personPhoto = account.getPhotoUrl();
        }
    }

    /**
     * Returns null when no account is cached.
     */
    public String GetId() {
        GoogleSignInAccount account = getGoogleAccount();
        if (account != null) {
            return account.getId();
        }
        return null;
    }


    public void HandleActivityResult(int requestCode, Intent data) {
        Log.i(TAG, "HandleActivityResult: code:" + requestCode);
        if (requestCode == RC_SIGN_IN) {
            // After a successful sign-in, a repeated SignIn result is dropped until SignOut clears
            // the flag, so no second SIGN_IN event is sent.
            if (m_isGoogleSignedIn) {
                Log.i(TAG, "HandleActivityResult: already Signed in");
                return;
            }
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.i(TAG, "handleSignInResult: ");
        try {
            // Throws ApiException when sign-in failed or was cancelled; that is caught below and
            // sends no event, so the listener only hears of successes.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.e(TAG, "handleSignInResult: id:" + account.getId());
            m_isGoogleSignedIn = true;
            GamesClient client = Games.getGamesClient(m_activity, account);
            // Games popups, such as achievement banners, are drawn over this activity's window.
            client.setViewForPopups(m_activity.getWindow().getDecorView());
            JSONObject info = new JSONObject();
            // For example, data becomes {"token":<ID token>,"user_id":<account id>} in the event
            // below.
            info.put("token", account.getIdToken());
            info.put("user_id", account.getId());
            if (m_proxyCallback != null) {
                m_proxyCallback.OnEvent(GoogleplayProxy.OnGoogleplayEvent.SIGN_IN, true, info.toString());
            }
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the Games methods below; it returns null when nobody is signed in.
     */
    private GoogleSignInAccount getGoogleAccount() {
        return  GoogleSignIn.getLastSignedInAccount(m_activity);
    }


    //==== achievement ===
    public void UnlockAchievement(String id) {
        // Precondition: a signed-in account exists, since the account is passed on without a
        // check.
        GoogleSignInAccount account = getGoogleAccount();
        AchievementsClient client = Games.getAchievementsClient(m_activity, account);
        client.unlock(id);
    }

    public void IncreAchievement(String id, int steps) {
        GoogleSignInAccount account = getGoogleAccount();
        AchievementsClient client = Games.getAchievementsClient(m_activity, account);
        // Adds steps to the achievement's current progress; no listener is attached, so the
        // outcome is not reported.
        client.increment(id, steps);
    }

    public void ShowAchievements() {
        GoogleSignInAccount account = getGoogleAccount();
        AchievementsClient client = Games.getAchievementsClient(m_activity, account);
        // The screen is launched only on success; a failed task is not handled.
        Task<Intent> task = client.getAchievementsIntent();
        task.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                m_activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
            }
        });
    }


    //==== leaderboard ===
    public void ShowAllLeaderboard() {
        GoogleSignInAccount account = getGoogleAccount();
        LeaderboardsClient client = Games.getLeaderboardsClient(m_activity, account);
        // Like ShowAchievements, the intent is launched only when the task succeeds.
        Task<Intent> task = client.getAllLeaderboardsIntent();
        task.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                m_activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
            }
        });
    }

    public void ShowSingleLeaderboard(String id) {
        GoogleSignInAccount account = getGoogleAccount();
        LeaderboardsClient client = Games.getLeaderboardsClient(m_activity, account);
        // id selects one leaderboard; on failure nothing is shown.
        Task<Intent> task = client.getLeaderboardIntent(id);
        task.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                m_activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
            }
        });
    }

    public void SubmitLeaderboard(String id, long score) {
        GoogleSignInAccount account = getGoogleAccount();
        LeaderboardsClient client = Games.getLeaderboardsClient(m_activity, account);
        // Submitted without a listener, so the caller never learns whether the score was accepted.
        client.submitScore(id, score);
    }

    private void log(String msg) {
        Log.i(TAG, msg);
    }

}
