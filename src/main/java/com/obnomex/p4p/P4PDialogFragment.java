/*
 * Dialog fragment base whose setDismissOnClick makes a child view of the given view close the
 * dialog when tapped; a missing view is silently ignored.
 */
package com.obnomex.p4p;

import android.view.View;

import com.obnomex.p4p.compat.P4PDialogFragmentBase;

public class P4PDialogFragment extends P4PDialogFragmentBase {

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void setDismissOnClick(View v, int id) {
        try {
            v.findViewById(id).setOnClickListener(dismissClickListener);
        } catch(Throwable t) {

        }
    }

}
