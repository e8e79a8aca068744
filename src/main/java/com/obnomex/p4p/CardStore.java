package com.obnomex.p4p;

/** The kiosk's cards that a config may come with. */
public class CardStore {

    /** One card of the kiosk. */
    public static class Card {
    }
}
