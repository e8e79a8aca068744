/*
 * Shows a frameless info popup that neither the back key nor an outside touch can cancel, so it
 * closes only when it is dismissed from code, for example by its close button. Once dismissed, the
 * fragment removes itself from its fragment manager. On each resume, the window is stretched to
 * full width and sized to the height of its content.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.P4PDialogFragment;

import de.tortano.epaper.android.uni.R;

public class TMGSSearchInfoDialogFragment extends P4PDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog frame, and theme 0 lets the framework pick the default
        // theme for that style.
        int style = STYLE_NO_FRAME, theme = 0;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);

        // The close button is wired through setDismissOnClick with the inflated root and the
        // button's id.
        setDismissOnClick(rootView, R.id.p4p_tmgs_popup_close_btn);

        return rootView;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getFragmentManager returns null once the fragment is detached, so the removal is only
        // attempted while it is still attached.
        if (getFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a frame the window takes the popup's width across the screen.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
