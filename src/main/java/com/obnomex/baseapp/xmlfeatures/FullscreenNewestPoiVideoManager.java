/*
 * Keeps one video object in a static singleton; setVideo replaces it, and null clears it.
 */
package com.obnomex.baseapp.xmlfeatures;

/**
 * The video shown full screen over the newest issue; null while the app has none set up.
 * setVideo(null) drops the current one (MainActivity, when the app's data changed).
 */
public class FullscreenNewestPoiVideoManager {

    private static FullscreenNewestPoiVideoManager instance;

    protected Object video;

    public static FullscreenNewestPoiVideoManager getInstance() {
        return instance;
    }

    public void setVideo(Object video) {
        this.video = video;
    }
}
