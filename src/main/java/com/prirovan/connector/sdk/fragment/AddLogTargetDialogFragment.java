/*
 * Modal dialog for creating a log target from a switch and two spinners. onCreateView inflates the
 * layout, binds the views, wires the buttons and makes the dialog non-cancelable, in that order.
 * The add button builds a C1LogTarget and passes it to the listener registered through
 * setOnAddC1LogTargetListener, then closes.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogTarget;

public class AddLogTargetDialogFragment extends DialogFragment {

    private Switch enabledSwitch;
    private Spinner typeSpinner;
    private Spinner levelSpinner;
    private Button abortButton;
    private Button addButton;

    private OnAddC1LogTargetListener addCallback;

    public interface OnAddC1LogTargetListener {
        void addC1LogTarget(C1LogTarget target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.sdk_dialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_add_log_target, container, false);

        bindViews(view);
        init();
        // Runs after init, so both calls use the dialog already tied to this fragment.
        initDialogBehaviour();

        return view;
    }

    private void bindViews(View view) {
        enabledSwitch = view.findViewById(R.id.add_log_target_switch);
        typeSpinner = view.findViewById(R.id.add_log_target_type_spinner);
        levelSpinner = view.findViewById(R.id.add_log_target_level_spinner);
        abortButton = view.findViewById(R.id.add_log_target_abort);
        addButton = view.findViewById(R.id.add_log_target_add);
    }

    private void init() {
        getDialog().setTitle(R.string.add_log_target_title);

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener the button only dismisses, and no target is
                // created.
                if (addCallback != null) {
                    // valueOf needs each spinner item's text to match an enum constant name
                    // exactly; any other text throws IllegalArgumentException.
                    C1LogTarget.C1LogType logType = C1LogTarget.C1LogType.valueOf(typeSpinner.getSelectedItem().toString());
                    C1LogTarget.C1LogLevel logLevel = C1LogTarget.C1LogLevel.valueOf(levelSpinner.getSelectedItem().toString());
                    boolean isEnabled = enabledSwitch.isChecked();

                    addCallback.addC1LogTarget(new C1LogTarget(logLevel, logType, isEnabled));
                }

                dismiss();
            }
        });
    }

    /**
     * Blocks back-press and outside-touch cancellation, so the dialog closes only through the
     * abort or add button.
     */
    public void initDialogBehaviour() {
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * Must be set before the add button is pressed, or the new target is dropped.
     */
    public void setOnAddC1LogTargetListener(OnAddC1LogTargetListener callback) {
        this.addCallback = callback;
    }

}
