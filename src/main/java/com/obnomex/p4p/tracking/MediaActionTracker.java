/*
 * A callback for opened media items; DefaultMediaActionTracker logs each one.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.media.ArticleRepository;

/**
 * Told when the reader opens a media item; inApp is true when the app itself shows it.
 */
public interface MediaActionTracker {
    void onItemOpened(ArticleRepository.MediaEntry item, boolean inApp);
}
