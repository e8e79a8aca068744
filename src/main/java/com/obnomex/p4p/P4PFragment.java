/*
 * Fragment base with null-tolerant helpers that look up child views by id and set their
 * visibility, plus accessors for the hosting activity and keyboard hiding. Single-view helpers
 * return false when the container or view is missing; the multi-id helpers skip missing views and
 * return true whenever a container and at least one id were given.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PFragmentBase;

/**
 * Base fragment with helpers for showing and hiding views.
 */
public class P4PFragment extends P4PFragmentBase {


    // Makes a view invisible while keeping its layout space
    public final boolean hideView(View container, int id) {

        if (container == null) {
            return false;
        }

        View v = container.findViewById(id);

        if (v == null) {
            return false;
        }

        v.setVisibility(View.INVISIBLE);

        return true;
    }

    /**
     * GONE also frees the view's layout space, unlike hideView.
     */
    public final boolean goneView(View container, int id) {

        if (container == null) {
            return false;
        }

        View v = container.findViewById(id);

        if (v == null) {
            return false;
        }

        v.setVisibility(View.GONE);

        return true;
    }


    /**
     * Returns true even if none of the ids resolved to a view.
     */
    public final boolean hideViews(View container, int... id) {

        if ((container == null) || (id.length == 0)) {
            return false;
        }

        for (int i = 0; i < id.length; i++) {
            View v = container.findViewById(id[i]);

            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }

        return true;
    }

    public final boolean showView(View container, int id) {

        if (container == null) {
            return false;
        }

        View v = container.findViewById(id);

        if (v == null) {
            return false;
        }

        v.setVisibility(View.VISIBLE);

        return true;
    }

    public final boolean showViews(View container, int... id) {

        if ((container == null) || (id.length == 0)) {
            return false;
        }

        for (int i = 0; i < id.length; i++) {
            View v = container.findViewById(id[i]);

            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        return true;
    }

    /**
     * False while the fragment is being removed, even if it is still resumed.
     */
    public boolean isFragmentActive() {
        return this.isResumed() && !this.isRemoving();
    }

    public P4PActivity getP4PActivity() {
        // The cast assumes the host is a P4PActivity; another host type throws ClassCastException,
        // and a detached fragment yields null.
        return (P4PActivity)getActivity();
    }

    // Hide the keyboard if required
    public void hideKeyboard(View v) {

        // Failures such as having no attached activity are swallowed, so the call then does
        // nothing.
        try {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
        catch(Throwable t) {

        }

    }

}
