/*
 * Carries one flag fixed at construction; UserAccount builds it from isSubscriber, so a ticket
 * does not follow later changes in access.
 */
package com.obnomex.baseapp.tickets;

/** The account's reading ticket: valid while the account is entitled to the e-paper. */
public class Ticket {
    private final boolean valid;

    public Ticket(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
