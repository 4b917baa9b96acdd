package com.welsatix.lastknight.nok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private UnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowLog.clear();
    }

    /** The messages that Unity was sent, as "method message". */
    static List<String> sentToUnity() {
        List<String> sent = new ArrayList<>();
        String prefix = "UnitySendMessage GameStart.";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                sent.add(item.msg.substring(prefix.length()));
            }
        }
        return sent;
    }

    @Test
    public void initSendsSdkInitedThenReInitWithSettings() throws Exception {
        activity.Init("");

        List<String> sent = sentToUnity();
        assertEquals(2, sent.size());
        assertEquals("sdkInited ", sent.get(0));
        assertTrue(sent.get(1).startsWith("ReInit "));
        JSONObject json = new JSONObject(sent.get(1).substring("ReInit ".length()));
        assertEquals("1.0.0", json.getString("versionName"));
        assertEquals(activity.getString(R.string.channel_id), json.getString("channel_id"));
        assertEquals("http://localhost:8080/", json.getString("url"));
        assertEquals("1", json.getString("isEmulator"));
        assertEquals(36, json.getString("deviceId").length());
    }
}
