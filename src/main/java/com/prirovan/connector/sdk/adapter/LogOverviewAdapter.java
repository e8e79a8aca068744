/*
 * Shows a list of log files as rows and keeps the set of checked files across rebinds and list
 * refreshes. Tapping a name reports the file to the click listener. Toggling a check box updates
 * the selection set and then tells the selection listener. selectFiles and toggleSelectAll change
 * the set in bulk without telling that listener. Both listeners are optional and are checked for
 * null when an event fires.
 */
package com.prirovan.connector.sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of log files: a check box to select the file, its name to open it.
 */
public class LogOverviewAdapter extends RecyclerView.Adapter<LogOverviewAdapter.LogViewHolder> {

    public interface OnLogClickListener {
        void onLogClicked(File file);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(File file, boolean isChecked);
    }

    /**
     * Replaced wholesale by initLogFiles; it starts empty, so getItemCount is 0 before any files
     * arrive.
     */
    private List<File> logFiles = new ArrayList<>();
    private final Set<File> selectedFiles = new HashSet<>();
    private OnLogClickListener onLogClickListener;
    private OnSelectionChangeListener onSelectionChangeListener;

    public void setOnLogClickListener(OnLogClickListener listener) {
        onLogClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        onSelectionChangeListener = listener;
    }

    public void initLogFiles(List<File> files) {
        // Keeps the caller's list itself, not a copy. retainAll then drops selections for files no
        // longer listed: selected {a, b} with the new list [b, c] leaves {b}.
        logFiles = files;
        selectedFiles.retainAll(files);
        notifyDataSetChanged();
    }

    /**
     * Replaces rather than merges: selecting {c} after {a, b} leaves only {c}.
     */
    public void selectFiles(Set<File> files) {
        selectedFiles.clear();
        selectedFiles.addAll(files);
        notifyDataSetChanged();
    }

    public void toggleSelectAll(boolean selectAll) {
        selectedFiles.clear();
        if (selectAll) {
            selectedFiles.addAll(logFiles);
        }
        notifyDataSetChanged();
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sdk_item_log_file, parent, false));
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, int position) {
        final File file = logFiles.get(position);
        holder.name.setText(file.getName());
        // A recycled holder still carries the previous row's listener. Clearing it first stops
        // setChecked from adding or removing the old row's file and from firing a spurious
        // selection event.
        holder.selected.setOnCheckedChangeListener(null);
        holder.selected.setChecked(selectedFiles.contains(file));
        holder.selected.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                selectedFiles.add(file);
            } else {
                selectedFiles.remove(file);
            }
            if (onSelectionChangeListener != null) {
                onSelectionChangeListener.onSelectionChanged(file, isChecked);
            }
        });
        holder.name.setOnClickListener(v -> {
            if (onLogClickListener != null) {
                onLogClickListener.onLogClicked(file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return logFiles.size();
    }

    static class LogViewHolder extends RecyclerView.ViewHolder {
        final CheckBox selected;
        final TextView name;

        LogViewHolder(View itemView) {
            super(itemView);
            selected = itemView.findViewById(R.id.sdk_log_file_selected);
            name = itemView.findViewById(R.id.sdk_log_file_name);
        }
    }
}
