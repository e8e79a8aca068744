/*
 * Value object for one in-app message, built from backend JSON or from a Parcel. fromJson needs an
 * "id" and throws without one; a missing type becomes "TEXT" and missing content an empty string.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.Backend;

import org.json.JSONObject;

/** A message from the backend: type "HTML" (content is HTML, or url a page) or plain text; "COUPON" carries a code. */
public class InappMessage implements Parcelable {

    protected final String id;
    protected final String type;
    protected final String url;
    protected final String content;

    public InappMessage(String id, String type, String url, String content) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.content = content;
    }

    public static InappMessage fromJson(JSONObject o) throws Exception {
        // Unlike type and content, url is read through Backend.string rather than given a default
        // here.
        return new InappMessage(o.getString("id"), o.optString("type", "TEXT"), Backend.string(o, "url"), o.optString("content", ""));
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in field order; createFromParcel reads in the same order because Java evaluates
        // constructor arguments left to right, so changing one means changing the other.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(content);
    }

    /**
     * Lets a message travel in intents and bundles.
     */
    public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>() {
        @Override
        public InappMessage createFromParcel(Parcel in) {
            return new InappMessage(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };
}
