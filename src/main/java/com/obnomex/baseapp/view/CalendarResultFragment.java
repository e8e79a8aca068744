/*
 * Shows the issues of one chosen month in a grid, under a full-width bar that names the month and
 * year. From there the user can open an issue or pick another month. newInstance stores the lists
 * and the date, onCreateView builds the adapter from them on the first view, and later views reuse
 * it. The bar's calendar button opens a CalendarFragment over the full issue list, and its
 * confirmed result comes back through calendarListener, which rebuilds the adapter's rows for the
 * new month. Tapping an issue row asks the main activity to open that issue.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.base.BaseActivity;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.p4p.model.Issue;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarResultFragment extends BaseFragment {

    public static final String TAG = CalendarResultFragment.class.getSimpleName();
    /**
     * Read from resources in setupRecycler; it is 0 before the first view.
     */
    protected int columnCount = 0;

    /**
     * The full list, handed to each CalendarFragment opened from the top bar.
     */
    protected List<Issue> issues;
    /**
     * Issues of the shown month, used to build the rows on the first view.
     */
    protected List<Issue> filteredIssues;
    protected int selectedYear;
    protected int selectedMonth;

    protected RecyclerView resultRecycler;
    protected GridLayoutManager gridLayoutManager;
    protected ResultAdapter resultAdapter;

    /**
     * The fields are set directly and live only in this instance; setRetainInstance in onCreate
     * keeps that instance across configuration changes.
     */
    public static CalendarResultFragment newInstance(List<Issue> all, List<Issue> filtered, int year, int month) {
        CalendarResultFragment fragment = new CalendarResultFragment();
        fragment.issues = all;
        fragment.filteredIssues = filtered;
        fragment.selectedYear = year;
        fragment.selectedMonth = month;

        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Rows without an issue are ignored; otherwise the issue goes to the main activity.
     */
    protected final OnIssueClickListener issueClickListener = new OnIssueClickListener() {
        @Override
        public void onIssueClick(IssueViewHolder holder) {
            if (holder.item == null || holder.item.issue == null) {
                return;
            }

            getMainActivity().openIssue(holder.item.issue);
        }
    };

    /**
     * Handed to the CalendarFragment opened from the top bar. Results that arrive while this
     * fragment is detached are dropped.
     */
    protected final CalendarFragment.OnDateSelectedListener<Issue> calendarListener = new CalendarFragment.OnDateSelectedListener<Issue>() {
        @Override
        public void onDateSelected(List<Issue> allItems, List<Issue> selectedItems, int year, int month) {
            if (!isAdded()) {
                return;
            }

            CalendarResultFragment.this.onDateSelected(allItems, selectedItems, year, month);
        }
    };

    /**
     * Replaces the rows of the existing adapter, header first, and redraws them; the recycler and
     * the grid manager are kept.
     */
    protected void onDateSelected(List<Issue> allItems, List<Issue> selectedItems, int year, int month) {
        if (!isAdded()) {
            return;
        }

        filteredIssues = selectedItems;
        selectedYear = year;
        selectedMonth = month;

        ResultAdapter adapter = resultAdapter;
        adapter.items = buildItems(selectedItems, selectedYear, selectedMonth);
        adapter.notifyDataSetChanged();
    }

    /**
     * Issue rows take one column and the header takes the whole row. With columnCount 3, a header
     * and five issues give rows of the header, then three issues, then two.
     */
    protected final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            if (resultAdapter == null) {
                return 0;
            }
            switch (resultAdapter.getItemViewType(position)) {
                case 2:
                    return 1;
                case 1:
                    return columnCount;
                default:
                    return 0;
            }
        }
    };

    /**
     * Row 0 is always a DateItem header, and each issue follows as an IssueItem wired to
     * issueClickListener. A null list gives only the header.
     */
    protected List<Object> buildItems(List<Issue> selectedItems, int selectedYear, int selectedMonth) {
        List<Object> items = new ArrayList<>();

        // header
        items.add(new DateItem(selectedYear, selectedMonth));

        // issues
        if (selectedItems == null) {
            return items;
        }
        for (Issue issue : selectedItems) {
            items.add(new IssueItem(false, false, issue, null, issueClickListener));
        }

        return items;
    }

    /**
     * Runs for each new view. The adapter and the grid manager are created only on the first call,
     * from the fields set by newInstance.
     */
    protected void setupRecycler() {
        columnCount = getResources().getInteger(R.integer.gridColumnCount);
        if (resultAdapter == null) {
            resultAdapter = new ResultAdapter(buildItems(filteredIssues, selectedYear, selectedMonth), LayoutInflater.from(getContext()));
            gridLayoutManager = new GridLayoutManager(getContext(), columnCount);
            gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        }
        // A later view gets the column count just read, and the adapter inflates with its context.
        gridLayoutManager.setSpanCount(columnCount);
        resultAdapter.inflater = LayoutInflater.from(getContext());
        resultRecycler.setLayoutManager(gridLayoutManager);
        // Item spacing is derived from the cover width and the column count, and a decoration is
        // added to each newly inflated recycler.
        int coverWidth = getResources().getDimensionPixelSize(R.dimen.kiosk_rc_issue_cover_width);
        int itemHeight = DateFormats.getSpacing(getContext(), coverWidth, columnCount);
        resultRecycler.addItemDecoration(new GridSpacingDecoration(columnCount, itemHeight));
        resultRecycler.setAdapter(resultAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calendar_result, container, false);

        resultRecycler = view.findViewById(R.id.calendarResultRecycler);

        setupRecycler();

        return view;
    }

    @Override
    public void onDetach() {
        // The retained grid manager is detached from the old recycler so the next view's recycler
        // can take it; a layout manager can be attached to only one RecyclerView.
        resultRecycler.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    class ResultAdapter extends BaseItemAdapter {

        public ResultAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }

        /**
         * Null and IssueItem rows are type 2 and DateItem rows are type 1; any other row gives -1,
         * for which onCreateViewHolder returns no holder.
         */
        @Override
        public int getItemViewType(int position) {
            Object o = items.get(position);

            if (o == null) {
                return 2;
            }

            if (o instanceof IssueItem) {
                return 2;
            }

            if (o instanceof DateItem) {
                return 1;
            }

            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                return new IssueViewHolder(inflater.inflate(R.layout.rc_kiosk_item, parent, false));
            }
            if (viewType == 1) {
                return new TopBarViewHolder(inflater.inflate(R.layout.rc_result_calendar_top_bar, parent, false));
            }
            return null;
        }
    }

    class TopBarViewHolder extends BaseViewHolder {

        DateItem dateItem;

        View calendarButton;
        TextView titleView;
        String titleFormat;

        /**
         * The row itself is made not clickable, so only the calendar button reacts. The isTablet
         * resource picks the title format.
         */
        public TopBarViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
            titleView = itemView.findViewById(R.id.calendarResultTopBarTitle);
            calendarButton = itemView.findViewById(R.id.calendarResultTopBarCalendarBtn);
            calendarButton.setOnClickListener(this);
            boolean tablet = getResources().getBoolean(R.bool.isTablet);
            if (tablet) {
                titleFormat = itemView.getResources().getString(R.string.calendar_results_top_bar_title_tablet);
            } else {
                titleFormat = itemView.getResources().getString(R.string.calendar_results_top_bar_title_sm);
            }
        }

        @Override
        public void bind(Object item) {
            if (!(item instanceof DateItem)) {
                return;
            }
            dateItem = (DateItem) item;
            String month = titleView.getResources().getString(DateFormats.getMonthNameRes(dateItem.month));
            // The format takes the month name first, then the year.
            titleView.setText(String.format(titleFormat, month, dateItem.year));
        }

        /**
         * Each tap builds a new CalendarFragment over the full issue list, so it offers every year
         * and month, not only the one shown.
         */
        @Override
        public void onClick(View v) {
            BaseActivity activity = getMainActivity();
            CalendarFragment<Issue> calendarFragment = new CalendarFragment<>();
            calendarFragment.setData(issues, calendarListener);
            activity.showFragment(calendarFragment, R.id.overlay_container, false, 0, 0);
        }
    }

    /**
     * Year and month shown by the header row.
     */
    class DateItem {

        int year;
        int month;

        public DateItem(int year, int month) {
            this.year = year;
            this.month = month;
        }
    }
}
