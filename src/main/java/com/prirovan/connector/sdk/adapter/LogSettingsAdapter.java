/*
 * Turns a C1LogSettings into a list of rows: the overall logging switch first, then one row per
 * target, then a final "add target" button. The adapter copies the settings in init and only
 * reports user actions to its listeners. It never changes its own values in response, so the shown
 * state changes only when init is called again with new settings.
 */
package com.prirovan.connector.sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The log settings as rows: logging on/off, one row per target (on/off, remove), and "add target".
 */
public class LogSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row view types. The settings and target rows share one layout but are kept as separate
     * types.
     */
    private static final int TYPE_SETTINGS = 0;
    private static final int TYPE_TARGET = 1;
    private static final int TYPE_ADD = 2;

    public interface LogSettingsInteractionListener {
        void onLoggingEnabledChanged(boolean enabled);
    }

    public interface LogTargetInteractionListener {
        void onTargetEnabledChanged(C1LogTarget target, boolean enabled);

        void onTargetRemoved(C1LogTarget target);
    }

    public interface OnAddTargetClickListener {
        void onAddTargetClicked();
    }

    private boolean loggingEnabled;
    private List<C1LogTarget> targets = new ArrayList<>();
    private LogSettingsInteractionListener settingsListener;
    private LogTargetInteractionListener targetListener;
    private OnAddTargetClickListener addTargetClickListener;

    public LogSettingsAdapter(C1LogSettings settings) {
        init(settings);
    }

    public void init(C1LogSettings settings) {
        loggingEnabled = settings.isEnabled();
        // A copy, so later changes to the settings' own list do not shift positions until init
        // runs again.
        targets = new ArrayList<>(settings.getTargets());
        notifyDataSetChanged();
    }

    public void setLogSettingsInteractionListener(LogSettingsInteractionListener listener) {
        settingsListener = listener;
    }

    public void setLogTargetInteractionListener(LogTargetInteractionListener listener) {
        targetListener = listener;
    }

    public void setAddTargetClickListener(OnAddTargetClickListener listener) {
        addTargetClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the settings row, positions 1 to targets.size() are targets, and the
        // position after them is the add row. With two targets, 0 is settings, 1 and 2 are
        // targets, and 3 is add.
        return position == 0 ? TYPE_SETTINGS : position <= targets.size() ? TYPE_TARGET : TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        // One settings row plus one add row around the targets, so an empty target list still
        // gives 2 rows.
        return targets.size() + 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Settings and target rows both use the target layout; the settings row hides the remove
        // button when bound.
        int layout = viewType == TYPE_ADD ? R.layout.sdk_item_log_add_target : R.layout.sdk_item_log_target;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View row = holder.itemView;
        if (getItemViewType(position) == TYPE_ADD) {
            Button add = row.findViewById(R.id.sdk_log_add_target);
            add.setOnClickListener(v -> {
                if (addTargetClickListener != null) {
                    addTargetClickListener.onAddTargetClicked();
                }
            });
            return;
        }
        TextView title = row.findViewById(R.id.sdk_log_target_title);
        Switch enabled = row.findViewById(R.id.sdk_log_target_enabled);
        Button remove = row.findViewById(R.id.sdk_log_target_remove);
        // Cleared before setChecked, so binding the stored value does not report a change to the
        // listener left over from the row's previous binding.
        enabled.setOnCheckedChangeListener(null);
        if (getItemViewType(position) == TYPE_SETTINGS) {
            title.setText(R.string.sdk_logging_enabled);
            enabled.setChecked(loggingEnabled);
            remove.setVisibility(View.GONE);
            enabled.setOnCheckedChangeListener((button, isChecked) -> {
                if (settingsListener != null) {
                    settingsListener.onLoggingEnabledChanged(isChecked);
                }
            });
        } else {
            // Minus one because position 0 is the settings row. The title joins the target's type
            // and level strings with " · ".
            final C1LogTarget target = targets.get(position - 1);
            title.setText(row.getContext().getString(target.getType().getStringRes()) + " · "
                    + row.getContext().getString(target.getLevel().getStringRes()));
            enabled.setChecked(target.isEnabled());
            remove.setVisibility(View.VISIBLE);
            enabled.setOnCheckedChangeListener((button, isChecked) -> {
                if (targetListener != null) {
                    targetListener.onTargetEnabledChanged(target, isChecked);
                }
            });
            remove.setOnClickListener(v -> {
                if (targetListener != null) {
                    targetListener.onTargetRemoved(target);
                }
            });
        }
    }
}
