/*
 * Binds TMGSManager's topic list to text rows and turns taps into calls on the manager. A tap
 * selects the topic through the manager, which posts the state-change event; a long tap opens a
 * delete confirmation that carries the topic's id. The adapter reads the manager only at bind
 * time, so the screen has to rebind after selection events for the highlight to move.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The topic monitor's topics (folders) in a horizontal row: the query and its number of hits, the
 * chosen one selected. A tap chooses a topic; a long tap asks to delete it.
 */
public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final List<QueryResult> topics = new ArrayList<>();
    protected final TMGSTopicMonitorFragment fragment;

    public TopicAdapter(TMGSTopicMonitorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(16, 12, 16, 12);
        // ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final QueryResult topic = topics.get(position);
        TextView view = (TextView) holder.itemView;
        // The count is the size of the hits list, not total: query "rail" with 12 hits shows "rail
        // (12)".
        view.setText(topic.query + " (" + topic.items.size() + ")");
        // Identity comparison works because onTopics stores the matched object itself as the
        // selected topic.
        view.setSelected(topic == TMGSManager.getInstance().getSelectedTopic());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TMGSManager.getInstance().selectTopic(topic);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Bundle args = new Bundle();
                args.putString("DELETED_TOPIC_GS_ID", topic.id);
                TMGSDeleteTopicConfirmFragment popup = new TMGSDeleteTopicConfirmFragment();
                popup.setArguments(args);
                popup.show(fragment.getParentFragmentManager(), "DELETED_TOPIC_GS_ID");
                // Returning true consumes the long press, so the plain click doesn't also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }
}
