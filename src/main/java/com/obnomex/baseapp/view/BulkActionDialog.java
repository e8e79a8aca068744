/*
 * Drives a list's delete mode through three buttons. bindViews must run before any click, since
 * setDeleteMode walks the view arrays it stores. Entering or leaving the mode clears the
 * selection, and rows toggle items in between. Confirm shows an alert whose positive button passes
 * a copy of the selection to onConfirm and then leaves the mode.
 */
package com.obnomex.baseapp.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.StringRes;

import com.obnomex.baseapp.base.BaseActivity;

import java.util.HashSet;

/**
 * Delete mode of a list: the delete button enters it (the views shownInMode appear, hiddenInMode
 * go), rows are selected while in it, cancel leaves it; confirm asks with an alert and hands the
 * selection and a progress dialog to onConfirm, then leaves delete mode.
 */
public abstract class BulkActionDialog implements View.OnClickListener {

    public BaseActivity activity;
    public boolean deleteMode;
    /**
     * Items are matched by equals and hashCode, so rows that bind equal objects share one
     * selection state.
     */
    protected final HashSet<Object> selection = new HashSet<>();
    protected final int title, message, confirmLabel, cancelLabel;
    protected View deleteButton, cancelButton, confirmButton;
    protected View[] shownInMode, hiddenInMode;

    public BulkActionDialog(BaseActivity activity, @StringRes int title, @StringRes int message, @StringRes int confirmLabel, @StringRes int cancelLabel) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.cancelLabel = cancelLabel;
    }

    /** Deletes the confirmed selection; the progress dialog is shown and dismissed by the task. */
    public abstract void onConfirm(HashSet<Object> items, ProgressDialog pd);

    public abstract void onModeChanged(boolean deleteMode);

    public boolean isSelected(Object item) {
        return selection.contains(item);
    }

    /** Selects an unselected item or unselects a selected one; returns whether it is selected now. */
    public boolean toggleSelection(Object item) {
        // remove returns true when the item was present, so one set operation both tests and
        // unselects.
        if (selection.remove(item)) {
            return false;
        }
        selection.add(item);
        return true;
    }

    public void bindViews(View delete, View cancel, View confirm, View[] shownInMode, View[] hiddenInMode) {
        deleteButton = delete;
        cancelButton = cancel;
        confirmButton = confirm;
        this.shownInMode = shownInMode;
        this.hiddenInMode = hiddenInMode;
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    protected void setDeleteMode(boolean mode) {
        // The selection is cleared both on entering and on leaving, so a new delete mode starts
        // empty.
        deleteMode = mode;
        selection.clear();
        for (View v : shownInMode) {
            v.setVisibility(mode ? View.VISIBLE : View.GONE);
        }
        for (View v : hiddenInMode) {
            v.setVisibility(mode ? View.GONE : View.VISIBLE);
        }
        // Subclasses are told after the views have switched visibility.
        onModeChanged(mode);
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            setDeleteMode(true);
        } else if (v == cancelButton || selection.isEmpty()) {
            setDeleteMode(false);
        } else {
            // Dismissing the alert with the negative button keeps delete mode and the selection,
            // so the user can adjust it and confirm again.
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A copy is handed over because setDeleteMode on the next line clears
                            // the selection; the set itself would be empty by the time onConfirm
                            // read it later.
                            onConfirm(new HashSet<>(selection), new ProgressDialog(activity));
                            setDeleteMode(false);
                        }
                    })
                    .setNegativeButton(cancelLabel, null).show();
        }
    }
}
