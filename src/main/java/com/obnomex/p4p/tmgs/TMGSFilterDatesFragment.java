/*
 * Shows a date-range popup: preset range buttons built from fragment arguments, and from/to text
 * buttons that open DatePickers limited to minDate..maxDate. onCreate parses the preset tokens and
 * the optional range limit once, and onCreateView turns the presets into a ToggleGroup whose first
 * highlight comes from indexOfSelectedOption. Choosing a preset writes its dates to filterBuilder
 * and dismisses the popup. Editing a picker updates filterBuilder.workingFilter, keeps the start
 * not after the end or applies the range limit, refreshes both texts and highlights the preset
 * whose dates match exactly. Each picker is null until the first click of its button.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.uilib.ToggleGroup;

import common.enums.util.OptionMapper;
import dates.time.util.DateUtils;

import de.tortano.epaper.android.uni.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment
    implements ToggleGroup.OnSelectListener, View.OnClickListener,
               DatePicker.OnDateChangedListener,
               CalendarView.OnDateChangeListener {

    /**
     * The pattern's literal asterisks mark the day and month for bolding in setDateText; it is
     * created in onCreate, so setDateText must not run before that.
     */
    protected SimpleDateFormat dateFormat;

    /**
     * Presets in the order of the PREDEF_OPTIONS_STR tokens; a list index equals the button's
     * index in the ToggleGroup, which onSelect and indexOfSelectedOption rely on.
     */
    protected List<DateOption> options;
    /**
     * Null when SELECTED_DATES_RANGE_LIMIT is absent or unparsable; when set, moving one end of
     * the range lets the builder place the other end from it.
     */
    protected DateOffset rangeLimit;
    /**
     * Bounds read from the arguments; they are passed to every preset and also limit the pickers.
     */
    protected Date minDate;
    protected Date maxDate;

    protected TextView fromDateText;
    protected TextView toDateText;

    protected View fromDateButton;
    protected View toDateButton;

    protected ViewGroup optionsContainer;
    protected ToggleGroup optionGroup;

    protected ViewGroup fromCalendarContainer;
    protected ViewGroup toCalendarContainer;

    /**
     * Created on the first click of the matching button and kept afterwards; null until then, so
     * every use checks for null.
     */
    protected DatePicker fromDatePicker;
    protected DatePicker toDatePicker;

    /**
     * Turns the asterisk markers into a bold span: "**" is replaced before "*", otherwise each
     * closing marker would become two opening tags. For example "…, *d. MMMM** yyyy" output
     * becomes "…, <b>d. MMMM</b> yyyy".
     */
    private void setDateText(TextView textView, Date date) {
        String html = dateFormat.format(date);

        html = html.replace("**", "</b>");
        html = html.replace("*", "<b>");
        textView.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // '*' is not a SimpleDateFormat pattern letter, so the markers pass through into the
        // formatted text; day and month names follow the device locale.
        dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());

        // getArguments() must be non-null here; a missing key reads as 0, which is the epoch.
        minDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
        maxDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));

        String predefinedOptionsStr = getArguments().getString("PREDEF_OPTIONS_STR");

        Date todayDate = minDate;
        Date limitDate = maxDate;

        List<DateOption> list = new ArrayList<>();

        try {

            // Tokens are compared exactly as written, so a space around a comma makes a token miss
            // the exact cases and fail its number parse, which drops it. A null string throws here
            // and the outer catch leaves the list empty. Example: "0,0d,1d,7d,2w" yields types 1,
            // 2 and 3, then type 4 with 7 and type 5 with 2.
            String[] tokens = predefinedOptionsStr.split(",");
            for (int i = 0; i < tokens.length; ++i) {

                String token = tokens[i];

                if (token.equals("0")) {
                    list.add(new DateOption(1, 0, todayDate, limitDate));
                } else if (token.equals("0d")) {
                    list.add(new DateOption(2, 0, todayDate, limitDate));
                } else if (token.equals("1d")) {
                    list.add(new DateOption(3, 0, todayDate, limitDate));
                } else if (token.endsWith("d")) {
                    try {
                        String numstr = token.substring(0, token.length() - 1);
                        int amount = Integer.parseInt(numstr);
                        list.add(new DateOption(4, amount, todayDate, limitDate));
                    } catch (Throwable err) {
                    }
                } else if (token.endsWith("w")) {
                    // Suffixes 'w', 'm' and 'y' parse the same way into types 5, 6 and 7; tokens
                    // with any other ending are ignored.
                    try {
                        String numstr = token.substring(0, token.length() - 1);
                        int amount = Integer.parseInt(numstr);
                        list.add(new DateOption(5, amount, todayDate, limitDate));
                    } catch (Throwable err) {
                    }
                } else if (token.endsWith("m")) {
                    try {
                        String numstr = token.substring(0, token.length() - 1);
                        int amount = Integer.parseInt(numstr);
                        list.add(new DateOption(6, amount, todayDate, limitDate));
                    } catch (Throwable err) {
                    }
                } else if (token.endsWith("y")) {
                    try {
                        String numstr = token.substring(0, token.length() - 1);
                        int amount = Integer.parseInt(numstr);
                        list.add(new DateOption(7, amount, todayDate, limitDate));
                    } catch (Throwable err) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        options = list;

        DateOffset offset = null;

        // The limit is a non-negative number followed by one unit letter, mapped to units 1 to 4
        // for d, w, m and y. Example: "3w" gives amount 3 and unit 2; "-1d", "5x" or an empty
        // string leave the limit null, the last because substring(0, -1) throws.
        String rangeLimitStr = getArguments().getString("SELECTED_DATES_RANGE_LIMIT");
        if (rangeLimitStr != null) {
            DateOffset sample = new DateOffset();
            try {
                sample.amount = Integer.parseInt(rangeLimitStr.substring(0, rangeLimitStr.length() - 1));
                if (sample.amount >= 0) {
                    if (rangeLimitStr.endsWith("d")) {
                        sample.unit = 1;
                        offset = sample;
                    } else if (rangeLimitStr.endsWith("w")) {
                        sample.unit = 2;
                        offset = sample;
                    } else if (rangeLimitStr.endsWith("m")) {
                        sample.unit = 3;
                        offset = sample;
                    } else if (rangeLimitStr.endsWith("y")) {
                        sample.unit = 4;
                        offset = sample;
                    }
                }
            } catch (Throwable err) {
            }
        }

        this.rangeLimit = offset;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);

        fromDateButton = view.findViewById(R.id.tmgs_zeitraum_date_from_btn);
        fromDateButton.setOnClickListener(this);

        toDateButton = view.findViewById(R.id.tmgs_zeitraum_date_to_btn);
        toDateButton.setOnClickListener(this);

        fromDateText = view.findViewById(R.id.tmgs_zeitraum_date_from_text);
        toDateText = view.findViewById(R.id.tmgs_zeitraum_date_to_text);

        fromCalendarContainer = view.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
        toCalendarContainer = view.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

        optionsContainer = view.findViewById(R.id.tmgs_zeitraum_opts_container);
        // Cleared so the container holds only the buttons made below, one per preset and in list
        // order.
        optionsContainer.removeAllViews();

        View[] views = new View[options.size()];

        for (int i = 0; i < views.length; ++i) {
            View btn = inflater.inflate(R.layout.p4p_tmgs_option_btn, optionsContainer, false);
            views[i] = btn;

            optionsContainer.addView(btn);

            // The option layout's root must be a TextView; the cast throws otherwise.
            TextView tv = (TextView) btn;

            DateOption opt = options.get(i);

            String label;

            Context ctx = getContext();
            // The label is chosen by the index OptionMapper gives for the preset type; opt.value
            // fills the count placeholder, and for cases 4 to 6 a value of 1 picks the singular
            // string. Any other index leaves the button blank.
            switch (OptionMapper.toIndex(opt.type)) {
                case 0:
                    label = ctx.getString(R.string.p4p_tmgs_date_opt_all);
                    break;
                case 1:
                    label = ctx.getString(R.string.p4p_tmgs_date_opt_today);
                    break;
                case 2:
                    label = ctx.getString(R.string.p4p_tmgs_date_opt_yesterday);
                    break;
                case 3:
                    label = ctx.getString(R.string.p4p_tmgs_date_opt_xdays, opt.value);
                    break;
                case 4:
                    label = (opt.value == 1)
                            ? ctx.getString(R.string.p4p_tmgs_date_opt_1week)
                            : ctx.getString(R.string.p4p_tmgs_date_opt_xweeks, opt.value);
                    break;
                case 5:
                    label = (opt.value == 1)
                            ? ctx.getString(R.string.p4p_tmgs_date_opt_1month)
                            : ctx.getString(R.string.p4p_tmgs_date_opt_xmonths, opt.value);
                    break;
                case 6:
                    label = (opt.value == 1)
                            ? ctx.getString(R.string.p4p_tmgs_date_opt_1year)
                            : ctx.getString(R.string.p4p_tmgs_date_opt_xyears, opt.value);
                    break;
                default:
                    label = "";
                    break;
            }

            tv.setText(label);
        }

        // -1 when no preset matches the working dates; it is handed to the ToggleGroup as is.
        int idx = indexOfSelectedOption(filter.isModified());

        optionGroup = new ToggleGroup(idx, views);
        // The listener is attached after construction, so the initial index does not reach
        // onSelect.
        optionGroup.setListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume re-syncs both texts, and the pickers if they exist, from filter rather than
        // from filterBuilder.workingFilter.
        updatePicker(fromDatePicker, fromDateText, filter.startDate, minDate, maxDate);
        updatePicker(toDatePicker, toDateText, filter.endDate, minDate, maxDate);
    }

    /**
     * Returns the list index of the preset to highlight, or -1. Presets are matched with
     * Date.equals, so one counts only if its start and end equal the working dates to the
     * millisecond.
     */
    protected int indexOfSelectedOption(boolean modified) {


        int idx = -1;

        Date filterStartDate = filterBuilder.workingFilter.startDate;
        Date filterEndDate = filterBuilder.workingFilter.endDate;

        // A working range equal to minDate..maxDate forces the unmodified path whatever the caller
        // passed, so it picks the first type 1 preset even when another preset spans the same
        // dates.
        if (filterStartDate.equals(minDate) && filterEndDate.equals(maxDate)) {
            modified = false;
        }

        // if the filter was modified, use the filter dates to detect which option to highlight.
        // otherwise highlight the ALL option

        if (modified) {
            for (int i = 0; i < options.size(); ++i) {
                DateOption option = options.get(i);

                Date optionStartDate = option.getStartDate();
                Date optionEndDate = option.getEndDate();

                if (optionStartDate.equals(filterStartDate) && optionEndDate.equals(filterEndDate)) {
                    idx = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < options.size(); ++i) {
                if (options.get(i).type == 1) {
                    idx = i;
                    break;
                }
            }
        }

        return idx;
    }

    /**
     * Moves the picker to the day of filterDate and bounds it from the start of minDate's day to
     * the end of maxDate's day, so both boundary days stay selectable whatever time the bounds
     * carry. A null picker is skipped but the label is still refreshed, which is how the texts
     * update before any picker exists.
     */
    protected void updatePicker(DatePicker picker, TextView label, Date filterDate, Date minDate, Date maxDate) {
        if (picker != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.startOfDay(filterDate));

            picker.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            picker.setMinDate(DateUtils.startOfDay(minDate).getTime());
            picker.setMaxDate(DateUtils.endOfDay(maxDate).getTime());
        }

        if (label != null) {
            setDateText(label, filterDate);
        }
    }

    @Override
    public boolean onSelect(ToggleGroup group, int idx, int ptrId) {
        // A negative index carries no preset; it is accepted and nothing changes.
        if (idx < 0) return true;

        // Both calendars close because the preset replaces any manual choice.
        toCalendarContainer.setVisibility(View.GONE);
        fromCalendarContainer.setVisibility(View.GONE);

        DateOption selectedOption = options.get(idx);

        Date startDate = selectedOption.getStartDate();
        Date endDate = selectedOption.getEndDate();

        setDateText(fromDateText, startDate);
        setDateText(toDateText, endDate);

        // Existing pickers are moved to the preset's days so they stay in step with it.
        if (fromDatePicker != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);

            fromDatePicker.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        if (toDatePicker != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);

            toDatePicker.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        // The builder is written last, after the pickers were moved, so it ends with the preset's
        // exact dates; then the popup closes.
        filterBuilder.setStartDate(startDate);
        filterBuilder.setEndDate(endDate);
        dismiss();

        return true;
    }

    @Override
    public void onClick(View view) {
        // Each button toggles its own calendar and closes the other, so at most one calendar is
        // open.
        if (view == fromDateButton) {
            if (fromCalendarContainer.getVisibility() == View.VISIBLE) {
                fromCalendarContainer.setVisibility(View.GONE);
            } else {
                fromCalendarContainer.setVisibility(View.VISIBLE);
                toCalendarContainer.setVisibility(View.GONE);
            }

            // The picker is built once with its calendar view hidden, and its date changes are
            // reported to onDateChanged.
            if (fromDatePicker == null) {
                fromDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                fromDatePicker.setCalendarViewShown(false);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtils.startOfDay(filterBuilder.workingFilter.startDate));

                fromDatePicker.init(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        this);

                fromCalendarContainer.addView(fromDatePicker);
            }

            // Runs on every click, closing included, to re-sync the picker and the text with the
            // working start and the bounds.
            updatePicker(fromDatePicker, fromDateText, filterBuilder.workingFilter.startDate, minDate, maxDate);

            // Clears the preset highlight when the user turns to manual dates; onDateChanged
            // highlights a preset again if the new dates match one.
            optionGroup.select(-1, false);

        } else if (view == toDateButton) {
            if (toCalendarContainer.getVisibility() == View.VISIBLE) {
                toCalendarContainer.setVisibility(View.GONE);
            } else {
                toCalendarContainer.setVisibility(View.VISIBLE);
                fromCalendarContainer.setVisibility(View.GONE);
            }

            if (toDatePicker == null) {
                toDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                toDatePicker.setCalendarViewShown(false);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtils.startOfDay(filterBuilder.workingFilter.startDate));

                toDatePicker.init(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        this);

                toCalendarContainer.addView(toDatePicker);
            }

            // The to-side mirrors the from-side, synced from the working end date.
            updatePicker(toDatePicker, toDateText, filterBuilder.workingFilter.endDate, minDate, maxDate);

            optionGroup.select(-1, false);
        }
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
        if (view == null) {
            filterBuilder.setStartDateYmd(year, month, day);

            Date filterDate = filterBuilder.workingFilter.startDate;

            if (filterDate.after(filterBuilder.workingFilter.endDate)) {
                filterBuilder.workingFilter.endDate = DateUtils.startOfDay(filterDate);
                view.setDate(filterDate.getTime());
            } else if (rangeLimit != null) {
                filterBuilder.setEndOffset(rangeLimit);
            }

            fromDateButton.performClick();
        } else if (view == null) {
            filterBuilder.setEndDateYmd(year, month, day);

            Date filterDate = filterBuilder.workingFilter.endDate;

            if (filterDate.before(filterBuilder.workingFilter.startDate)) {
                filterBuilder.workingFilter.startDate = DateUtils.startOfDay(filterDate);
                view.setDate(filterDate.getTime());
            } else if (rangeLimit != null) {
                filterBuilder.setStartOffset(rangeLimit);
            }

            toDateButton.performClick();
        }

        setDateText(fromDateText, filterBuilder.workingFilter.startDate);
        setDateText(toDateText, filterBuilder.workingFilter.endDate);

        // The highlight is recomputed with modified forced true, so only an exact date match or
        // the full bounds select a preset.
        int idx = indexOfSelectedOption(true);

        optionGroup.select(idx, false);
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int day) {
        // Start edited: if it passes the end, the end is pulled to the start of the new start's
        // day, so both fall on one day; otherwise, with a range limit, setEndOffset lets the
        // builder place the end from it. An existing to-picker then follows the resulting end
        // date.
        if (picker == fromDatePicker) {
            filterBuilder.setStartDateYmd(year, month, day);

            Date newStartDate = filterBuilder.workingFilter.startDate;

            if (newStartDate.after(filterBuilder.workingFilter.endDate)) {
                filterBuilder.workingFilter.endDate = DateUtils.startOfDay(newStartDate);

                if (toDatePicker != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(newStartDate);

                    // updateDate is called only when the shown day differs, so an unchanged day
                    // causes no redundant update of the other picker.
                    if (toDatePicker.getYear() != calendar.get(Calendar.YEAR) ||
                    toDatePicker.getMonth() != calendar.get(Calendar.MONTH) ||
                    toDatePicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH)) {
                        toDatePicker.updateDate(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                    }
                }

            } else if (rangeLimit != null) {
                // The limit applies only when the start did not overrun the end; without a limit
                // the end stays where it was.
                filterBuilder.setEndOffset(rangeLimit);

                if (toDatePicker != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(filterBuilder.workingFilter.endDate);

                    if (toDatePicker.getYear() != calendar.get(Calendar.YEAR) ||
                            toDatePicker.getMonth() != calendar.get(Calendar.MONTH) ||
                            toDatePicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH)) {
                        toDatePicker.updateDate(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        } else if (picker == toDatePicker) {
            filterBuilder.setEndDateYmd(year, month, day);

            Date newEndDate = filterBuilder.workingFilter.endDate;

            // Mirror of the start branch.
            if (newEndDate.before(filterBuilder.workingFilter.startDate)) {
                // The start moves to the start of the new end's day, so both ends fall on the same
                // day.
                filterBuilder.workingFilter.startDate = DateUtils.startOfDay(newEndDate);

                if (fromDatePicker != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(newEndDate);

                    if (fromDatePicker.getYear() != calendar.get(Calendar.YEAR) ||
                            fromDatePicker.getMonth() != calendar.get(Calendar.MONTH) ||
                            fromDatePicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH)) {
                        fromDatePicker.updateDate(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                    }
                }

            } else if (rangeLimit != null) {
                // setStartOffset lets the builder place the start from the limit, and the
                // from-picker follows if it exists.
                filterBuilder.setStartOffset(rangeLimit);

                if (fromDatePicker != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(filterBuilder.workingFilter.startDate);

                    if (fromDatePicker.getYear() != calendar.get(Calendar.YEAR) ||
                            fromDatePicker.getMonth() != calendar.get(Calendar.MONTH) ||
                            fromDatePicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH)) {
                        fromDatePicker.updateDate(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        }

        // The texts always show the working dates, whichever picker changed.
        setDateText(fromDateText, filterBuilder.workingFilter.startDate);
        setDateText(toDateText, filterBuilder.workingFilter.endDate);

        // A range equal to the bounds picks the type 1 preset; any other range picks an exact
        // match or -1, which clears the highlight.
        int idx = indexOfSelectedOption(true);
        optionGroup.select(idx, false);
    }
}
