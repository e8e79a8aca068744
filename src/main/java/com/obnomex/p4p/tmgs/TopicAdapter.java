package com.obnomex.p4p.tmgs;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The topic monitor's topics, one name each in a horizontal row. */
public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final List<String> topics = new ArrayList<>();
    protected final TMGSTopicMonitorFragment fragment;

    public TopicAdapter(TMGSTopicMonitorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(16, 12, 16, 12);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(topics.get(position));
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }
}
