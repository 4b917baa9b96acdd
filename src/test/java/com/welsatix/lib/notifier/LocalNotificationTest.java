/*
 * Tests the local notification flow. UnityPlayerActivity queues items through
 * RegisterLocalNotification, and pausing it starts LocalNotificationService with them as a JSON
 * array in the notification_json extra. The service saves that array to the package's preferences,
 * posts each notification when due, and is stopped on resume. Without an intent it rebuilds from
 * the saved array. Polling runs on real time, so the first test can wait up to about 75 s.
 */
package com.welsatix.lib.notifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.welsatix.lastknight.nok.UnityPlayerActivity;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final String MAIN = UnityPlayerActivity.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();

    // Waits out the service's first 60 s sleep. The second start must leave one thread polling.
    @Test
    public void pausedGameNotifiesWhenDueTapOpensItResumeStops() throws Exception {
        ActivityController<UnityPlayerActivity> c = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        c.get().RegisterLocalNotification(7, 2, System.currentTimeMillis() + 1000, "Title", "Msg", "");
        c.pause();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocalNotificationService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        // The extra is saved to the preferences named after the package, unchanged and under the
        // same key.
        assertEquals(started.getStringExtra("notification_json"), app.getSharedPreferences(
                app.getPackageName(), 0).getString("notification_json", null));
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        // Polls up to 300 times at 250 ms, 75 s in all, until a notification shows, then waits one
        // more second so a second polling thread would also have had time to log.
        for (int i = 0; i < 300 && nm.size() == 0; i++) Thread.sleep(250);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("LNService").stream().filter(l -> l.msg.equals("run for trigger")).count());
        Notification n = nm.getNotification(7);
        assertEquals("Msg", n.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent must target the activity whose name was handed to the service.
        assertEquals(MAIN, shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        c.resume();
        assertEquals(LocalNotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void registerConvertsMinutesRefusesPastTimeAndUpdatesSameId() throws Exception {
        ActivityController<UnityPlayerActivity> c = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity a = c.get();
        long future = System.currentTimeMillis() + 3_600_000;
        // Of these calls, id 2 is dropped since 1000 ms since the epoch is past, and the second id
        // 1 call replaces the first in place; type 1 minutes are stored as ms, 5 giving 300000.
        a.RegisterLocalNotification(1, 1, 30, "t", "m", "");
        a.RegisterLocalNotification(2, 2, 1000, "t", "m", "");
        a.RegisterLocalNotification(3, 2, future, "t", "m", "");
        a.RegisterLocalNotification(1, 1, 5, "t2", "m", "");
        c.pause();
        JSONArray items = new JSONArray(shadowOf(app).getNextStartedService().getStringExtra("notification_json"));
        assertEquals(2, items.length());
        assertEquals("t2", items.getJSONObject(0).getString("title"));
        assertEquals(5 * 60_000, items.getJSONObject(0).getLong("trigger_time"));
        assertEquals(future, items.getJSONObject(1).getLong("trigger_time"));
    }

    @Test
    public void nullIntentRestartRebuildsFromPrefsAndKeepsRelativeTimesFixed() throws Exception {
        LocalNotificationService s = Robolectric.buildService(LocalNotificationService.class).create().get();
        // With nothing saved yet, a start without an intent has nothing to resume and returns
        // START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(null, 0, 1));
        LocalNotificationItem item = new LocalNotificationItem();
        item.UpdateItem(1, 1, "t", "m", 0, 3_600_000);
        LocalNotificationService.StartLocalNotification(app, Collections.singletonList(item), MAIN);
        Robolectric.buildService(LocalNotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).destroy();
        // Once an item an hour out is saved, a start without an intent rebuilds it and returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 2));
        s.onDestroy();
        // A type 1 item only 50 ms out; if the restart counted the 50 ms again from its own start,
        // the item would still be pending.
        item.UpdateItem(1, 1, "t", "m", 0, 50);
        LocalNotificationService.StartLocalNotification(app, Collections.singletonList(item), MAIN);
        Robolectric.buildService(LocalNotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).destroy();
        Thread.sleep(100); // the item is due by now, so a restart has nothing left to schedule
        s = Robolectric.buildService(LocalNotificationService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(null, 0, 1));
    }

    @Test
    public void itemWithMissingFieldIsRefusedAndLeftUnchanged() throws Exception {
        // Names and values are unquoted, which org.json's parser accepts.
        JSONObject json = new JSONObject("{id:4,type:2,title:t,message:m,icon_id:0,trigger_time:9}");
        LocalNotificationItem item = new LocalNotificationItem();
        assertTrue(item.FromJsonObject(json));
        json.put("id", 5).remove("message");
        // The read fails on the missing message, and id must still be 4, not 5, since UpdateItem
        // runs only after every field is read.
        assertFalse(item.FromJsonObject(json));
        assertEquals(4, item.id);
    }
}
