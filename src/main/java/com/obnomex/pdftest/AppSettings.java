/*
 * Holds the app's build settings in a static instance that load creates; current stays null until
 * then. Every URL field is built from serverUrl when the object is constructed, so the system
 * property must be set before load, and changing serverUrl afterwards leaves the derived URLs
 * unchanged.
 */
package com.obnomex.pdftest;

import java.util.Locale;

/**
 * The pdftest app's build settings. The backend is the machine's own stand-in server at
 * 127.0.0.1:8642 unless the system property p4p.server names another URL.
 */
public class AppSettings {

    public static AppSettings current;

    public String appId = "P4PDemoAndroid";
    public String serverUrl = System.getProperty("p4p.server", "http://127.0.0.1:8642/");
    /**
     * Plain concatenation, so a server property needs a trailing slash for these to read as paths.
     */
    public String shopUrl = serverUrl + "shop";
    public String issueListUrl = serverUrl + "issuelist/";
    public String archiveUrl = serverUrl + "archive";
    public String imprintUrl = serverUrl + "imprint";
    public String privacyUrl = serverUrl + "privacy";
    public String termsUrl = serverUrl + "terms";
    public String helpUrl = serverUrl + "help";
    public String contactUrl = serverUrl + "contact";
    public String faqUrl = serverUrl + "faq";
    public String shareUrl = serverUrl + "share";
    public String updateUrl = serverUrl + "update";
    public String flavor = "pdftest";
    public String buildId = "pdftest-1";
    public Locale locale = Locale.GERMANY;

    public static void load() {
        current = new AppSettings();
    }
}
