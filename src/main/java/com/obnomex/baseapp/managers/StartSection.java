/*
 * Two modes, each tied to the fixed code string that serves as its stored form.
 */
package com.obnomex.baseapp.managers;

/** The mode the main screen starts in; its code is what the settings store. */
public enum StartSection {
    E_PAPER("ePaper"), ONLINE("online");

    private final String code;

    StartSection(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
