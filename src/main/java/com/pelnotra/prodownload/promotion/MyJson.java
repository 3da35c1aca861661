/*
 * Converts a JSON document with four top-level arrays into typed in-memory lists, and rebuilds
 * JSON from those lists. The constructor reads Promotion, Notify, Update and SettingOthers in that
 * order and appends each entry to its matching list. The first JSONException stops parsing and
 * sets error. Lists filled before the failure keep their entries. toString writes the current list
 * contents back under the same four keys, so a changed flag on an entry is carried into the new
 * text.
 */
package com.pelnotra.prodownload.promotion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJson {
    public static final String TAG_NAME = "name";
    public static final String TAG_PROMOTED = "promoted";
    public static final String TAG_PROMOTION = "Promotion";
    public static final String TAG_UPDATE = "Update";
    public static final String TAG_NOTIFICATION = "Notify";
    public static final String TAG_NOTIFICATED = "notificated";
    public static final String TAG_DESCRIPTION1 = "description1";
    public static final String TAG_DESCRIPTION2 = "description2";
    public static final String TAG_URL = "URL";
    public static final String TAG_OTHER = "SettingOthers";


    /**
     * This is an inner, non-static class, so each instance is tied to an enclosing MyJson.
     * promoted stays 0 unless the source entry carries the key.
     */
    public class Promote {
        public String name, description1, description2, url;
        public int promoted = 0;
    }

    /**
     * notificated defaults to false, so an entry without the key counts as not yet shown.
     */
    public class Notification {
        public String name, description1, description2, url;
        public boolean notificated = false;
    }

    public class Update {
        public String name, description1, description2, url;

    }


    /**
     * All four lists start empty and are only appended to by the constructor, in the same order
     * the entries appear in their source arrays.
     */
    public ArrayList<Promote> promotes = new ArrayList<Promote>();
    public ArrayList<Notification> notifications = new ArrayList<Notification>();
    public ArrayList<Update> updates = new ArrayList<Update>();
    public ArrayList<String> others = new ArrayList<String>();

    /**
     * This keeps the raw input exactly as passed in. toString builds fresh text from the lists and
     * never reads or updates this field.
     */
    public String json;

    /**
     * The constructor sets this to true when a required key is missing or a value has the wrong
     * type. A null input leaves it false.
     */
    public Boolean error = false;

    public MyJson(String json) {
        this.json = json;
        try {
            // Null input skips parsing entirely: all lists stay empty and error stays false.
            if (json != null) {
                JSONObject jsonObj = new JSONObject(json);
                // Getting data JSON Array nodes
                JSONArray array = jsonObj.getJSONArray(TAG_PROMOTION);
                // getString throws when name, description1, description2 or url is absent. That
                // aborts the whole parse, not just this entry.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    Promote promote = new Promote();
                    promote.name = c.getString(TAG_NAME);
                    promote.description1 = c.getString(TAG_DESCRIPTION1);
                    promote.description2 = c.getString(TAG_DESCRIPTION2);
                    promote.url = c.getString(TAG_URL);
                    // promoted is optional. When it is absent the value is 0, and an existing
                    // value is read as an int.
                    if (c.has(TAG_PROMOTED)) {
                        promote.promoted = c.getInt(TAG_PROMOTED);
                    } else {
                        promote.promoted = 0;
                    }
                    promotes.add(promote);
                }

                //Getting notifications data
                array = jsonObj.getJSONArray(TAG_NOTIFICATION);
                // Notify is required as well. If it is missing, the promotes list keeps its parsed
                // entries while error becomes true.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    Notification notification = new Notification();
                    notification.name = c.getString(TAG_NAME);
                    notification.description1 = c.getString(TAG_DESCRIPTION1);
                    notification.description2 = c.getString(TAG_DESCRIPTION2);
                    notification.url = c.getString(TAG_URL);
                    // notificated is optional and falls back to false. For example,
                    // {"notificated":true} marks the entry as already shown.
                    if (c.has(TAG_NOTIFICATED)) {
                        notification.notificated = c.getBoolean(TAG_NOTIFICATED);
                    } else {
                        notification.notificated = false;
                    }
                    notifications.add(notification);
                }

                //Getting update data
                array = jsonObj.getJSONArray(TAG_UPDATE);
                // Update entries carry only the four text fields and no flag.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    Update update = new Update();
                    update.name = c.getString(TAG_NAME);
                    update.description1 = c.getString(TAG_DESCRIPTION1);
                    update.description2 = c.getString(TAG_DESCRIPTION2);
                    update.url = c.getString(TAG_URL);
                    updates.add(update);
                }

                //Others
                array = jsonObj.getJSONArray(TAG_OTHER);
                // SettingOthers is a plain array of values, each read with getString.
                for (int i = 0; i < array.length(); i++) {
                    String c = array.getString(i);
                    others.add(c);
                }
            }
        } catch (final JSONException e) {
            // Callers must check error before trusting the lists, since they may be partly filled.
            e.printStackTrace();
            this.error = true;
        }
    }

    /**
     * This builds a new object holding the same four array keys the constructor reads, so feeding
     * the result back into the constructor gives equal lists.
     */
    @Override
    public String toString() {
        JSONObject object;
        try {
            object = new JSONObject();
            JSONArray array = new JSONArray();
            //Promotion
            for (Promote promote : promotes) {
                JSONObject child = new JSONObject();
                child.put(TAG_NAME, promote.name);
                child.put(TAG_DESCRIPTION1, promote.description1);
                child.put(TAG_DESCRIPTION2, promote.description2);
                child.put(TAG_URL, promote.url);
                // promoted is always written, even when it came from the default, so a round trip
                // turns an absent key into an explicit 0.
                child.put(TAG_PROMOTED, promote.promoted);
                array.put(child);
            }
            object.put(TAG_PROMOTION, array);

            //Update
            array = new JSONArray();
            for (Update update : updates) {
                JSONObject child = new JSONObject();
                child.put(TAG_NAME, update.name);
                child.put(TAG_DESCRIPTION1, update.description1);
                child.put(TAG_DESCRIPTION2, update.description2);
                child.put(TAG_URL, update.url);
                array.put(child);
            }
            object.put(TAG_UPDATE, array);

            //Notifications
            array = new JSONArray();
            for (Notification notification : notifications) {
                JSONObject child = new JSONObject();
                child.put(TAG_NAME, notification.name);
                child.put(TAG_DESCRIPTION1, notification.description1);
                child.put(TAG_DESCRIPTION2, notification.description2);
                child.put(TAG_URL, notification.url);
                // notificated is always written, so flags changed in memory survive being saved
                // and parsed again.
                child.put(TAG_NOTIFICATED, notification.notificated);
                array.put(child);
            }
            object.put(TAG_NOTIFICATION, array);

            //others
            array = new JSONArray();
            for (String s : others) {
                array.put(s);
            }

            object.put(TAG_OTHER, array);
            return object.toString();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        // This is reached only when a put throws, and callers then receive null instead of JSON
        // text.
        return null;
    }
}
