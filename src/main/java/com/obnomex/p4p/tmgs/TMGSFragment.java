/*
 * Keeps, under the instance lock, the set of selected Bookmark observers: updateObserver adds or
 * removes one, a duplicate counts once, and onSelectionChanged is left to subclasses.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;

public abstract class TMGSFragment extends P4PFragment {

    protected HashSet<Bookmark> observers = new HashSet<>();
    protected boolean enabled = false;

    public synchronized void updateObserver(Bookmark observer, boolean selected) {

        if (selected) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    public abstract void onSelectionChanged(int observersCount);
}
