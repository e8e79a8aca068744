/*
 * Shows archived issues, or only downloaded ones, followed by offline brochures in a grid under a
 * header bar with a counter and delete controls. setupList builds the adapter and grid layout once
 * per retained instance and rebinds them to each new view. buildItems flattens header, issues and
 * brochures into one list whose view types (1 header, 2 item) drive both the span lookup and the
 * view holders. A BulkActionDialog holds delete mode and selection; confirming splits the
 * selection into issues and brochures for DeleteTask. Event bus messages about model loading, zip
 * directory changes and finished deletes reload the issues and rebuild the items through
 * updateIssues.
 */
package com.obnomex.baseapp.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import brochure.viewer.sdk.ProductTypes;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.IssueDeleteTask;
import com.obnomex.p4p.model.Issue;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.tortano.epaper.android.uni.R;

import offline.brochure.sdk.core.Brochure;
import offline.brochure.sdk.core.BrochureManager;
import offline.brochure.sdk.core.BrochureStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Lists archived issues and offline brochures in a grid.
 **/
public class ArchiveFragment extends BaseFragment {
    
    /**
     * Also the fragment tag for showFragment's add and back stack entry.
     */
    public static final String TAG = ArchiveFragment.class.getSimpleName();
    
    protected RecyclerView recycler;
    protected ArchiveAdapter adapter;
    protected GridLayoutManager layoutManager;
    protected View emptyView;
    /**
     * Read from resources in setupList; 0 until then.
     */
    protected int columnCount = 0;
    protected BulkActionDialog deleteDialog;
    protected boolean downloadedOnly;
    /**
     * Current issue list, replaced whenever the model delivers new results.
     */
    protected List<Issue> issues = new ArrayList<>();
    
    
    /**
     * State is set directly in fields; the filter also goes into the arguments, from which
     * onCreate reads it when the system recreates the fragment. onCreate retains the instance
     * across configuration changes.
     */
    public static ArchiveFragment newInstance() {
        final ArchiveFragment af = new ArchiveFragment();
        af.issues = new ArrayList<>();
        af.downloadedOnly = false;
        return af;
    }
    
    /**
     * The filter goes both into the field and into the arguments.
     */
    public static ArchiveFragment newInstanceWithFilter(final boolean onlyDownload) {
        final ArchiveFragment af = new ArchiveFragment();
        af.issues = new ArrayList<>();
        af.downloadedOnly = onlyDownload;
        Bundle args = new Bundle();
        args.putBoolean("downloadedOnly", onlyDownload);
        af.setArguments(args);
        return af;
    }
    
    @Override
    public String getFragmentTag() {
        return TAG;
    }
    
    @Override
    public boolean consumesBackPress() {
        return false;
    }
    
    protected final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Before the adapter exists, every position gets span 0.
            if (adapter == null) return 0;
            
