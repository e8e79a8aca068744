/*
 * Lets subclasses choose a bottom placement: when getP4PActivity answers true, onStart widens the
 * dialog window to full width, wraps its height and pins it to the bottom.
 */
package com.obnomex.uilib;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * A popup dialog. Subclasses answer getP4PActivity() with true for the smartphone placement:
 * full width at the bottom of the screen; otherwise the dialog keeps its own size, centred.
 */
public class PositionableDialogFragment extends DialogFragment {

    public boolean getP4PActivity() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, and then nothing
        // changes.
        if (getDialog() != null && getP4PActivity()) {
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }
}
