package com.obnomex.p4p;

/** Features the backend config switches on by param. */
public class AppFeatures {

    /** Article images by their full URL (param "useAbsoluteImageUrls"), else from the folder. */
    public static boolean useAbsoluteImageUrls() {
        return "true".equals(AppConfig.instance.getParam("useAbsoluteImageUrls"));
    }
}
