/*
 * Declares the single refresh hook a page implements to rebuild its view on request.
 */
package com.obnomex.uilib.clouddialog;

/** One page of a NavigationViewContainer: it rebuilds its view when asked (e.g. after rotation). */
public abstract class NavigationEntry {

    public abstract void refresh();
}
