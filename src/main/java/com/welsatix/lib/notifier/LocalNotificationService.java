/*
 * Runs a service that shows scheduled local notifications. StartLocalNotification turns the items
 * into a JSON array and starts the service with it and the name of an activity class.
 * onStartCommand parses the items, turns relative times into absolute ones and drops those already
 * past. It saves the result to shared preferences and starts one worker thread. The thread wakes
 * once a minute, fires each item whose time has passed through Notifier, and stops the service
 * when none remain. A start with a null intent or a FromReceiver flag rebuilds the list from the
 * saved copy.
 */
package com.welsatix.lib.notifier;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welsatix.lib.SystemTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService extends Service {
    private static final String TAG = "LNService";
    private static final String HANDLER_TOKEN = "666";
    public static int SERVICE_ID = 666;
    /**
     * Polling interval of 60000 ms, so a notification fires up to about a minute after its trigger
     * time.
     */
    private static final long SLEEP_PERIOD = 60000L;
    private Class mMainActivityClass;

    private static final String FIELD_NOTIFICATION = "notification_json";
    private static final String FIELD_CLASS = "activity_class";

    /**
     * Filled on the main thread in onStartCommand and read by the worker thread; the join before
     * refilling keeps the two from touching it at once.
     */
    private List<LocalNotificationItem> mNotificationList;
    private Handler mHandler;
    private Thread mThread;
    /**
     * Loop flag of the worker thread; cleared by stopHandler and by the thread itself when it
     * ends.
     */
    private boolean mIsRunning;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        Context context = getApplicationContext();
        Log.i(TAG, "onStartCommand: appcontext:" + context);
        String jsonStr = null;
        String mainActivityPath = null;
        // FromReceiver defaults to false, so this branch is taken only for an explicit true or a
        // system restart with a null intent.
        if (intent == null || intent.getBooleanExtra("FromReceiver", false)) {
            // restarted by the system or by the receiver: restore the persisted state
            jsonStr = SystemTools.GetSharedPrefsString(FIELD_NOTIFICATION, context);
            if (jsonStr == null) {
                Log.e(TAG, "onStartCommand intent null sharedprefs noti null!");
                return START_NOT_STICKY;
            }

            mainActivityPath = SystemTools.GetSharedPrefsString(FIELD_CLASS, context);
            if (mainActivityPath == null) {
                Log.e(TAG, "onStartCommand intent null sharedprefs class null!");
                return START_NOT_STICKY;
            }
        }else{
            jsonStr = intent.getStringExtra(FIELD_NOTIFICATION);
            mainActivityPath = intent.getStringExtra(FIELD_CLASS);
        }

        // A thread left from an earlier start is stopped first, so that only one thread reads the list.
        stopHandler();
        if (mThread != null) {
            try {
                // Waits for the interrupted thread to return, so the list is not cleared while it
                // is still being iterated.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mNotificationList == null) {
            mNotificationList = new ArrayList<>();
        }else{
            mNotificationList.clear();
        }

        long now = System.currentTimeMillis();
        try {
            JSONArray notifJsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < notifJsonArray.length(); i++) {
                JSONObject obj = notifJsonArray.getJSONObject(i);
                if (obj != null) {
                    LocalNotificationItem item = new LocalNotificationItem();
                    boolean ok = item.FromJsonObject(obj);
                    if (ok) {
                        // type 1: trigger time is relative to now, and is kept from here on as an
                        // absolute type 2 time
                        if (item.type == 1) {
                            // Example: with now = 1,000,000 and a type 1 item at 30,000, the item
                            // becomes type 2 with trigger_time 1,030,000.
                            item.trigger_time += now;
                            item.type = 2;
                        }
                        // Items due at or before now are dropped, so saved items whose time passed
                        // while the service was down are not fired late.
                        if (item.trigger_time > now) {
                            mNotificationList.add(item);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        try {
            mMainActivityClass = Class.forName(mainActivityPath);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // On an empty list nothing is saved and no thread runs; the earlier thread is already
        // stopped, and the previously saved copy stays in preferences.
        if (mNotificationList.size() == 0 || mMainActivityClass == null) {
            Log.e(TAG, "onStartCommand notificationlist or activityclass is not set!");
            return START_NOT_STICKY;
        }
        //persist changes, with absolute times, so that a restart neither shifts nor repeats an item
        JSONArray persisted = new JSONArray();
        for (LocalNotificationItem item : mNotificationList) {
            persisted.put(item.ToJsonObject());
        }
        SystemTools.SaveSharedPrefsString(FIELD_NOTIFICATION, persisted.toString(), context);
        SystemTools.SaveSharedPrefsString(FIELD_CLASS, mainActivityPath, context);

        Log.e(TAG, "onStartCommand start postAtTime");
        mIsRunning = true;
        // The thread sleeps first, so the earliest check comes one full period after the start.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsRunning) {
                    try {
                        Thread.sleep(SLEEP_PERIOD);
                    } catch (InterruptedException e) {
                        // stopped, or a later start took over the list and the service
                        return;
                    }
                    if (mNotificationList == null){
                        break;
                    }
                    Log.i(TAG, "run for trigger");
                    int leftCount = 0;

                    for (int i = 0; i < mNotificationList.size(); i++) {
                        LocalNotificationItem item = mNotificationList.get(i);
                        // triggered keeps an item from firing twice during this run; it is not
                        // written back to preferences.
                        if (!item.triggered) {
                            if (System.currentTimeMillis() > item.trigger_time) {
                                Log.e(TAG, "postAtTime triggered");
                                Notifier.TriggerNotify(mMainActivityClass, getApplicationContext(), item.id, item.title, item.message, item.icon_id);
                                item.triggered = true;
                            }else{
                                // Counts items still waiting; when it stays 0, every item has
                                // fired and the loop ends.
                                leftCount++;
                            }
                        }
                    }
                    if (leftCount == 0) {
                        break;
                    }
                }
                mIsRunning = false;
                // Stops the service only if no later start has come in meanwhile.
                stopSelf(startId);
            }
        });
        mThread.start();

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent that takes the restore branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // This clears the flag and wakes the thread from its sleep, so it ends at once.
        stopHandler();
        super.onDestroy();
    }

    private void stopHandler() {
        mIsRunning = false;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Stops the thread and the whole service, unlike stopSelf(startId), which yields to a later
     * start.
     */
    public void StopImpl() {
        stopHandler();
        stopSelf();
    }

    /**
     * Items that are null or that give an empty JSON object are skipped; if none remain, the
     * service is not started.
     */
    public static void StartLocalNotification(Context context, List<LocalNotificationItem> items, String classname) {
        if (items == null || items.size() == 0) {
            Log.e(TAG, "StartLocalNotification: nothing to register");
            return;
        }
        //convert objects to jsonstr
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            LocalNotificationItem item = items.get(i);
            if (item != null) {
                JSONObject obj = item.ToJsonObject();
                if (obj.length() > 0) {
                    jsonArray.put(obj);
                }
            }
        }
        if (jsonArray.length() == 0) {
            Log.e(TAG, "StartLocalNotification: jsonArray length 0");
            return;
        }
        String jsonStr = jsonArray.toString();

        Intent intent = new Intent(context, LocalNotificationService.class);
        intent.setAction("android.intent.action.RESPOND_VIA_MESSAGE");
        intent.putExtra("PackageName", context.getPackageName());
        // An explicit false sends onStartCommand down the branch that reads the items from the
        // intent.
        intent.putExtra("FromReceiver", false);
        intent.putExtra(FIELD_NOTIFICATION, jsonStr);
        intent.putExtra(FIELD_CLASS, classname);
        ComponentName cName = context.startService(intent);
        Log.i(TAG, "StartLocalNotification: " + cName);
    }

    public static void StopLocalNotification(Context context) {
        Intent intent = new Intent(context, LocalNotificationService.class);
        intent.putExtra("PackageName", context.getPackageName());
        // Stopping runs onDestroy, which ends the thread, but the saved preferences are kept, so a
        // later start flagged FromReceiver restores them.
        boolean ok = context.stopService(intent);
        Log.i(TAG, "StopLocalNotification: " + ok);
    }
}
