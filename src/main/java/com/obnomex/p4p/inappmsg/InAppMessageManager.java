/*
 * Holds the session's message list, replaced whole by setMessages and copied on every read so
 * callers never share it; getNewMessages keeps those whose id the tracker has not recorded as
 * shown.
 */
package com.obnomex.p4p.inappmsg;

import java.util.ArrayList;
import java.util.List;

/** The in-app messages of the current session; the new ones are those not shown yet. */
public class InAppMessageManager {

    private static InAppMessageManager instance;

    protected final List<InappMessage> messages = new ArrayList<>();

    public static synchronized InAppMessageManager getInstance() {
        if (instance == null) {
            instance = new InAppMessageManager();
        }
        return instance;
    }

    public synchronized void setMessages(List<InappMessage> list) {
        messages.clear();
        messages.addAll(list);
    }

    /** A new list on each call (callers change it). */
    public synchronized ArrayList<InappMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized ArrayList<InappMessage> getNewMessages() {
        ArrayList<InappMessage> list = new ArrayList<>();
        for (InappMessage m : messages) {
            // Checked against the stored ids on each call, so a message marked shown drops out the
            // next time.
            if (!InappMessageTracker.getInstance().wasShown(m)) {
                list.add(m);
            }
        }
        return list;
    }
}
