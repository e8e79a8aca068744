/*
 * Built only by fromJson from the session answer; other code sets the issue filter afterwards.
 * Missing fields give defaults: valid is false, token and user id are null, and there are no
 * entitlements.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.MessageState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/** The user's side of the backend session: validity, message state and entitlements. */
public class Session {

    public static class UserData {
        protected MessageState messageState;

        public MessageState getMessageState() {
            return messageState;
        }
    }

    /** Product or app ids the account may read. */
    public static class Entitlements {
        /**
         * Filled only by fromJson, and open to changes through getIds.
         */
        protected final Set<String> ids = new HashSet<>();

        /** The id when entitled, else null. */
        public Object find(String id) {
            // Returns the id itself, so a non-null result means entitled. For example, find("p1")
            // gives "p1" when it is listed and null otherwise.
            return ids.contains(id) ? id : null;
        }

        public Set<String> getIds() {
            // Returns the live set, so changes through it change this session's entitlements.
            return ids;
        }
    }

    protected boolean valid;
    protected String token;
    protected String userId;
    protected final UserData userData = new UserData();
    protected final Entitlements entitlements = new Entitlements();
    protected IssueAccessFilter issueFilter;

    public static Session fromJson(JSONObject o) {
        Session s = new Session();
        s.valid = o.optBoolean("valid", false);
        s.token = Backend.string(o, "token");
        s.userId = Backend.string(o, "userId");
        // When "messageState" is absent, MessageState.fromJson receives null.
        s.userData.messageState = MessageState.fromJson(o.optJSONObject("messageState"));
        JSONArray ids = o.optJSONArray("entitlements");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // optString turns a number entry into its string form, for example 5 into "5".
            s.entitlements.ids.add(ids.optString(i));
        }
        return s;
    }

    public boolean isValid() {
        return valid;
    }

    /** The backend session's token; null without one. */
    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public UserData getUserData() {
        return userData;
    }

    /** Which of the session's issues the app releases (null: all). */
    public IssueAccessFilter getIssueFilter() {
        return issueFilter;
    }

    public void setIssueFilter(IssueAccessFilter issueFilter) {
        this.issueFilter = issueFilter;
    }

    public Entitlements getEntitlements() {
        return entitlements;
    }
}