            final int type = adapter.getItemViewType(position);
            // The header takes a full row: with 3 columns it spans 3, and issue items take 1 each,
            // so three sit per row; unknown types get 0.
            switch (type) {
                case 1:
                    return columnCount;
                case 2:
                    return 1; // issue item uses one span
            }
            return 0;
        }
    };
    
    
    protected final OnIssueClickListener itemClickListener = new OnIssueClickListener() {
        @Override
        public void onIssueClick(final IssueViewHolder holder) {
            final IssueItem item = holder.item;
            if (item == null) return;
            
            // Brochure items open in the offline viewer by brochure id; other items open through
            // MainActivity.
            if (item.isBrochure()) {
                final Intent offlineViewer = new Intent(getActivity(), WISWebDocumentActivity.class);
                // NEW_TASK is set on the viewer intent.
                offlineViewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                offlineViewer.putExtra("identifierTag", item.brochure.getId());
                offlineViewer.putExtra("productTypeTag", ProductTypes.fromCode(2));
                offlineViewer.putExtra("documentBrowserConf", new WISDocumentBrowserConf(true));
                getActivity().startActivity(offlineViewer);
            } else {
            
                // An item that is neither a brochure nor has an issue does nothing.
                if (item.issue != null) {
                    getMainActivity().openIssue(item.issue);
                }
            }
            
        }
    };
    
    
    // ------------- Recycler Items ------------------------
    /**
     * Top bar with issue counter
     **/
    class HeaderItem {
        int count;
        
        public HeaderItem(int issueCount) {
            count = issueCount;
        }
    }
    
    
    // ------------- View Holder ------------------------
    class TopBarViewHolder extends BaseViewHolder {
        TextView counterView;
        String counterTemplate;
        View separatorLeft, separatorMiddle, deleteBtn, selectAllBtn, deleteConfirmBtn, deleteCancelBtn;
        
        HeaderItem header;
        
        public TopBarViewHolder(View itemView) {
            super(itemView);
            // The header bar itself takes no clicks, so tapping its background does nothing.
            itemView.setClickable(false);
            itemView.setOnClickListener(null); // block clicks on background
            counterView = itemView.findViewById(R.id.archiveTopBarIssueCounter);
            // The template is formatted with the count in bind.
            counterTemplate = getString(R.string.archive_top_bar_counter_template);
            
            separatorLeft = itemView.findViewById(R.id.archiveTopBarSeparatorLeft);
            separatorMiddle = itemView.findViewById(R.id.archiveTopBarSeparatorMiddle);
            deleteConfirmBtn = itemView.findViewById(R.id.archiveTopBarIssueDeleteConfirmBtn);
            deleteCancelBtn = itemView.findViewById(R.id.archiveTopBarIssueDeleteCancelBtn);
            deleteBtn = itemView.findViewById(R.id.archiveTopBarIssueDeleteBtn);
            
            selectAllBtn = itemView.findViewById(R.id.archiveTopBarIssueDeleteSelectAllBtn);
            // Only the select-all button is routed to this holder's onClick.
            selectAllBtn.setOnClickListener(this);
            
            
            // configure dialog with deletion and important ui elements
            deleteDialog.bindViews(deleteBtn, deleteCancelBtn, deleteConfirmBtn,
                    new View[]{deleteCancelBtn, deleteConfirmBtn, separatorLeft, selectAllBtn},
                    new View[]{separatorMiddle, deleteBtn});
        }
        
        @Override
        public void bind(final Object data) {
            // Data that is not a HeaderItem is ignored and the views keep their previous state.
            if (!(data instanceof HeaderItem)) return;
            header = (HeaderItem) data;
            // For example, a count of 5 is formatted into the template as 5.
            counterView.setText(String.format(counterTemplate, header.count));
            
            // show the delete-mode controls only while delete mode is active
            if (deleteDialog.deleteMode) {
                deleteCancelBtn.setVisibility(View.VISIBLE);
                deleteConfirmBtn.setVisibility(View.VISIBLE);
                separatorLeft.setVisibility(View.VISIBLE);
                selectAllBtn.setVisibility(View.VISIBLE);
                separatorMiddle.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.GONE);
                
            } else {
                deleteCancelBtn.setVisibility(View.GONE);
                deleteConfirmBtn.setVisibility(View.GONE);
                separatorLeft.setVisibility(View.GONE);
                selectAllBtn.setVisibility(View.GONE);
                separatorMiddle.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
            }
            
        }
        
        
        @Override
        public void onClick(View v) {
            // Selects each issue in the current list that is not yet selected; it never deselects,
            // and brochures are not touched.
            for (Issue issue : issues) {
                if (!deleteDialog.isSelected(issue)) deleteDialog.toggleSelection(issue);
            }
            // Rebinds every row so that the selection state shows.
            adapter.notifyDataSetChanged();
        }
    }
    
    
    class ArchiveAdapter extends BaseItemAdapter {
        public ArchiveAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }
        
        
        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            // A null entry is treated as an issue item.
            if (item == null) return 2;
            
            if (item instanceof IssueItem) return 2;
            if (item instanceof HeaderItem) return 1;
            
            
            // Any other type gives -1, for which onCreateViewHolder creates no holder.
            return -1;
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                return new IssueViewHolder(inflater.inflate(R.layout.rc_kiosk_item, parent, false));
            } else if (viewType == 1) {
                return new TopBarViewHolder(inflater.inflate(R.layout.rc_archive_top_bar, parent, false));
            }
            
            return null;
        }
    }
    
    /**
     * The header counts issues only: 4 issues and 2 brochures give a header showing 4, then 4
     * issue items, then 2 brochure items, 7 entries in all.
     */
    protected List<Object> buildItems(List<Issue> issues) {
        ArrayList<Object> issueItems = new ArrayList<>();
        
        // top bar at start
        issueItems.add(new HeaderItem(issues != null ? issues.size() : 0));
        
        // With a null list only the header is returned, and brochures are skipped too.
        if (issues == null) return issueItems; // show header without items
        
        // issues from the kiosk
        for (final Issue issue : issues) {
            IssueItem item = new IssueItem(false, false, issue, deleteDialog, itemClickListener);
            issueItems.add(item);
        }
        
        // offline brochures
        final BrochureManager manager = BrochureManager.getInstance();
        for (final Brochure brochure : manager.getBrochures(App.get())) {
            // Brochure items carry no issue; the brochure is set on the item instead.
            IssueItem item = new IssueItem(false, false, null, deleteDialog, itemClickListener);
            item.brochure = brochure;
            
            issueItems.add(item);
        }
        
        return issueItems;
    }
    
    protected void updateIssues(List<Issue> updatedData) {
        // Ignored once the fragment is no longer added, since the views may be gone.
        if (!isAdded()) return;
        // The empty message shows only when there are neither issues nor brochures.
        boolean showEmptyMsg = updatedData.isEmpty() && BrochureManager.getInstance().getBrochures(App.get()).isEmpty();
        emptyView.setVisibility(showEmptyMsg ? View.VISIBLE : View.INVISIBLE);
        
        issues = updatedData;
        // The whole item list is rebuilt, and all rows are rebound.
        adapter.items = buildItems(issues);
        adapter.notifyDataSetChanged();
    }
    
    protected void setupList() {
        
        // Reread on each new view, so a configuration change can alter the column count.
        columnCount = getResources().getInteger(R.integer.gridColumnCount);
        // The dialog is created once per retained instance; later views only point it at the
        // current activity.
        if (deleteDialog == null) {
            deleteDialog = new BulkActionDialog(getBaseActivity(), R.string.archiveDeleteConfirmTitle, R.string.archiveDeleteConfirmMsg, R.string.archiveDeleteConfirm, R.string.archiveDeleteCancel) {
                @Override
                public void onConfirm(final HashSet<Object> items, ProgressDialog pd) {
                    List<Issue> issues = new ArrayList<>();
                    List<Brochure> downloaded = new ArrayList<>();
                    // The selection is split by type; objects that are neither Issue nor Brochure
                    // are dropped.
                    for (Object o : items) {
                        if (o instanceof Issue) {
                            issues.add((Issue) o);
                        } else if (o instanceof Brochure) {
                            downloaded.add((Brochure) o);
                        }
                    }
                    
                    // The progress dialog is handed to the task as its dialog.
                    new DeleteTask(issues, pd, downloaded).execute((Void) null);
                }
                
                @Override
                public void onModeChanged(boolean active) {
                    // A mode change rebinds every row, so the header switches between delete and
                    // normal controls.
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            };
        } else {
            deleteDialog.activity = getBaseActivity();
        }
        
        
        // The adapter, layout manager and issues are built once per retained instance and reused
        // by later views. If the model is not loaded yet, issues stays an empty list until
        // loading finishes.
        if (adapter == null) {
            // If the model is not loaded yet, issues stays as it was.
            if (IssueModel.getInstance().isLoaded()) {
                if (!downloadedOnly) {
                    issues = IssueModel.getInstance().getArchiveIssues();
                } else {
                    issues = IssueModel.getInstance().getDownloadedIssues();
                }
            }
            
            adapter = new ArchiveAdapter(buildItems(issues), LayoutInflater.from(getContext()));
            layoutManager = new GridLayoutManager(getContext(), columnCount);
            layoutManager.setSpanSizeLookup(spanSizeLookup);
        }
        // A later view gets the column count just read, and its adapter inflates with its context.
        layoutManager.setSpanCount(columnCount);
        adapter.inflater = LayoutInflater.from(getContext());
        recycler.setLayoutManager(layoutManager);
        
        int issueWidth = getResources().getDimensionPixelSize(R.dimen.kiosk_rc_issue_cover_width);
        GridSpacingDecoration decoration = new GridSpacingDecoration(columnCount, DateFormats.getSpacing(getContext(), issueWidth, columnCount));
        // Each new recycler gets its own decoration with spacing computed for this column count
        // and the cover width.
        recycler.addItemDecoration(decoration);
        recycler.setAdapter(adapter);
        
        // Unlike updateIssues, this check also treats a null list as empty.
        boolean showEmptyMsg = (issues == null || issues.isEmpty()) && BrochureManager.getInstance().getBrochures(App.get()).isEmpty();
        emptyView.setVisibility(showEmptyMsg ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Deletes the selected issues through the base task, then the selected offline brochures.
     */
    class DeleteTask extends IssueDeleteTask {
        
        private Collection<Brochure> brochures;
        
        public DeleteTask(Collection<Issue> issues, Dialog deleteDialog, List<Brochure> brochures) {
            super(issues, deleteDialog);
            this.brochures = brochures;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            // The issue deletion in super runs first, on the same background call.
            super.doInBackground(voids);
            
            // remove the selected offline brochures
            if (brochures != null) {
                // One failing brochure stops the remaining deletions; the error is printed.
                try {
                    for (final Brochure brochure : brochures) {
                        // The type code 2 matches the product type the viewer is opened with.
                        BrochureStorage.delete(App.get(), 2, brochure.getId());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            
            return null;
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so issues, adapter, layout manager and dialog survive
        // configuration changes.
        setRetainInstance(true);
        // When arguments exist, their filter overrides the field.
        if (getArguments() != null) downloadedOnly = getArguments().getBoolean("downloadedOnly");
        
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_archive, container, false);
        recycler = v.findViewById(R.id.archiveRecycler);
        emptyView = v.findViewById(R.id.archiveEmptyMsg);
        // setupList needs recycler and emptyView, so both are found first.
        setupList();
        
        return v;
    }
    
    @Override
    public void onDetach() {
        // The layout manager is reused by the next view's recycler, and a RecyclerView layout
        // manager cannot be attached to two recyclers, so it is released here.
        recycler.setLayoutManager(null);
        super.onDetach();
    }
    
    protected final EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(String eventName, Object arg) {
            // Events arriving while detached are ignored and reported as unhandled.
            if (!isAdded()) return false;
            
            if (eventName.equals("evModelLoadingStarted") && arg instanceof IssueModel) {
                // nothing to do when loading starts
            } else if (eventName.equals("evModelLoadingFinished") && arg instanceof IssueModel) {
                IssueModel m = (IssueModel) arg;
                // A finished load that left the model unloaded changes nothing.
                if (!m.isLoaded()) return true;
                
                if (!downloadedOnly) {
                    issues = m.getArchiveIssues();
                } else {
                    issues = m.getDownloadedIssues();
                }
                updateIssues(issues);
                
            } else if (eventName.equalsIgnoreCase("evZipDirRemoved")) {
                // The refresh runs 500 ms later on the main thread, and any exception from it is
                // swallowed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The downloaded-only list is not refreshed, only redisplayed.
                            if (!downloadedOnly) issues = IssueModel.getInstance().refreshIssues(issues);
                            updateIssues(issues);
                        } catch (Exception e) {
                        }
                    }
                }, 500);
            } else if (eventName.equalsIgnoreCase("evArchivDeleteTaskDone")) {
                // Same refresh as above, but immediately and without catching exceptions.
                if (!downloadedOnly) issues = IssueModel.getInstance().refreshIssues(issues);
                updateIssues(issues);
            } else if (eventName.equalsIgnoreCase("evZipDirReady")) {
                // check if issues need to be populated or removed
                IssueModel.getInstance().reload(true);
            }
            
            return true;
        }
    };
    
    @Override
    public void onResume() {
        super.onResume();
        // Subscriptions are added on every resume and removed only in onDestroy, so events still
        // arrive while paused; the isAdded check covers the detached case.
        EventBus.subscribe("evModelLoadingStarted", eventListener);
        EventBus.subscribe("evModelLoadingFinished", eventListener);
        EventBus.subscribe("evZipDirReady", eventListener);
        EventBus.subscribe("evZipDirRemoved", eventListener);
        EventBus.subscribe("evArchivDeleteTaskDone", eventListener);
        
    }

    @Override
    public void onDestroy() {
        // Off the bus, which would otherwise keep the fragment.
        EventBus.unsubscribe(eventListener);
        super.onDestroy();
    }
    
}
