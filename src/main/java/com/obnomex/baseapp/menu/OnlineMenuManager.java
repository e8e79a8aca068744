/*
 * Publishes the side menu's online entries. The singleton's constructor subscribes to
 * "evAppInitDone", and each time the app finishes loading it parses the current "onlineMenu" param
 * into OnlineMenuItems and posts them. getMenuItems can also be called directly, and it parses the
 * param again on every call.
 */
package com.obnomex.baseapp.menu;

import com.obnomex.baseapp.events.OnlineItemLoadedEvent;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu's online entries, from the config param "onlineMenu" (a JSON array of {title,
 * icon, url}, {} for a spacer); posted as "evOnlineItemLoaded" whenever the app has loaded.
 */
public class OnlineMenuManager {
    public static final OnlineMenuManager INSTANCE = new OnlineMenuManager();

    private OnlineMenuManager() {
        EventBus.subscribe("evAppInitDone", new EventListener() {
            @Override
            public boolean onEvent(String name, Object data) {
                EventBus.post(OnlineItemLoadedEvent.EVENT_NAME, new OnlineItemLoadedEvent(getMenuItems()));
                return true;
            }
        });
    }

    /** Empty until the config is loaded. */
    public List<OnlineMenuItem> getMenuItems() {
        List<OnlineMenuItem> items = new ArrayList<>();
        try {
            String json = AppConfig.instance.getParam("onlineMenu");
            // A missing param yields an empty list. Malformed JSON or a non-object element is
            // caught below, and the items parsed before the failure are returned; for example, a
            // bad third element leaves the first two.
            JSONArray list = json == null ? new JSONArray() : new JSONArray(json);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                items.add(new OnlineMenuItem(Backend.string(o, "title"), Backend.string(o, "icon"), Backend.string(o, "url")));
            }
        } catch (Exception ignored) {
        }
        return items;
    }
}
