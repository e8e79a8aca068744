/*
 * Lists the bookmarks and lets the user delete a selection of them. onResume registers for
 * EV_QUERY_RESULT_SET_UPDATED, shows the empty state and asks TMGSManager to load bookmarks for
 * the search bar's filter. The result comes back through onEvent into showBookmarks, which fills
 * the adapter and switches between the empty state, the no-results text and the list. The delete
 * button turns on the inherited enabled flag, swaps the filter buttons for select-all, cancel and
 * confirm, and collects picks in the inherited observers set. Confirming deletes those picks
 * through TMGSManager, and exitDeleteMode restores the buttons.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.model.ContentItem;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class TMGSBookmarksFragment extends TMGSFragment
		implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
				EventListener, SearchBarHelper.SearchBarListener {
	
	protected View contentView;
	protected RecyclerView recyclerView;
	protected TextView selectAllButton;
	protected View cancelButton, confirmButton;
	
	protected View deleteButton;
	protected BookmarksAdapter adapter;
	protected SwitchCompat headersOnlySwitch;
	protected SearchBarHelper selectionController;
	protected View searchSwitchBar, searchTopSeparator;
	protected View noResultsText, searchInfoText;

	
	/**
	 * Undoes what the delete button set up: clears the flag and the picked bookmarks, hides the
	 * three delete controls and brings back the filter buttons, and the adapter refresh redraws
	 * the rows without their selection.
	 */
	protected synchronized void exitDeleteMode() {
		enabled = false;
		observers.clear();
		
		View ctrls[] = new View[] { selectAllButton, confirmButton, cancelButton };
		for (int i = 0; i < ctrls.length; i++) {
			if (ctrls[i] != null)
				ctrls[i].setVisibility(View.INVISIBLE);
		}
		
		showViews(contentView,
				R.id.tmgsFilterBtnDates,
				R.id.tmgsFilterBtnIssues, 
				R.id.tmgsFilterBtnOptions,
				R.id.tmgsFilterBtnDelete);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Disables confirm and restores the select-all label, so callers that add picks must follow
	 * with onSelectionChanged to enable confirm again.
	 */
	protected void resetSelectAllButton() {
		confirmButton.setEnabled(false);
		selectAllButton.setText(R.string.p4p_tmgs_select_all_issues);
	}
	
	/**
	 * True means there are no bookmarks at all: only the no-bookmarks text stays, with list,
	 * options and search bar hidden. False shows the options and the no-results text, and
	 * showBookmarks hides that text again when the page has items; for example, a total of 5 with
	 * 0 matching items leaves the no-results text showing.
	 */
	public void updateEmptyState(boolean isEmpty) {
		if (isEmpty) {
			goneView(contentView, R.id.p4p_tmgs_no_results_text);
			showView(contentView, R.id.p4p_tmgs_no_bookmarks_text);
			goneView(contentView, R.id.p4p_tmgs_options_container);
			hideView(contentView, R.id.tmgs_no_results_tm_hint);
			
			searchInfoText.setVisibility(View.GONE);
			
			recyclerView.setVisibility(View.INVISIBLE);
			if (searchSwitchBar != null)
				searchSwitchBar.setVisibility(View.INVISIBLE);
			if (searchTopSeparator != null)
				searchTopSeparator.setVisibility(View.INVISIBLE);
			
		} else {
			
			searchInfoText.setVisibility(View.GONE);
			
			if (searchSwitchBar != null) {
				searchSwitchBar.setVisibility(View.GONE);
				headersOnlySwitch.setVisibility(View.GONE);
			}
			
			hideView(contentView, R.id.tmgs_no_results_tm_hint);
			showView(contentView, R.id.p4p_tmgs_no_results_text);
			goneView(contentView, R.id.p4p_tmgs_no_bookmarks_text);
			showView(contentView, R.id.p4p_tmgs_options_container);
			hideView(contentView, R.id.tmgs_no_results_tm_hint);

		}
	}
	
	/**
	 * Each pick refreshes the rows and disables confirm through resetSelectAllButton.
	 */
	@Override
	public void updateObserver(Bookmark item, boolean selected) {
		super.updateObserver(item, selected);
		adapter.notifyDataSetChanged();
		
		resetSelectAllButton();
	}
	
	@Override
	public boolean onEvent(String eventType, Object eventData) {
		// Events that arrive while the fragment is not active are refused with false; any other
		// event type while active still returns true.
		if (!isFragmentActive()) return false;
		
		switch (eventType) {
			case "EV_QUERY_RESULT_SET_UPDATED":
				Objects.requireNonNull((QueryResult)eventData);
				showBookmarks((QueryResult)eventData);
				break;
		}
		
		return true;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == headersOnlySwitch) {
			adapter.headersOnly = isChecked;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Gives the search bar helper the full bookmark list from TMGSManager.
	 */
	class BookmarkItemsProvider extends ItemsProvider {
		@Override
		public List<ContentItem> getItems() {
			return TMGSManager.getInstance().getBookmarkItems();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		if (v == deleteButton) {
			enabled = true;
			
			hideViews(contentView,
					R.id.tmgsFilterBtnDates,
					R.id.tmgsFilterBtnIssues, 
					R.id.tmgsFilterBtnOptions,
					R.id.tmgsFilterBtnDelete);
			
			View ctrls[] = new View[] { selectAllButton, confirmButton, cancelButton };
			for (int i = 0; i < ctrls.length; i++) {
				if (ctrls[i] != null)
					ctrls[i].setVisibility(View.VISIBLE);
			}
			confirmButton.setEnabled(false);
			
			observers.clear();
			adapter.notifyDataSetChanged();
			
			resetSelectAllButton();
			
		} else if (v == selectAllButton) {
			
			// Each updateObserver call disables confirm, so the count is passed to
			// onSelectionChanged afterwards to enable it when anything is picked; with no items
			// and no earlier picks the count stays 0 and confirm stays off.
			for (Bookmark bookmark : adapter.items) {
				updateObserver(bookmark, true);
			}
			onSelectionChanged(observers.size());
			
		} else if (v == cancelButton) {

			exitDeleteMode();
			
		} else if (v == confirmButton) {
			
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getContext());
			confirmBuilder.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
			confirmBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							HashSet<Bookmark> selectedItems = observers;
							
							// The picks are copied into a new list before exitDeleteMode clears
							// the set, and they are deleted under the filter the search bar
							// currently holds.
							TMGSManager.getInstance().deleteBookmarks(new ArrayList<>(selectedItems), selectionController.filter);
							exitDeleteMode();
						}
					});
			confirmBuilder.setNegativeButton(R.string.no, null);
			confirmBuilder.create().show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);

		adapter = new BookmarksAdapter(this);

		recyclerView = contentView.findViewById(R.id.tmgsRecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);


		// The search bar helper owns the current filter, which onResume and the delete
		// confirmation read back.
		selectionController = new SearchBarHelper((ViewGroup)contentView, this);
		
		selectionController.itemsProvider = new BookmarkItemsProvider();
		selectionController.setResults(null, false);

		headersOnlySwitch = contentView.findViewById(R.id.tmgsHeadersOnlySwitch);

		// The layout may have no headers-only switch; without it the adapter shows full rows.
		if (headersOnlySwitch != null) {
			headersOnlySwitch.setOnCheckedChangeListener(this);
			adapter.headersOnly = headersOnlySwitch.isChecked();
			adapter.notifyDataSetChanged();
		} else {
			adapter.headersOnly = false;
			adapter.notifyDataSetChanged();
		}
		
		searchSwitchBar = contentView.findViewById(R.id.p4p_tmgs_search_switch_bar);
		searchTopSeparator = contentView.findViewById(R.id.tmgs_search_top_separator);
		
		searchInfoText = contentView.findViewById(R.id.p4p_tmgs_search_info_text);
		noResultsText = contentView.findViewById(R.id.p4p_tmgs_no_results_text);
		
		// DELETE MODE BUTTONS
		
		deleteButton = contentView.findViewById(R.id.tmgsFilterBtnDelete);
		deleteButton.setOnClickListener(this);
		
		// The delete controls start hidden until the delete button is pressed.
		selectAllButton = contentView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
		selectAllButton.setOnClickListener(this);
		selectAllButton.setVisibility(View.INVISIBLE);
		
		cancelButton = contentView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(View.INVISIBLE);
		
		confirmButton = contentView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
		confirmButton.setOnClickListener(this);
		confirmButton.setVisibility(View.INVISIBLE);
		
		return contentView;
	}

	@Override
	public void onFilterCleared() {

	}

	@Override
	public void onFilterApplied(TMGSFilter appliedFilter) {
		// Only starts the load; the rows arrive later through EV_QUERY_RESULT_SET_UPDATED.
		TMGSManager.getInstance().loadBookmarks(appliedFilter);
	}

	@Override
	public void onSelectionChanged(int count) {
		// Confirm is usable only with at least one pick.
		confirmButton.setEnabled(count > 0);
	}
	
	/** No bookmarks at all: the empty state; else the options, and the list or the no-results text. */
	protected void showBookmarks(QueryResult result) {
		adapter.items.clear();
		adapter.items.addAll(result.items);
		adapter.notifyDataSetChanged();
		updateEmptyState(result.total == 0);
		if (!result.items.isEmpty()) {
			noResultsText.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			searchSwitchBar.setVisibility(View.VISIBLE);
			headersOnlySwitch.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Fragment asFragment() {
		return this;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
		// The empty state shows until the first result event replaces it.
		updateEmptyState(true);
		onFilterApplied(selectionController.filter);
	}
	
}
