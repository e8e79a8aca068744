/*
 * A dialog button listener that dismisses its dialog whichever button was pressed.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;

/** The OK of a page's popup message over the main screen: closes it. */
public class PopupDialogListener implements DialogInterface.OnClickListener {
    public PopupDialogListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
