/*
 * Shows a list of Bookmark rows as plain text views and, in the fragment's delete mode, turns taps
 * into selection changes. Each bind reads the fragment's enabled flag and its observers set, so a
 * row's selected look and its tap action follow the fragment's state at the time of binding. The
 * caller fills items and has to notify the adapter itself.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of bookmarks: the headline, and the text unless headersOnly. In the fragment's delete mode
 * a tap selects or deselects a row (shown as the selected state).
 */
public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.Row> {

    public boolean headersOnly;
    public final List<Bookmark> items = new ArrayList<>();
    protected final TMGSFragment fragment;

    public BookmarksAdapter(TMGSFragment fragment) {
        this.fragment = fragment;
    }

    static class Row extends RecyclerView.ViewHolder {
        Row(TextView view) {
            super(view);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(16, 12, 16, 12);
        return new Row(view);
    }

    @Override
    public void onBindViewHolder(Row holder, int position) {
        final Bookmark bookmark = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(headersOnly ? bookmark.headline : bookmark.headline + "\n" + bookmark.text);
        // Membership in the fragment's observers set decides the row's state; outside delete mode
        // a row is never shown as selected.
        final boolean selected = fragment.observers.contains(bookmark);
        view.setSelected(fragment.enabled && selected);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.enabled) {
                    // Flips the state read at bind time, then reports the new number of observers
                    // to the fragment.
                    fragment.updateObserver(bookmark, !selected);
                    fragment.onSelectionChanged(fragment.observers.size());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
