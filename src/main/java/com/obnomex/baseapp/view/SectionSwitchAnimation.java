/*
 * Swaps the two views' visibility as soon as it is constructed, and carries a 300 ms fade from
 * transparent to opaque for the view it is started on.
 */
package com.obnomex.baseapp.view;

import android.view.View;
import android.view.animation.AlphaAnimation;

/** Switches from one part of the main screen to the other: the other part shows at once and fades in. */
public class SectionSwitchAnimation extends AlphaAnimation {

    public SectionSwitchAnimation(View from, View to) {
        super(0f, 1f);
        setDuration(300);
        from.setVisibility(View.GONE);
        to.setVisibility(View.VISIBLE);
    }
}
