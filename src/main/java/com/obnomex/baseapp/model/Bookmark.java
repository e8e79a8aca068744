/*
 * Wraps a bookmark's id and raw content, parsing the content once into JSON for the getters.
 * Content that is not a JSON object leaves an empty object, so the title and subtitle come back as
 * "" and the URL as null.
 */
package com.obnomex.baseapp.model;

import org.json.JSONObject;

/**
 * An online bookmark of the user: the connector backend's bookmark id and content, the content
 * being the bookmarked article as JSON ("title", "subtitle", "url").
 */
public class Bookmark {

    protected final String id;
    protected final String content;
    protected final JSONObject json;

    public Bookmark(String id, String content) {
        this.id = id;
        this.content = content;
        JSONObject parsed;
        try {
            parsed = new JSONObject(content);
        } catch (Exception e) {
            // Falling back instead of throwing lets a bookmark with malformed content still be
            // created and listed.
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getSubtitle() {
        return json.optString("subtitle");
    }

    public String getUrl() {
        return json.optString("url", null);
    }
}
