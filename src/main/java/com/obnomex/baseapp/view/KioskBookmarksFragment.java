/*
 * Lists bookmarked articles in a RecyclerView. The first row is a counter and delete-action bar,
 * followed by one row per bookmark. Bookmark data comes from BookmarksManager: initViews reads it
 * directly if already loaded, and the event listener rebuilds the list on evModelLoadingFinished
 * and asks for a reload on bookmark and cloud events. Delete mode is driven by a BulkActionDialog
 * that the row holders and top bar share. Confirming a delete runs DeleteBookmarksTask off the
 * main thread, which removes the items locally and schedules a reload. Because the instance is
 * retained, the list, adapter and dialog outlive views and activities, and initViews rebinds them
 * each time.
 */
package com.obnomex.baseapp.view;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.PdfArticleActivity;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.bookmarks.BookmarksManager;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.cloud.CloudBookmarkSync;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KioskBookmarksFragment extends BaseFragment {
    public final static String TAG = KioskBookmarksFragment.class.getSimpleName();
    /**
     * Returns false only while detached and true for every other event. evModelLoadingStarted
     * changes nothing. Only evModelLoadingFinished with a loaded manager replaces the list. The
     * bookmark, cloud, auto-delete and Merkzettel events just call reload(true) on the manager.
     * EvArticlesUpdated redraws the existing rows without changing the data.
     */
    protected final EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(String name, Object data) {
            if (!KioskBookmarksFragment.this.isAdded()) {
                return false;
            }
            if (name.equals("evModelLoadingStarted")
                    && data instanceof BookmarksManager) {
            } else if (name.equals("evModelLoadingFinished")
                    && data instanceof BookmarksManager) {
                BookmarksManager manager = ((BookmarksManager) data);
                if (manager.isLoaded()) {
                    List<BookmarksManager.BookmarkItem> items = manager.getBookmarks();
                    if (KioskBookmarksFragment.this.isAdded()) {
                        // Refills the same list object in place, so the row click handler and
                        // select-all see the new contents.
                        bookmarks.clear();
                        bookmarks.addAll(filterValid(items));
                        adapter.items = buildAdapterItems(bookmarks);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                }
            } else if (name.equals("evBookmarksUpdated"
            ) || name.equals("cloudBookmarkContentUpdated"
            ) || name.equals("evCloudManagerSync")
            || name.equalsIgnoreCase("evAutoDeleteEvent") || name.equalsIgnoreCase("EvMerkzettelUpdated") || name.equalsIgnoreCase("EvMerkzettelDeleted")) {
                BookmarksManager.getInstance().reload(true);
            }
            else if(name.equals("EvArticlesUpdated")){
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };
    // model
    protected List<BookmarksManager.BookmarkItem> bookmarks;
    // views
    protected RecyclerView recyclerView;
    protected View emptyLogoutView;
    protected View emptyLoginView;
    // recycler
    protected BookmarksAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected String dateTemplate;
    /**
     * Created once and kept with the retained instance. Its activity reference is replaced in
     * initViews.
     */
    protected BulkActionDialog deleteDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarks = new ArrayList<>();
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        recyclerView = rootView.findViewById(R.id.bookmarksRecycler);
        emptyLogoutView = rootView.findViewById(R.id.bookmarksEmptyLogoutLayout);
        emptyLoginView = rootView.findViewById(R.id.bookmarksEmptyLoginLayout);
        initViews();
        // Every new view asks CloudManager to refresh.
        CloudManager.getInstance().refresh();
        return rootView;
    }

    protected void updateEmptyState() {
        // Only emptyLoginView is toggled here: it is visible when no valid bookmark remains.
        if (bookmarks == null || bookmarks.isEmpty()) {
            emptyLoginView.setVisibility(View.VISIBLE);
        } else {
            emptyLoginView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps an item only if it has an article with JSON and its document is in
     * ContentStore.STATE_COMPLETE. For example, a bookmark whose content is still downloading
     * stays hidden until a later reload finds it complete.
     */
    protected List<BookmarksManager.BookmarkItem> filterValid(List<BookmarksManager.BookmarkItem> items) {
        List<BookmarksManager.BookmarkItem> res = new ArrayList<>();
        if (!items.isEmpty()) {
            for (BookmarksManager.BookmarkItem item : items) {
                if (item.getArticle() != null) {
                    if (item.getArticle().getJson() == null || item.getDocument().getState() != ContentStore.STATE_COMPLETE) {
                        continue;
                    }
                    res.add(item);
                }
            }
        }
        return res;
    }

    /**
     * A non-null input always starts with one CounterItem. For example, three bookmarks give four
     * rows: the counter at 0 and the bookmarks at 1 to 3. A null input gives an empty list with no
     * counter row.
     */
    protected List<Object> buildAdapterItems(List<BookmarksManager.BookmarkItem> items) {
        List<Object> res = new ArrayList<>();
        if (items == null) return res;
        res.add(new CounterItem(items.size()));
        for (BookmarksManager.BookmarkItem item : items) {
            res.add(item);
        }
        return res;
    }

    /**
     * The delay is in milliseconds. After it, the manager is asked to reload, and the result
     * arrives only through the event listener.
     */
    protected void refreshDelayed(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BookmarksManager.getInstance().reload(true);
            }
        }, delay);
    }

    /**
     * Called from every onCreateView. The first call creates the dialog and adapter. Later calls
     * reuse them but hand over the current activity and inflater, because the retained instance
     * outlives the old activity.
     */
    protected void initViews() {
        dateTemplate = getString(R.string.bookmarks_item_date_template);

        if (deleteDialog == null) {
            deleteDialog = new BulkActionDialog(getBaseActivity(), R.string.bookmarksDeleteConfirmTitle, R.string.bookmarksDeleteConfirmMsg, R.string.bookmarksDeleteConfirm, R.string.bookmarksDeleteCancel) {
                @Override
                public void onConfirm(HashSet<Object> data, ProgressDialog progressDialog) {
                    new DeleteBookmarksTask(data, progressDialog).execute();
                }

                @Override
                public void onModeChanged(boolean inDeleteMode) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
        } else {
            deleteDialog.activity = getBaseActivity();
        }

        if (adapter == null) {
            // If the manager has not loaded yet, the list stays empty until evModelLoadingFinished
            // arrives.
            if (BookmarksManager.getInstance().isLoaded()) {
                bookmarks = filterValid(BookmarksManager.getInstance().getBookmarks());
            }
            adapter = new BookmarksAdapter(buildAdapterItems(bookmarks), LayoutInflater.from(getContext()));
            layoutManager = new LinearLayoutManager(getContext());
        }
        adapter.inflater = LayoutInflater.from(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        updateEmptyState();
    }

    @Override
    public void onDetach() {
        // The same LayoutManager is reused for the next RecyclerView, and RecyclerView refuses a
        // LayoutManager that is still attached to another one. It is detached here for that
        // reason.
        recyclerView.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume but removed only in onDestroy, so the listener keeps
        // receiving events while paused. The isAdded check filters those events out after detach.
        EventBus.register("evModelLoadingStarted", eventListener);
        EventBus.register("evModelLoadingFinished", eventListener);
        EventBus.register("evAutoDeleteEvent", eventListener);
        EventBus.register("EvMerkzettelUpdated", eventListener);
        EventBus.register("EvMerkzettelDeleted", eventListener);
        EventBus.register("cloudBookmarkContentUpdated", eventListener);
        EventBus.register("evCloudManagerSync", eventListener);
        EventBus.register("EvArticlesUpdated", eventListener);
        EventBus.register("evBookmarksUpdated", eventListener);
    }

    @Override
    public void onDestroy() {
        // Off the bus, which would otherwise keep the fragment.
        EventBus.unsubscribe(eventListener);
        super.onDestroy();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    class BookmarksAdapter extends BaseItemAdapter {

        public BookmarksAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }

        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            if (item instanceof BookmarksManager.BookmarkItem) {
                return 2;
            } else if (item instanceof CounterItem) {
                return 1;
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
            if (viewType == 2) {
                View v = inflater.inflate(R.layout.rc_kiosk_bookmarks_item, parent, false);
                return new BookmarkItemHolder(v);
            } else if (viewType == 1) {
                View v = inflater.inflate(R.layout.rc_bookmarks_top_bar, parent, false);
                return new TopBarHolder(v);
            }
            return null;
        }
    }

    class BookmarkItemHolder extends BaseViewHolder {
        BookmarksManager.BookmarkItem bookmark;
        TextView titleView;

        TextView dateView;

        ImageView deleteMarkView;

        public BookmarkItemHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.bookmark_item_title);
            dateView = v.findViewById(R.id.bookmark_item_date);
            deleteMarkView = v.findViewById(R.id.bookmark_item_delete_mark);
        }

        @Override
        public void onClick(View v) {
            // In delete mode a tap toggles the bookmark's selection and shows the mark at once.
            // Otherwise the viewer opens with every bookmarked article.
            if (deleteDialog.deleteMode) {
                boolean inMarkedList = deleteDialog.toggleSelection(bookmark);
                updateDeleteMark(true, inMarkedList);
            } else {
                if (bookmarks != null && !bookmarks.isEmpty()) {
                    ArrayList<Article> items = new ArrayList<>();
                    for (BookmarksManager.BookmarkItem item : bookmarks) {
                        if (item.getArticle() == null) {
                            continue;
                        }
                        items.add(item.getArticle());
                    }
                    // the first adapter position is taken by the counter bar
                    PdfArticleActivity.launchBookmarkArticles(getActivity(), items, itemPosition - 1);
                }
            }
        }

        protected void updateDeleteMark(boolean visible, boolean isInList) {
            if (visible) {
                deleteMarkView.setVisibility(View.VISIBLE);
            } else {
                deleteMarkView.setVisibility(View.GONE);
            }
            deleteMarkView.setEnabled(isInList);
        }

        @Override
        public void bind(Object data) {
            if (!(data instanceof BookmarksManager.BookmarkItem)) {
                return;
            }
            bookmark = ((BookmarksManager.BookmarkItem) data);
            // optString yields an empty string for a missing key. With an empty subtitle only the
            // bold title is shown.
            if (bookmark != null && bookmark.getArticle() != null && bookmark.getArticle().getJson() != null) {
                String title = bookmark.getArticle().getJson().optString("title");
                String subtitle = bookmark.getArticle().getJson().optString("subtitle");
                if (subtitle.isEmpty()) {
                    titleView.setText(Html.fromHtml("<b>" + title + "</b>"));
                } else {
                    titleView.setText(Html.fromHtml("<b>" + title + "</b> " + subtitle));
                }

            }

            if (bookmark.getArticle().getIssue() != null) {
                // Fills dateTemplate with the issue release date. With no issue the text is
                // cleared, so a recycled row does not keep an older date.
                dateView.setText(String.format(dateTemplate, DateFormats.DATE_FORMAT.format(bookmark.getArticle().getIssue().getReleaseDate())));
            } else {
                dateView.setText("");
            }

            // Reapplied on every bind, because recycled holders would otherwise keep another
            // bookmark's mark.
            updateDeleteMark(deleteDialog.deleteMode, deleteDialog.isSelected(bookmark));
        }
    }

    class TopBarHolder extends BaseViewHolder {

        String counterTemplate;
        TextView counterView;
        TextView emptyCounterView;
        View separatorLeft;
        View separatorMiddle;
        View deleteCancelBtn;
        View deleteConfirmBtn;
        View deleteBtn;
        View selectAllBtn;

        CounterItem counter;

        public TopBarHolder(View v) {
            super(v);
            // The bar itself takes no taps. Only the select-all button reaches this holder's
            // onClick.
            v.setClickable(false);
            v.setOnClickListener(null);
            counterView = v.findViewById(R.id.bookmarksTopBarIssueCounter);
            emptyCounterView = v.findViewById(R.id.bookmarksTopBarIssueCounterEmpty);
            counterTemplate = getString(R.string.bookmarks_top_bar_counter_template);
            separatorLeft = v.findViewById(R.id.bookmarksTopBarSeparatorLeft);
            separatorMiddle = v.findViewById(R.id.bookmarksTopBarSeparatorMiddle);
            deleteCancelBtn = v.findViewById(R.id.bookmarksTopBarIssueDeleteCancelBtn);
            deleteConfirmBtn = v.findViewById(R.id.bookmarksTopBarIssueDeleteConfirmBtn);
            deleteBtn = v.findViewById(R.id.bookmarksTopBarIssueDeleteBtn);
            selectAllBtn = v.findViewById(R.id.bookmarksTopBarIssueDeleteSelectAllBtn);
            selectAllBtn.setOnClickListener(this);

            // link ui stuff
            deleteDialog.bindViews(deleteBtn, deleteCancelBtn, deleteConfirmBtn,
                    new View[]{deleteCancelBtn, deleteConfirmBtn, separatorLeft, selectAllBtn},
                    new View[]{separatorMiddle, deleteBtn});
        }

        @Override
        public void bind(Object data) {
            if (!(data instanceof CounterItem)) return;
            counter = ((CounterItem) data);

            counterView.setText(String.format(counterTemplate, counter.count));

            // With bookmarks present, delete mode shows cancel, confirm, select-all and the left
            // separator, and hides the delete button. With none, the counter and delete button are
            // hidden, and the empty text appears only outside delete mode.
            if (counter.count > 0) {
                counterView.setVisibility(View.VISIBLE);
                separatorMiddle.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
                emptyCounterView.setVisibility(View.INVISIBLE);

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
            } else {
                counterView.setVisibility(View.INVISIBLE);
                separatorMiddle.setVisibility(View.INVISIBLE);
                deleteBtn.setVisibility(View.INVISIBLE);

                if (!deleteDialog.deleteMode) {
                    emptyCounterView.setVisibility(View.VISIBLE);
                } else {
                    emptyCounterView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Only unselected items are toggled, since toggling a selected one would deselect it.
            // All rows are then redrawn to show their marks.
            for (BookmarksManager.BookmarkItem item : bookmarks) {
                if (!deleteDialog.isSelected(item)) {
                    deleteDialog.toggleSelection(item);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    class CounterItem {
        int count;

        public CounterItem(int count) {
            this.count = count;
        }
    }

    /**
     * The dialog is shown on the main thread before work starts. Deletion and saving run in the
     * background, and the list and adapter are updated back on the main thread.
     */
    class DeleteBookmarksTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;
        List<BookmarksManager.BookmarkItem> bookmarksToDelete;

        public DeleteBookmarksTask(Set<Object> data, ProgressDialog dialog) {
            this.dialog = dialog;
            bookmarksToDelete = new ArrayList<>();
            // A null set leaves the task with nothing to delete, so it only shows and dismisses
            // the dialog.
            if (data == null) return;
            for (Object item : data) {
                if (item instanceof BookmarksManager.BookmarkItem) {
                    bookmarksToDelete.add(((BookmarksManager.BookmarkItem) item));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // delete & save
                for (BookmarksManager.BookmarkItem item : bookmarksToDelete) {
                    item.delete();
                }
                // Runs once after all deletions, not after each item.
                CloudBookmarkSync.getInstance().save();
            } catch (Exception ignored) {
                bookmarksToDelete.clear(); // not deleted: the list keeps them
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Nothing changes locally when no item was selected or when deleting failed. Otherwise
            // the items leave the list at once, and a reload after 2000 ms picks up the manager's
            // state.
            if (bookmarks != null && bookmarksToDelete != null && !bookmarksToDelete.isEmpty()) {
                bookmarks.removeAll(bookmarksToDelete);
                adapter.items = buildAdapterItems(bookmarks);
                adapter.notifyDataSetChanged();
                refreshDelayed(2000);
            }
        }
    }
}
