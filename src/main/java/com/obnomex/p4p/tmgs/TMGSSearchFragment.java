/*
 * Runs a text search and shows its hits in a RecyclerView of bookmarks. A query starts from the
 * action button or the keyboard's search key, and again on every filter change, through
 * TMGSManager with the current text and filter; results come back as EventBus events registered in
 * onResume. setResultsMode(true) shows the info text with the list hidden, and
 * setResultsMode(false) restores the switches and filter options, after which onEvent shows either
 * the hits or the no-results text. Two switches control header-only rendering and adding the query
 * as a topic.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import de.tortano.epaper.android.uni.R;

import java.util.Objects;

public class TMGSSearchFragment extends TMGSFragment
        implements CompoundButton.OnCheckedChangeListener,
                   View.OnClickListener, EventListener,
                   TextView.OnEditorActionListener, TextWatcher,
                   SearchBarHelper.SearchBarListener {
    protected BookmarksAdapter adapter;

    protected RecyclerView recyclerView;

    protected SwitchCompat setThemeSwitch;
    protected SwitchCompat headersOnlySwitch;

    protected View backArrowButton;
    protected View searchActionButton;
    protected View clearEditButton;
    protected AppCompatEditText searchEdit;

    protected View switchBar;
    protected View infoText;
    protected View noResultsText;
    protected View topSeparator;

    protected SearchBarHelper searchHelper;

    protected View rootView;

    /**
     * The switch bar, when the layout has one, is shown or hidden as a whole; otherwise only the
     * theme switch is.
     */
    public void setResultsMode(boolean resultsMode) {

        if (resultsMode) {

            if (switchBar != null) {
                switchBar.setVisibility(View.INVISIBLE);
            } else if (setThemeSwitch != null) {
                setThemeSwitch.setVisibility(View.INVISIBLE);
            }

            if (topSeparator != null) {
                topSeparator.setVisibility(View.INVISIBLE);
            }

            infoText.setVisibility(View.VISIBLE);
            noResultsText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);

            // getArguments() must be non-null; the flag reads false when the key is absent.
            if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
                goneView(rootView, R.id.tmgs_filter_opts_container);
                showView(rootView, R.id.p4p_tmgs_adding_tm_text);
            } else {
                infoText.setVisibility(View.VISIBLE);
                goneView(rootView, R.id.p4p_tmgs_adding_tm_text);
            }

        } else {

            infoText.setVisibility(View.GONE);

            if (switchBar != null) {
                switchBar.setVisibility(View.VISIBLE);
                // The headers switch starts hidden here; onEvent shows it again when a result set
                // is not empty.
                headersOnlySwitch.setVisibility(View.GONE);
            } else if (setThemeSwitch != null) {
                setThemeSwitch.setVisibility(View.VISIBLE);
            }

            noResultsText.setVisibility(View.VISIBLE);

            showView(rootView, R.id.tmgs_filter_opts_container);
            goneView(rootView, R.id.p4p_tmgs_adding_tm_text);
        }
    }

    @Override
    public boolean onEvent(final String id, Object data) {

        // An inactive fragment returns false and ignores the event; otherwise true is returned for
        // any id, handled or not.
        if (!isFragmentActive()) return false;

        if (id.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            QueryResult queryResult = (QueryResult) data;
            // data must be a QueryResult; a null passes the cast and is rejected here before the
            // adapter is touched.
            Objects.requireNonNull(queryResult);
            adapter.items.clear();
            adapter.items.addAll(queryResult.items);
            adapter.notifyDataSetChanged();
            searchHelper.setResults(queryResult, searchHelper.filter.isModified());
            // setResultsMode(false) always shows the no-results text, so the lines after it must
            // run last to correct that by the result's emptiness.
            setResultsMode(false);
            // The hits, or the no-results text; a search called to add a topic saves it as one.
            boolean empty = queryResult.items.isEmpty();
            noResultsText.setVisibility(empty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            headersOnlySwitch.setVisibility(empty ? View.GONE : View.VISIBLE);
            // setChecked notifies onCheckedChanged only when the state changes, so a switch that
            // is already on does not add the topic again.
            setThemeSwitch.setChecked(getArguments().getBoolean("CALLED_TO_ADD_TOPIC"));
        } else if (id.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            refreshFolders();
        }

        return true;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button == headersOnlySwitch) {
            adapter.headersOnly = isChecked;
            adapter.notifyDataSetChanged();
        } else if (button == setThemeSwitch) {
            String query = searchEdit.getText().toString();
            // Unchecking does nothing; only a change to checked adds the current query and filter
            // as a topic.
            if (isChecked) {
                TMGSManager.getInstance().addTopic(query, searchHelper.filter);
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == backArrowButton) {
            // Leaves the results: back to the search's start, with its info text.
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            setResultsMode(true);
        } else if (view == searchActionButton) {
            // The keyboard is hidden before the search starts.
            onSearchClosed();
            TMGSManager.getInstance().search(searchEdit.getText().toString(), searchHelper.filter);
        } else if (view == clearEditButton) {
            // The empty text reaches onTextChanged, which hides this button.
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);

        adapter = new BookmarksAdapter(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.tmgsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        searchHelper = new SearchBarHelper((ViewGroup) rootView, this);
        // No results yet, and the filter counts as unmodified.
        searchHelper.setResults(null, false);

        headersOnlySwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The headers switch is optional in the layout; the adapter follows its initial state, or
        // shows full items when it is absent.
        if (headersOnlySwitch != null) {
            headersOnlySwitch.setOnCheckedChangeListener(this);
            adapter.headersOnly = headersOnlySwitch.isChecked();
            adapter.notifyDataSetChanged();
        } else {
            adapter.headersOnly = false;
            adapter.notifyDataSetChanged();
        }

        setThemeSwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsSetThemeSwitch);
        // The theme switch is used here without a check, so the layout must contain it.
        setThemeSwitch.setOnCheckedChangeListener(this);

        backArrowButton = rootView.findViewById(R.id.tmgsSearchBackArrowBtn);
        backArrowButton.setOnClickListener(this);

        searchActionButton = rootView.findViewById(R.id.tmgsSearchActionBtn);
        searchActionButton.setOnClickListener(this);

        searchEdit = (AppCompatEditText) rootView.findViewById(R.id.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);

        clearEditButton = rootView.findViewById(R.id.tmgsSearchClearEditBtn);
        clearEditButton.setOnClickListener(this);

        switchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        topSeparator = rootView.findViewById(R.id.tmgs_search_top_separator);

        infoText = rootView.findViewById(R.id.p4p_tmgs_search_info_text);
        noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);

        if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
            setResultsMode(true);
        } else {
            setResultsMode(true);
        }

        searchEdit.setText("");
        // The search starts empty and focused.
        searchEdit.requestFocus();

        refreshFolders();

        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Other actions return false so the editor's default handling applies.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onSearchClosed();
            TMGSManager.getInstance().search(searchEdit.getText().toString(), searchHelper.filter);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results and folder changes arrive only through these events; onEvent also drops them
        // while the fragment is inactive.
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button is visible only while there is text.
        if (s != null && s.length() > 0) {
            clearEditButton.setVisibility(View.VISIBLE);
        } else {
            clearEditButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Does nothing here; it runs at creation and on each folder event.
     */
    protected void refreshFolders() {
    }

    @Override
    public void onFilterChanged(final TMGSFilter filter) {
        // The search runs again within the new filter.
        TMGSManager.getInstance().search(searchEdit.getText().toString(), filter);
    }

    /**
     * Selection counts cause no change in this screen.
     */
    @Override
    public void onSelectionChanged(int observersCount) {

    }

    @Override
    public void onSearchClosed() {
        hideKeyboard(searchEdit);
    }

    /**
     * Writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }
}
