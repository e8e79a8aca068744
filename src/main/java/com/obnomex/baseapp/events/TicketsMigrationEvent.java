package com.obnomex.baseapp.events;

/** The tickets migration finished. */
public class TicketsMigrationEvent {
    public static final String EVENT_NAME = "evTicketsMigration";
}
