/*
 * Lets the user save a typed query as a topic and browse the hits of topics, with a horizontal
 * strip of topics above a vertical list of result items. Submitting, by the search button or the
 * keyboard's search key, hides the keyboard and passes the query and the search bar's current
 * filter to the TMGSManager singleton's addTopic. The fragment listens for EventBus events it
 * registers in onResume, and folder events drive showTopic with the QueryResult they carry. Topics
 * are reloaded for a filter on every resume and on every filter change. An optional headers-only
 * switch changes how the result adapter draws its rows.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import de.tortano.epaper.android.uni.R;

/**
 * Acts as its own listener for the switch, the event bus, the search bar, clicks, the editor
 * action key and text changes, so the callbacks tell sources apart by comparing views or event
 * names.
 */
public class TMGSTopicMonitorFragment extends TMGSFragment
        implements CompoundButton.OnCheckedChangeListener, EventListener, SearchBarHelper.SearchBarListener,
        View.OnClickListener, TextView.OnEditorActionListener,
        TextWatcher {
    protected BookmarksAdapter resultAdapter;
    protected TopicAdapter topicAdapter;
    protected RecyclerView resultsRecycler;
    protected RecyclerView topicsRecycler;

    protected SearchBarHelper searchBarHelper;

    protected SwitchCompat headersOnlySwitch;
    protected View rootView;

    //Editor stuff
    protected View noResultsText;
    protected View searchActionBtn;
    protected AppCompatEditText searchEdit;
    protected View clearEditBtn;

    protected View searchSwitchBar;

    @Override
    public boolean onEvent(String event, Object data) {
        // Events that arrive while the fragment is inactive return false as unhandled; every other
        // event, known or not, returns true.
        if (!isFragmentActive()) {
            return false;
        } else if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            QueryResult result = (QueryResult) data;
        } else if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            QueryResult result = (QueryResult) data;
            // The topic list is replaced wholesale from the manager rather than merged, so
            // repeated updates do not pile up duplicate entries.
            topicAdapter.topics.clear();
            topicAdapter.topics.addAll(TMGSManager.getInstance().getTopics());
            showTopic(result);
        } else if (event.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")) {
            // A state change keeps the topic list as it is; showTopic re-binds the topics so the
            // marked one is redrawn.
            showTopic((QueryResult) data);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == headersOnlySwitch) {
            // The full notify makes the adapter rebind every row with the new flag.
            resultAdapter.headersOnly = isChecked;
            resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == searchActionBtn) {
            // The text is read before onSearchSubmitted hides the keyboard, and an empty query is
            // passed to addTopic as well.
            String query = searchEdit.getText().toString();
            onSearchSubmitted();
            TMGSManager.getInstance().addTopic(query, searchBarHelper.filter);
        } else if (view == clearEditBtn) {
            searchEdit.setText("");
            // setText("") fires onTextChanged with length 0, which hides the clear button again.
            searchEdit.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);

        boolean smartPhoneLayout = getResources().getBoolean(R.bool.tmgs_smartphone_layout);
        resultAdapter = new BookmarksAdapter(this);

        resultsRecycler = (RecyclerView) rootView.findViewById(R.id.tmgsRecyclerView);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsRecycler.setAdapter(resultAdapter);

        searchBarHelper = new SearchBarHelper((ViewGroup) rootView, this);


        headersOnlySwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The switch is optional in the layout; without it, results always show in full with
        // headersOnly set to false.
        if (headersOnlySwitch != null) {
            headersOnlySwitch.setOnCheckedChangeListener(this);
            resultAdapter.headersOnly = headersOnlySwitch.isChecked();
            resultAdapter.notifyDataSetChanged();
        } else {
            resultAdapter.headersOnly = false;
            resultAdapter.notifyDataSetChanged();
        }

        searchSwitchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);


        topicsRecycler = (RecyclerView) rootView.findViewById(R.id.tmgsTopicsRecyclerView);
        LinearLayoutManager layoutManager =  new LinearLayoutManager(getContext());
        // Topics scroll sideways as a strip, while results keep the default vertical layout.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topicsRecycler.setLayoutManager(layoutManager);

        topicAdapter = new TopicAdapter(this);
        topicsRecycler.setAdapter(topicAdapter);

        noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);

        searchActionBtn = rootView.findViewById(R.id.tmgsSearchActionBtn);
        searchActionBtn.setOnClickListener(this);
        searchEdit = (AppCompatEditText) rootView.findViewById(R.id.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        // The keyboard shows a search key, and onEditorAction treats it exactly like the search
        // button.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);
        clearEditBtn = rootView.findViewById(R.id.tmgsSearchClearEditBtn);
        clearEditBtn.setOnClickListener(this);

        // Setting empty text fires the watcher, so the clear button starts out hidden.
        searchEdit.setText("");

        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false, so the system keeps its default handling for them.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = searchEdit.getText().toString();
            onSearchSubmitted();
            TMGSManager.getInstance().addTopic(query, searchBarHelper.filter);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The three events are registered on every resume, before loadTopics, so events raised by
        // that load can reach this fragment.
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);
        EventBus.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);
        TMGSManager.getInstance().loadTopics(searchBarHelper.filter);
    }

    /** The topic's hits (none without a topic), the topics with the chosen one marked. */
    protected void showTopic(QueryResult topic) {
        topicAdapter.notifyDataSetChanged();
        // The results are cleared first, so both a null topic and a topic with 0 items end with an
        // empty list and the no-results text visible.
        resultAdapter.items.clear();
        if (topic != null) {
            resultAdapter.items.addAll(topic.items);
        }
        resultAdapter.notifyDataSetChanged();
        noResultsText.setVisibility(resultAdapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button shows for any non-empty text, even a single character, and hides at
        // length 0.
        if (s != null && s.length() > 0) {
            clearEditBtn.setVisibility(View.VISIBLE);
        } else {
            clearEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onSelectionChanged(int selectedItemCount) {

    }
    @Override
    public void onSearchSubmitted() {
        hideKeyboard(searchEdit);
    }

    @Override
    public void onFilterChanged(TMGSFilter filter) {
        // Uses the filter passed in here, not the one held by searchBarHelper.
        TMGSManager.getInstance().loadTopics(filter);
    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public Fragment asFragment() {
        return this;
    }
}
