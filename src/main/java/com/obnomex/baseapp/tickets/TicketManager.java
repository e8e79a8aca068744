/*
 * Describes the backend session in one line of text: "no session" when there is none, otherwise
 * its validity followed by its entitlement ids.
 */
package com.obnomex.baseapp.tickets;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;

/** The tickets (entitlements) the backend session grants, for the feedback mail. */
public class TicketManager {
    private static final TicketManager instance = new TicketManager();

    public static TicketManager getInstance() {
        return instance;
    }

    public String getTicketSummary() {
        Session session = App.get().getSession();
        return session == null ? "no session" : "session " + (session.isValid() ? "valid" : "invalid") + ", entitlements "
                + session.getEntitlements().getIds();
    }
}
