/*
 * Wires the dates, issues and options buttons of a filter bar to popups and keeps the current
 * TMGSFilter. The dates and options popups are DialogFragments that get the filter and a close
 * event name in their arguments. The helper subscribes to that event on the EventBus, and the
 * issues dialog calls the same onEvent directly on OK. onEvent swaps in the new filter, refreshes
 * the dates button and calls the listener, so every popup ends through one path.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.model.ContentItem;

import de.tortano.epaper.android.uni.R;

import java.util.Calendar;
import java.util.List;

/**
 * The filter bar of the TMGS screens: its dates and options buttons open the filter popups on the
 * current filter, its issues button a choice of the items provider's content items; a popup closed
 * with a changed filter makes it the current one and tells the listener.
 */
public class SearchBarHelper implements View.OnClickListener, EventListener {

    /** The screens name these callbacks differently; each overrides its own names. */
    public interface SearchBarListener {
        /**
         * A listener has to override asFragment or getFragment when the popups are used, because
         * onClick takes the parent fragment manager from the result.
         */
        default Fragment asFragment() {
            return getFragment();
        }

        default Fragment getFragment() {
            return null;
        }

        /**
         * The defaults chain to onFilterApplied, so a listener can implement either name.
         */
        default void onFilterChanged(TMGSFilter filter) {
            onFilterApplied(filter);
        }

        default void onFilterApplied(TMGSFilter filter) {
        }

        default void onFilterCleared() {
        }

        default void onSearchClosed() {
        }

        default void onSearchSubmitted() {
        }

        void onSelectionChanged(int count);
    }

    /**
     * The same name serves as the EventBus topic, the popup argument and the fragment tag.
     */
    private static final String CLOSE_EVENT = "EV_TMGS_FILTER_POPUP_CLOSED";

    public ItemsProvider itemsProvider;
    protected final SearchBarListener listener;
    protected final View datesButton;
    protected TMGSFilter filter = new TMGSFilter();
    /**
     * Kept only so it can be passed back to setResults when the filter changes.
     */
    protected QueryResult result;

    public SearchBarHelper(ViewGroup root, SearchBarListener listener) {
        this.listener = listener;
        datesButton = root.findViewById(R.id.tmgsFilterBtnDates);
        // Buttons missing from the layout are skipped, so a bar may hold any of the three.
        for (int id : new int[]{R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions}) {
            View button = root.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /** The results the filter applies to; filtered marks the dates button as in use. */
    public void setResults(QueryResult result, boolean filtered) {
        this.result = result;
        if (datesButton != null) {
            datesButton.setSelected(filtered);
        }
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putParcelable("FILTER_OBJ", filter);
        args.putString("FILTER_POPUP_CLOSE_EVENT", CLOSE_EVENT);
        DialogFragment popup;
        // The issues choice doesn't use the bundle built above; it opens its own dialog.
        if (v.getId() == R.id.tmgsFilterBtnIssues) {
            showItems(v);
            return;
        } else if (v.getId() == R.id.tmgsFilterBtnDates) {
            // The dates popup is bounded to the last year up to now, both given in epoch
            // milliseconds.
            Calendar min = Calendar.getInstance();
            min.add(Calendar.YEAR, -1);
            args.putLong("MIN_SEARCH_DATE_LONG", min.getTimeInMillis());
            args.putLong("MAX_SEARCH_DATE_LONG", System.currentTimeMillis());
            args.putString("PREDEF_OPTIONS_STR", "0,0d,1d,7d,1m,1y");
            popup = new TMGSFilterDatesFragment();
        } else {
            popup = new TMGSFilterOptionsFragment();
        }
        popup.setArguments(args);
        // Subscribing before show ensures that the popup's close event reaches onEvent.
        EventBus.subscribe(CLOSE_EVENT, this);
        popup.show(listener.asFragment().getParentFragmentManager(), CLOSE_EVENT);
    }

    /** The content items to pick, checked as the filter selects them; OK applies the choice. */
    protected void showItems(View v) {
        final List<ContentItem> items = itemsProvider.getItems();
        // Choices are collected in a builder seeded with the current filter; only OK builds a
        // filter and applies it.
        final TMGSFilter.FilterBuilder builder = new TMGSFilter.FilterBuilder(filter);
        CharSequence[] titles = new CharSequence[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
            checked[i] = filter.selectedItems.get(items.get(i).getId());
        }
        new AlertDialog.Builder(v.getContext())
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        builder.setItemSelected(items.get(which), isChecked);
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK goes through onEvent just as a popup close does, always with a
                        // non-null filter.
                        onEvent(CLOSE_EVENT, builder.build());
                    }
                })
                .show();
    }

    @Override
    public boolean onEvent(String name, Object payload) {
        // A null payload changes nothing; otherwise the dates button shows whether the new filter
        // is modified, and the listener is told about it.
        if (payload != null) {
            filter = (TMGSFilter) payload;
            setResults(result, filter.isModified());
            listener.onFilterChanged(filter);
        }
        return false;
    }
}
