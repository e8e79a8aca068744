/*
 * An immutable pair of a user id and a push tag, both fixed at construction and neither checked
 * for null.
 */
package com.obnomex.baseapp.connector;

/** A profile of the account: its user id and the push tag it is reached under. */
public class UserProfile {
    private final String userId;
    private final String pushTag;

    public UserProfile(String userId, String pushTag) {
        this.userId = userId;
        this.pushTag = pushTag;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushTag() {
        return pushTag;
    }
}
