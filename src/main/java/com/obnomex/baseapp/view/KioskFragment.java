/*
 * Shows the issue kiosk as a grid: a header with the first issue's date, a wide main-issue tile, a
 * widget row, a label row, then regular issue tiles and, in the short list, a button that expands
 * to the full list. setupRecycler reads the column count, attaches a grid layout whose span lookup
 * makes every row except regular issues full width, and fills the adapter from IssueModel if it is
 * already loaded. Later loads arrive through the event listener and go through updateIssues into
 * buildItems. The issue lists and the show-all flag are kept in fields, so the expand button and
 * later events rebuild from the same data. The instance is retained, so the adapter and layout
 * manager outlive each view.
 */
package com.obnomex.baseapp.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;

import de.tortano.epaper.android.uni.R;

import sollazo.sdk.widget.core.SollazoWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class KioskFragment extends BaseFragment {
    public static final String TAG = KioskFragment.class.getSimpleName();

    /**
     * Event names whose data is an IssueModel; only the finished event with a loaded model changes
     * the grid.
     */
    public static final String EV_LOADING_STARTED = "evModelLoadingStarted";
    public static final String EV_LOADING_FINISHED = "evModelLoadingFinished";

    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected KioskAdapter adapter;

    /**
     * Last lists taken from IssueModel; the all-issues button rebuilds from these fields rather
     * than asking the model again.
     */
    protected List<Issue> issues;
    protected List<Issue> archiveIssues;
    /**
     * Whether the last build showed every issue; a model reload keeps this choice.
     */
    protected boolean showAllIssues;
    /**
     * Read in setupRecycler; until then it is 0, so every full-width row would get a span size of
     * 0.
     */
    protected int gridColumns = 0;

    /**
     * Full-width rows take all gridColumns spans and a regular issue takes one, so with 3 columns
     * three regular tiles share a row. A missing adapter or an unknown view type gives 0.
     */
    protected final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            if (adapter == null) {
                return 0;
            }
            switch (adapter.getItemViewType(position)) {
                case KioskAdapter.VIEW_TYPE_HEADER:
                case KioskAdapter.VIEW_TYPE_MAIN_ISSUE:
                case KioskAdapter.VIEW_TYPE_SPACER:
                case KioskAdapter.VIEW_TYPE_LABEL:
                case KioskAdapter.VIEW_TYPE_ALL_ISSUES: {
                    return gridColumns;
                }
                case KioskAdapter.VIEW_TYPE_REGULAR_ISSUE: {
                    return 1;
                }
            }
            return 0;
        }
    };

    /**
     * Opens the tapped issue in the main activity; a holder with no item or no issue is ignored.
     */
    protected final OnIssueClickListener itemClickListener = new OnIssueClickListener() {
        @Override
        public void onIssueClick(final IssueViewHolder holder) {
            if (holder.item != null && holder.item.issue != null) {
                getMainActivity().openIssue(holder.item.issue);
            }
        }
    };

    protected final EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(final String eventName, final Object data) {
            // A fragment that is not attached handles nothing and reports false to the bus.
            if (!isAdded()) {
                return false;
            }
            if (eventName.equals(EV_LOADING_STARTED) && (data instanceof IssueModel)) {
                // nothing to do while the model is loading
            } else if (eventName.equals(EV_LOADING_FINISHED) && (data instanceof IssueModel)) {
                IssueModel model = (IssueModel) data;
                // Only a loaded model replaces the stored lists, and the rebuild keeps the current
                // full-list choice.
                if (model.isLoaded()) {
                    issues = model.getIssues();
                    archiveIssues = model.getArchiveIssues();
                    updateIssues(issues, archiveIssues, showAllIssues);

                }
            } else if (eventName.equalsIgnoreCase("evAutoDeleteEvent") || eventName.equalsIgnoreCase("evArchivDeleteTaskDone")) {
                // The deletion events change no list here; the adapter is told its whole data
                // changed so every visible row is bound again.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            return true;
        }
    };

    /**
     * Starts with an empty issue list; setupRecycler replaces it once the view is created.
     */
    public static KioskFragment newInstance() {
        KioskFragment frag = new KioskFragment();
        frag.issues = new ArrayList<Issue>();
        return frag;
    }

    /**
     * Builds the flat row list in display order. The given issue list is reordered in place, which
     * is why updateIssues passes copies. An empty issue list gives only a header without a date.
     * If an exception occurs partway through, the rows built up to that point are returned.
     */
    protected List<Object> buildItems(final List<Issue> issueList, final List<Issue> archiveList, boolean fullList) {
        List<Object> items = new ArrayList<Object>();
        if (issueList.isEmpty()) {
            items.add(new KioskHeaderItem());
            return items;
        }
        try {
            // add header with the date of the first issue
            items.add(new KioskHeaderItem(issueList.get(0).getReleaseDate()));

            // if there are multiple issues, move the first main issue to the top
            if (issueList.size() >= 2 && !IssueModel.getInstance().isMainIssue(issueList.get(0))) {
                // Reached when there are at least two issues and the first is not a main issue:
                // the first main issue found is removed and reinserted at index 0. For example [A,
                // B, M, C] with M the only main issue becomes [M, A, B, C]. With no main issue the
                // order stays as it was.
                Issue mainIssue = null;
                Iterator<Issue> iterator = issueList.iterator();
                while (iterator.hasNext()) {
                    Issue item = iterator.next();
                    if (IssueModel.getInstance().isMainIssue(item)) {
                        iterator.remove();
                        mainIssue = item;
                        break;
                    }
                }
                if (mainIssue != null) {
                    issueList.add(0, mainIssue);
                }
            }

            // add main issue
            items.add(new IssueItem(true, false, issueList.get(0), null, itemClickListener));

            // add sollazo widget item
            items.add(new KioskSpacerItem());

            // A single issue gives just header, main tile and widget row, with no label, regular
            // tiles or expand button.
            if (issueList.size() < 2) {
                return items;
            }

            // add regular issues
            items.add(new KioskDividerItem());
            // This is a copy, so sorting by date leaves the order of issueList, with the main issue
            // first, unchanged. The main issue, shown above, is then put back at index 0 of the
            // copy, since it need not be the newest.
            final List<Issue> allIssues = new ArrayList<Issue>(issueList);
            allIssues.addAll(archiveList);
            Collections.sort(allIssues, Issue.dateComparator);
            allIssues.remove(issueList.get(0));
            allIssues.add(0, issueList.get(0));

            // Without fullList at most nine entries are considered, and index 0 (the main issue)
            // is skipped, so up to eight regular tiles appear. For example, 20 issues give
            // maxItems 9 and tiles for indices 1 to 8.
            int maxItems = fullList ? allIssues.size() : Math.min(9, allIssues.size());
            for (int i = 1; i < maxItems; i++) {
                Issue candidate = allIssues.get(i);
                // The second IssueItem argument records whether this issue came from the archive
                // list; contains compares with equals.
                boolean isArchive = archiveList.contains(candidate);
                items.add(new IssueItem(false, isArchive, allIssues.get(i), null, itemClickListener));
            }

            // add "all issues" button
            if (!fullList) {
                // The expand button appears only in the short list; its holder rebuilds with
                // fullList true, which leaves the button out.
                items.add(new KioskMoreItem());
            }
        } catch (Exception e) {
            // keep the items built so far
        }
        return items;
    }

    /**
     * Does nothing when the fragment is detached or either list is null. The first call creates
     * the adapter, and later calls replace its items and ask for a full rebind. Copies are passed
     * so buildItems' reordering never touches the caller's or the model's lists.
     */
    protected void updateIssues(List<Issue> issueList, List<Issue> archiveList, boolean fullList) {
        if (!isAdded() || issueList == null || archiveList == null) {
            return;
        }
        showAllIssues = fullList;
        if (adapter == null) {
            adapter = new KioskAdapter(
                    buildItems(new ArrayList<Issue>(issueList), new ArrayList<Issue>(archiveList), fullList),
                    LayoutInflater.from(getContext()));
        } else {
            adapter.items = buildItems(new ArrayList<Issue>(issueList), new ArrayList<Issue>(archiveList), fullList);
            adapter.notifyDataSetChanged();
        }
    }

    protected void setupRecycler() {
        // Read for each new view, so a configuration change to a different column count is applied
        // to the reused layout manager below.
        gridColumns = getResources().getInteger(R.integer.gridColumnCount);

        // It is created once, and the retained instance reuses it for each new view, with the
        // column count just read.
        if (layoutManager == null) {
            layoutManager = new GridLayoutManager(getContext(), gridColumns);
            layoutManager.setSpanSizeLookup(spanSizeLookup);
        }
        layoutManager.setSpanCount(gridColumns);
        recyclerView.setLayoutManager(layoutManager);

        // Spacing for the grid decoration is computed from the cover width and the column count
        // and is added to this view's decorations.
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.kiosk_rc_issue_cover_width);
        int spacing = DateFormats.getSpacing(getContext(), columnWidth, gridColumns);
        final GridSpacingDecoration decoration = new GridSpacingDecoration(gridColumns, spacing);
        recyclerView.addItemDecoration(decoration);

        // Takes the model's lists when it is already loaded; otherwise empty lists show only a
        // header until the finished event arrives.
        if (IssueModel.getInstance().isLoaded()) {
            issues = IssueModel.getInstance().getIssues();
            archiveIssues = IssueModel.getInstance().getArchiveIssues();
        } else {
            issues = new ArrayList<Issue>();
            archiveIssues = new ArrayList<Issue>();
        }
        // The grid starts with the short list. The adapter exists only after this call and is then
        // set on the view, inflating with this view's context.
        updateIssues(issues, archiveIssues, false);
        adapter.inflater = LayoutInflater.from(getContext());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so adapter, layout manager and issue fields
        // outlive the view and are reattached in setupRecycler.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_kiosk, container, false);
        recyclerView = v.findViewById(R.id.kioskRecyclerView);
        setupRecycler();
        return v;
    }

    @Override
    public void onDetach() {
        // A layout manager can belong to one RecyclerView at a time, so the shared one is released
        // from this view before a new view takes it.
        recyclerView.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on each resume for the two loading events and the two
        // deletion events it handles.
        EventBus.register(EV_LOADING_STARTED, eventListener);
        EventBus.register(EV_LOADING_FINISHED, eventListener);
        EventBus.register("evAutoDeleteEvent", eventListener);
        EventBus.register("evArchivDeleteTaskDone", eventListener);
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }


    /*--------------------------------------------------------------------------------------------*
     * Helper Classes for different views
     *--------------------------------------------------------------------------------------------*/

    class KioskHeaderItem {
        /**
         * Null for the header built from an empty list; bind then leaves the date text as it is.
         */
        Date issueDate;

        public KioskHeaderItem(final Date issueDate) {
            this.issueDate = issueDate;
        }

        public KioskHeaderItem() {
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("HeaderItem{");
            sb.append("mainIssueDate=").append(issueDate);
            sb.append('}');
            return sb.toString();
        }
    }

    class KioskDividerItem {
    }

    /**
     * Row type for the widget web view, placed right after the main issue.
     */
    class KioskSpacerItem {
        public KioskSpacerItem() {
        }
    }

    /**
     * Row type for the expand button that shows all issues.
     */
    class KioskMoreItem {}

    /**
     * Header row: the row itself takes no clicks, and only its two buttons are routed to onClick.
     */
    class KioskTopBarViewHolder extends BaseViewHolder {
        View demoButton;
        View calendarButton;
        TextView mainIssueDateText;
        KioskHeaderItem headerItem;
        Resources resources;
        String mainIssuePrefix;

        public KioskTopBarViewHolder(final View itemView) {
            super(itemView);
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
            demoButton = itemView.findViewById(R.id.kioskTopBarDemoBtn);
            demoButton.setOnClickListener(this);
            calendarButton = itemView.findViewById(R.id.kioskTopBarCalendarBtn);
            calendarButton.setOnClickListener(this);
            mainIssueDateText = itemView.findViewById(R.id.kioskTopBarMainIssueDate);
            resources = itemView.getResources();
            // The prefix is a format string filled with the issue date formatted by
            // IssueViewHolder's shared formatter; tablets and phones use different strings.
            if (resources.getBoolean(R.bool.isTablet)) {
                mainIssuePrefix = resources.getString(R.string.kiosk_main_issue_prefix_tablet);
            } else {
                mainIssuePrefix = resources.getString(R.string.kiosk_main_issue_prefix_phone);
            }
        }

        @Override
        public void bind(final Object item) {
            if (!(item instanceof KioskHeaderItem)) {
                return;
            }
            headerItem = (KioskHeaderItem) item;
            final Date issueDate = headerItem.issueDate;
            if (issueDate == null) {
                return;
            }
            mainIssueDateText.setText(String.format(mainIssuePrefix, IssueViewHolder.dateFormat.format(issueDate)));
        }

        @Override
        public void onClick(final View v) {
            // The calendar receives the model's current issue list; the other button opens the
            // archive.
            if (v == calendarButton) {
                getMainActivity().openCalendar(IssueModel.getInstance().getIssues());
            } else if (v == demoButton) {
                getMainActivity().openArchive();
            }
        }
    }

    /**
     * Hosts the widget in a web view with file access enabled and a transparent background.
     */
    class KioskSollazoViewHolder extends BaseViewHolder {
        private WebView webView;

        public KioskSollazoViewHolder(final View itemView) {
            super(itemView);
            webView = itemView.findViewById(R.id.sollazo_web_view);
            webView.getSettings().setAllowFileAccess(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onClick(final View v) {

        }

        @Override
        public void bind(final Object item) {
            // do not reload on item bind if already loaded
            if (webView.getUrl() != null) {
                return;
            }

            // init and load the sollazo view
            SollazoWidget.Builder builder = SollazoWidget.getInstance().builder();
            // The builder is given the hosting activity, this row's web view and the region string
            // before load is called.
            builder.setActivity(getActivity());
            builder.setWebView(webView);
            builder.setRegion(App.getInstance().getString(R.string.sollazo_region));
            builder.load();
        }
    }

    class KioskAllIssuesViewHolder extends BaseViewHolder {
        View allIssuesButton;

        public KioskAllIssuesViewHolder(final View itemView) {
            super(itemView);
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
            allIssuesButton = itemView.findViewById(R.id.kioskItemAllIssuesBtn);
            allIssuesButton.setOnClickListener(this);
        }

        @Override
        public void bind(final Object item) {
        }

        @Override
        public void onClick(final View v) {
            // Rebuilds from the stored lists as the full list, so every issue appears and this
            // button's row is dropped.
            updateIssues(issues, archiveIssues, true);
        }
    }

    /**
     * The label row has no data to bind and no click action.
     */
    class KioskLabelViewHolder extends BaseViewHolder {
        public KioskLabelViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final Object item) {
        }

        @Override
        public void onClick(final View v) {
        }
    }

    /**
     * Maps row objects to view types and inflates a matching holder; the constants are also used
     * by spanSizeLookup.
     */
    class KioskAdapter extends BaseItemAdapter {
        protected static final int VIEW_TYPE_REGULAR_ISSUE = 2;
        protected static final int VIEW_TYPE_MAIN_ISSUE = 3;
        protected static final int VIEW_TYPE_SPACER = 4;
        protected static final int VIEW_TYPE_LABEL = 5;
        protected static final int VIEW_TYPE_ALL_ISSUES = 6;
        protected static final int VIEW_TYPE_HEADER = 1;

        public KioskAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }

        @Override
        public int getItemViewType(int position) {
            // A null or unknown row gives -1, which matches none of the layouts in
            // onCreateViewHolder.
            Object o = items.get(position);
            if (o == null) {
                return -1;
            } else if (o instanceof KioskHeaderItem) {
                return VIEW_TYPE_HEADER;
            } else if (o instanceof IssueItem) {
                // Main and regular issues share IssueViewHolder but inflate different layouts.
                return ((IssueItem) o).isMain ? VIEW_TYPE_MAIN_ISSUE : VIEW_TYPE_REGULAR_ISSUE;
            } else if (o instanceof KioskDividerItem) {
                return VIEW_TYPE_LABEL;
            } else if (o instanceof KioskMoreItem) {
                return VIEW_TYPE_ALL_ISSUES;
            } else if (o instanceof KioskSpacerItem) {
                return VIEW_TYPE_SPACER;
            } else {
                return -1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = null;
            BaseViewHolder holder = null;
            if (viewType == VIEW_TYPE_MAIN_ISSUE) {
                v = inflater.inflate(R.layout.rc_kiosk_item_main, parent, false);
                holder = new IssueViewHolder(v);
            } else if (viewType == VIEW_TYPE_REGULAR_ISSUE) {
                v = inflater.inflate(R.layout.rc_kiosk_item, parent, false);
                holder = new IssueViewHolder(v);
            } else if (viewType == VIEW_TYPE_HEADER) {
                v = inflater.inflate(R.layout.rc_kiosk_top_bar, parent, false);
                holder = new KioskTopBarViewHolder(v);
            } else if (viewType == KioskAdapter.VIEW_TYPE_LABEL) {
                v = inflater.inflate(R.layout.rc_kiosk_label, parent, false);
                holder = new KioskLabelViewHolder(v);
            } else if (viewType == KioskAdapter.VIEW_TYPE_ALL_ISSUES) {
                v = inflater.inflate(R.layout.rc_kiosk_more, parent, false);
                holder = new KioskAllIssuesViewHolder(v);
            } else if (viewType == VIEW_TYPE_SPACER) {
                v = inflater.inflate(R.layout.rc_kiosk_sollazo_widget, parent, false);
                holder = new KioskSollazoViewHolder(v);
            }

            return holder;
        }

    }

}
