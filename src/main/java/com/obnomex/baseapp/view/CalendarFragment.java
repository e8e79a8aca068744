/*
 * Lets the user pick a year and a month from those present in a list of dated items, then hands
 * the items of that month to a listener. setData must run first: it indexes the items in a
 * DateIndex and fills the year and month lists. onCreateView then passes those lists, through
 * setupRecyclers, to two DropDownAdapter lists. Each label acts as a toggle that shows its list
 * and hides the other, and tapping an entry updates the static selection and both labels. Confirm
 * looks up the chosen year and month in the index, sends a back press to the activity, then calls
 * the listener; reset returns to the first listed year and its first month.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.managers.Tracker;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.util.calendar.CalendarMonth;
import com.obnomex.util.calendar.DateIndex;
import com.obnomex.util.calendar.DatedItem;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing two dropdown to select month and year
 *
 */
public class CalendarFragment<T extends DatedItem> extends BaseFragment implements View.OnClickListener {

    public static final String TAG = CalendarFragment.class.getSimpleName();

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Called only from the confirm button, after the back press. It receives the full list given
     * to setData, the items indexed under the chosen year and month, and those two numbers.
     */
    public interface OnDateSelectedListener<T extends DatedItem> {
        void onDateSelected(List<T> allItems, List<T> selectedItems, int year, int month);
    }

    /**
     * The list given to setData, passed back unchanged as allItems on confirm.
     */
    protected List<T> items;
    /**
     * Built from items; supplies the years, the year-month pairs and the items of each month.
     */
    protected DateIndex<T> dataSet;
    protected OnDateSelectedListener<T> dateListener;
    /**
     * Years shown in the year list; set once by setData.
     */
    protected List<Integer> yearList;
    /**
     * Months of the displayed year. It is replaced whenever the year changes, so
     * monthAdapter.items must be pointed at each new list.
     */
    protected List<Integer> monthList;
    protected RecyclerView yearRecycler;
    protected DropDownAdapter yearAdapter;
    protected RecyclerView monthRecycler;
    protected DropDownAdapter monthAdapter;
    protected RecyclerView.LayoutManager yearLayoutManager;
    protected RecyclerView.LayoutManager monthLayoutManager;
    protected TextView yearDropDown;
    protected TextView monthDropDown;
    protected View cancelButton;
    protected View confirmButton;
    protected View resetButton;

    /**
     * Static, so the selection is shared by every CalendarFragment and outlives each instance. A
     * value of 0 in either field, or a month without items, means nothing is chosen, and
     * setupRecyclers then falls back to resetSelection.
     */
    protected static int selectedYear = 0;
    protected static int selectedMonth = 0;

    /**
     * Filters the index's year-month pairs down to the months of one year, keeping their order.
     * For example, pairs 2020/3, 2021/1 and 2021/4 with year 2021 give [1, 4]; a year with no
     * pairs gives an empty list.
     */
    protected List<Integer> getMonthsOfYear(List<CalendarMonth> datesList, int year) {
        List<Integer> months = new ArrayList<>();
        for (CalendarMonth date : datesList) {
            if (date.year == year) {
                months.add(date.month);
            }
        }
        return months;
    }

    /**
     * Must run before the view is created, since onCreateView builds the adapters from yearList
     * and monthList. Null items give empty lists.
     */
    public void setData(List<T> items, OnDateSelectedListener<T> listener) {
        // The listener is kept even when items is null.
        dateListener = listener;

        if (items == null) {
            this.items = new ArrayList<>();
            this.dataSet = new DateIndex<>(this.items);
            yearList = new ArrayList<>();
            monthList = new ArrayList<>();
            return;
        }

        this.items = items;
        dataSet = new DateIndex<>(items);
        yearList = dataSet.getYears();

        if (yearList.size() > 0) {
            // The initial month list belongs to the first year that getYears returns, which is the
            // same year resetSelection picks; setupRecyclers lists the months of a kept year.
            monthList = getMonthsOfYear(dataSet.getDates(), yearList.get(0));
        } else {
            monthList = new ArrayList<>();
        }
    }

