/*
 * Holds dialog helpers. GenericAlertDialog builds an AlertDialog from a title, a message and up to
 * three button labels set before it is shown. Every button reports to the single listener given to
 * newInstance, and a text left null drops that part of the dialog. The fragment is retained across
 * configuration changes, and its cancelable flag is applied to the dialog in onStart.
 */
package com.obnomex.baseapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class Dialogs {

    public static class GenericAlertDialog extends DialogFragment {

        /**
         * Receives clicks from all three buttons; the which argument of its callback tells them
         * apart.
         */
        private DialogInterface.OnClickListener listener;
        /**
         * Defaults to true and is applied to the created dialog in onStart, not through the
         * builder.
         */
        private boolean cancelable = true;
        private String title = null;
        private String message = null;
        private String positiveText = null;
        private String neutralText = null;
        private String negativeText = null;

        public static GenericAlertDialog newInstance(DialogInterface.OnClickListener listener) {
            GenericAlertDialog dialog = new GenericAlertDialog();
            dialog.listener = listener;

            return dialog;
        }

        public void setDialogCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setNegativeText(String text) {
            this.negativeText = text;
        }

        public void setNeutralText(String text) {
            this.neutralText = text;
        }

        public void setPositiveText(String text) {
            this.positiveText = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * The texts are read when the dialog is built, so the text setters only take effect if
         * called before the dialog is created.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setRetainInstance(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (positiveText != null) {
                builder.setPositiveButton(positiveText, listener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, listener);
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, listener);
            }

            if (message != null) {
                builder.setMessage(message);
            }

            if (title != null) {
                builder.setTitle(title);
            }

            return builder.create();
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();

            // For a retained fragment, clearing the dismiss message keeps the destruction of the
            // view on a configuration change from reporting a dismissal of a dialog that will be
            // rebuilt.
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }

            super.onDestroyView();
        }

        @Override
        public void onStart() {
            super.onStart();

            // getDialog can return null when no dialog was created, and the catch covers that
            // case.
            try {
                getDialog().setCancelable(cancelable);
            } catch (Exception exc) {

            }
        }
    }
}
