/*
 * Immutable pair of a share subject and share text, set once in the constructor and read back
 * through the two getters.
 */
package com.obnomex.baseapp.content;

/** What an online page shares: subject and text. */
public class ShareData {
    private final String subject;
    private final String text;

    public ShareData(String subject, String text) {
        this.subject = subject;
        this.text = text;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }
}