    /**
     * Called from onCreateView once the recyclers are found, so each new view gets fresh adapters
     * over the current lists. The second argument, 1 or 2, picks the year or the month holder.
     */
    protected void setupRecyclers() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        yearLayoutManager = new LinearLayoutManager(getContext());
        yearAdapter = new DropDownAdapter(yearList, 1, inflater);
        yearRecycler.setLayoutManager(yearLayoutManager);
        yearRecycler.setAdapter(yearAdapter);

        monthLayoutManager = new LinearLayoutManager(getContext());
        monthAdapter = new DropDownAdapter(monthList, 2, inflater);
        monthRecycler.setLayoutManager(monthLayoutManager);
        monthRecycler.setAdapter(monthAdapter);

        // Both must be non-zero and have items to reuse an earlier selection, whose year's months
        // the month list then shows; otherwise the first year and its first month are chosen.
        if (selectedYear != 0 && selectedMonth != 0 && dataSet.getEntry(selectedYear, selectedMonth) != null) {
            // The adapter was built over the months of the first year, so it is pointed at the
            // kept year's months before its first layout.
            monthList = getMonthsOfYear(dataSet.getDates(), selectedYear);
            monthAdapter.items = monthList;
            setYearLabel(selectedYear);
            setMonthLabel(selectedMonth);
        } else {
            resetSelection();
        }
    }

    /**
     * When the month list is hidden, this shows it and hides the year list; otherwise it hides
     * both. Either way the arrow icon on the label is swapped. The notify rebinds the rows, so the
     * currently selected month is drawn disabled.
     */
    protected void toggleMonthDropDown() {
        if (monthRecycler.getVisibility() == View.INVISIBLE) {
            monthDropDown.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_drop_down_arrow_white), null);
            monthRecycler.setVisibility(View.VISIBLE);
            yearRecycler.setVisibility(View.INVISIBLE);
        } else {
            monthDropDown.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_drop_up_arrow_white), null);
            yearRecycler.setVisibility(View.INVISIBLE);
            monthRecycler.setVisibility(View.INVISIBLE);
        }
        monthAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors toggleMonthDropDown for the year list, so opening one list always hides the other.
     */
    protected void toggleYearDropDown() {
        if (yearRecycler.getVisibility() == View.INVISIBLE) {
            yearDropDown.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_drop_down_arrow_white), null);
            yearRecycler.setVisibility(View.VISIBLE);
            monthRecycler.setVisibility(View.INVISIBLE);
        } else {
            yearDropDown.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_drop_up_arrow_white), null);
            yearRecycler.setVisibility(View.INVISIBLE);
            monthRecycler.setVisibility(View.INVISIBLE);
        }
        yearAdapter.notifyDataSetChanged();
    }

    /**
     * Runs from setupRecyclers and from the reset button. It picks the first year in yearList and
     * that year's first month, sets both labels, hides both lists and points the month adapter at
     * the new months. An empty yearList throws at get(0) before anything changes, and the
     * exception is caught below.
     */
    protected void resetSelection() {
        try {
            // yearList is null only when setData was never called.
            if (yearList == null) {
                return;
            }
            selectedYear = yearList.get(0);

            monthList = getMonthsOfYear(dataSet.getDates(), selectedYear);
            selectedMonth = monthList.get(0);

            setYearLabel(selectedYear);
            setMonthLabel(selectedMonth);
            yearRecycler.setVisibility(View.INVISIBLE);
            monthRecycler.setVisibility(View.INVISIBLE);
            monthAdapter.items = monthList;
            monthAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Calls made before onCreateView has found the label are ignored.
     */
    protected void setMonthLabel(Integer month) {
        if (monthDropDown == null) {
            return;
        }
        // getMonthNameRes gives a string resource id, which setText resolves.
        monthDropDown.setText(DateFormats.getMonthNameRes(month));
    }

    protected void setYearLabel(Integer year) {
        if (yearDropDown == null) {
            return;
        }
        yearDropDown.setText(year.toString());
    }

    /**
     * Dispatches by comparing the clicked view against the five views wired in onCreateView.
     */
    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            // When the chosen year and month have no entry, nothing happens and the fragment stays
            // open.
            DateIndex<T>.Entry page = dataSet.getEntry(selectedYear, selectedMonth);
            if (page == null || page.getItems() == null) {
                return;
            }
            List<T> items = page.getItems();

            // The back press is only sent while the fragment is attached, and the listener is
            // called after it.
            if (isAdded()) {
                getActivity().onBackPressed();
            }

            if (dateListener != null) {
                dateListener.onDateSelected(this.items, items, selectedYear, selectedMonth);
            }
            // The label is month, then year, so month 4 of 2021 gives 4_2021.
            Tracker.INSTANCE.trackEventWithLabel("epaper_header_datepicker", selectedMonth + "_" + selectedYear);
        } else if (v == cancelButton) {
            if (isAdded()) {
                getActivity().onBackPressed();
            }
        } else if (v == resetButton) {
            resetSelection();
        } else if (v == yearDropDown) {
            toggleYearDropDown();
        } else if (v == monthDropDown) {
            toggleMonthDropDown();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, including the items and listener from setData, when the view is
        // rebuilt on a configuration change, so onCreateView can rebuild the lists without a new
        // setData.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        yearDropDown = view.findViewById(R.id.calendarYearDropDown);
        yearDropDown.setOnClickListener(this);
        monthDropDown = view.findViewById(R.id.calendarMonthDropDown);
        monthDropDown.setOnClickListener(this);

        yearRecycler = view.findViewById(R.id.calendarYearRecycler);
        monthRecycler = view.findViewById(R.id.calendarMonthRecycler);

        confirmButton = view.findViewById(R.id.calendarConfirmBtn);
        confirmButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.calendarCancelBtn);
        cancelButton.setOnClickListener(this);
        resetButton = view.findViewById(R.id.calendarResetBtn);
        resetButton.setOnClickListener(this);

        // Needs both recyclers and both labels found above.
        setupRecyclers();

        return view;
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    /**
     * Shows a list of Integers for either drop-down. The fragment reassigns items when the month
     * list changes.
     */
    class DropDownAdapter extends RecyclerView.Adapter {

        List<Integer> items;
        int viewType = 0;
        LayoutInflater inflater = null;

        public DropDownAdapter(List<Integer> items, int type, LayoutInflater inflater) {
            this.items = items;
            viewType = type;
            this.inflater = inflater;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // type is 1 for years and 2 for months, view types start at 0
            return viewType - 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((BaseViewHolder) holder).bind(items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.rc_clanedar_drop_down_item, parent, false);

            // View type 0 (years) gets a YearViewHolder; any other type gets a MonthViewHolder.
            return viewType == 0 ? new YearViewHolder(itemView) : new MonthViewHolder(itemView);
        }
    }

    class YearViewHolder extends BaseViewHolder {

        TextView label;
        Integer year;

        public YearViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.calendarDropDownItemLabel);
        }

        @Override
        public void bind(Object item) {
            if (!(item instanceof Integer)) {
                return;
            }

            year = (Integer) item;
            label.setText(year.toString());
            // The selected year is shown disabled; year is unboxed for the comparison with the int
            // field.
            label.setEnabled(selectedYear != year);
        }

        /**
         * Choosing a year selects its last listed month, whereas resetSelection takes the first.
         * The month list is then swapped, and the year list closes because it is visible.
         */
        @Override
        public void onClick(View v) {
            CalendarFragment.this.selectedYear = year;
            if (yearDropDown != null) {
                yearDropDown.setText(year.toString());
            }
            monthList = getMonthsOfYear(dataSet.getDates(), CalendarFragment.this.selectedYear);
            CalendarFragment.this.selectedMonth = monthList.get(monthList.size() - 1);
            setMonthLabel(CalendarFragment.this.selectedMonth);
            monthAdapter.items = monthList;
            monthAdapter.notifyDataSetChanged();

            toggleYearDropDown();
        }
    }

    class MonthViewHolder extends BaseViewHolder {

        TextView label;
        Integer month;

        public MonthViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.calendarDropDownItemLabel);
        }

        @Override
        public void bind(Object item) {
            if (!(item instanceof Integer)) {
                return;
            }

            month = (Integer) item;
            label.setText(DateFormats.getMonthNameRes(month));
            label.setEnabled(selectedMonth != month);
        }

        /**
         * Only the month changes; the year and its month list stay as they are, and
         * toggleMonthDropDown closes the open list.
         */
        @Override
        public void onClick(View v) {
            CalendarFragment.this.selectedMonth = month;

            setMonthLabel(CalendarFragment.this.selectedMonth);

            toggleMonthDropDown();
        }
    }
}
