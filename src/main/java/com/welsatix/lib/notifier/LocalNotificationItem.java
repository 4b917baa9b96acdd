package com.welsatix.lib.notifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local notification. type 1: trigger_time is a span from the service's start, type 2: an
 * absolute time in ms.
 */
public class LocalNotificationItem {
    public int id;
    public int type;
    public String title;
    public String message;
    public int icon_id;
    public long trigger_time;
    public boolean triggered;

    public void UpdateItem(int id, int type, String title, String message, int iconId, long triggerTime) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.message = message;
        this.icon_id = iconId;
        this.trigger_time = triggerTime;
        this.triggered = false;
    }

    /**
     * Returns an empty object when the item can't be written.
     */
    public JSONObject ToJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("type", type);
            obj.put("title", title);
            obj.put("message", message);
            obj.put("icon_id", icon_id);
            obj.put("trigger_time", trigger_time);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
        return obj;
    }

    /**
     * Returns false when a field is missing; the item is then left unchanged.
     */
    public boolean FromJsonObject(JSONObject obj) {
        try {
            UpdateItem(obj.getInt("id"), obj.getInt("type"), obj.getString("title"),
                    obj.getString("message"), obj.getInt("icon_id"), obj.getLong("trigger_time"));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
