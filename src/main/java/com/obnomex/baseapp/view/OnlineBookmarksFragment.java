/*
 * Lists the user's online bookmarks under a top bar that shows their count and the bulk-delete
 * controls. setupViews creates the delete dialog, the adapter from BookmarkStore's current list
 * and a linear layout once, then attaches them to each new view of the retained fragment. A loaded
 * event from the bus replaces the shown list when it differs. A confirmed bulk delete runs
 * DeleteBookmarksTask, which calls the store off the main thread, trims the shown list and asks
 * for a sync two seconds later. The bookmarks list and the BulkActionDialog are shared by the
 * holders, the listener and the task.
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

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.data.BookmarkStore;
import com.obnomex.baseapp.data.BookmarkStore.BookmarksEvent;
import com.obnomex.baseapp.model.Bookmark;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnlineBookmarksFragment extends BaseFragment {
    public static final String TAG = OnlineBookmarksFragment.class.getSimpleName();

    protected RecyclerView recyclerView;
    protected BookmarksAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Both empty-state views are looked up, but only emptyLoginView is toggled by
     * updateEmptyState.
     */
    protected View emptyLogoutView;
    protected View emptyLoginView;

    /**
     * Set to an empty list in onCreate and to the store's list on first setup; afterwards the
     * listener and the delete task change its contents rather than the field.
     */
    protected List<Bookmark> bookmarks;
    /**
     * Holds delete mode and the chosen items; holders read it when binding and on clicks, and its
     * callbacks start the delete and refresh the rows.
     */
    protected BulkActionDialog selectionState;

    protected final EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(final String eventName, final Object data) {
            if (!isAdded()) {
                return false;
            }
            // Only the loaded event with BookmarksEvent data is handled. A null list counts as
            // empty, so shown bookmarks are cleared and only the count bar remains.
            if (eventName.equals("evBookmarksLoaded") && (data instanceof BookmarksEvent)) {
                final OnlineBookmarksFragment fragment = OnlineBookmarksFragment.this;
                final BookmarksEvent event = (BookmarksEvent) data;
                final List<Bookmark> bookmarks = event.bookmarks;
                if (fragment.isAdded()) {
                    List<Bookmark> newBookmarks = bookmarks;
                    if (newBookmarks == null) {
                        newBookmarks = new ArrayList<Bookmark>();
                    }
                    // The list is replaced when the result differs from the shown bookmarks, also
                    // with the same count. The field keeps its list object and only its contents
                    // are replaced.
                    if (!fragment.bookmarks.equals(newBookmarks)) {
                        fragment.bookmarks.clear();
                        fragment.bookmarks.addAll(newBookmarks);
                        // Rows are rebuilt from the updated list, and the empty view follows the
                        // new contents.
                        fragment.adapter.items = fragment.buildItems(fragment.bookmarks);
                        fragment.adapter.notifyDataSetChanged();
                        fragment.updateEmptyState();
                    }
                }
            }

            return true;
        }
    };

    /**
     * Shows emptyLoginView when there is no bookmark, and otherwise hides it with INVISIBLE, which
     * keeps its layout space.
     */
    protected void updateEmptyState() {
        if (bookmarks == null || bookmarks.isEmpty()) {
            // no bookmarks
            emptyLoginView.setVisibility(View.VISIBLE);
        } else {
            emptyLoginView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null gives no rows at all, not even the count bar. Otherwise row 0 is the count and each
     * bookmark follows, so 3 bookmarks give 4 rows.
     */
    protected List<Object> buildItems(List<Bookmark> items) {
        List<Object> viewItems = new ArrayList<Object>();
        if (items == null) {
            return viewItems;
        }
        viewItems.add(new BookmarkCountItem(items.size()));
        for (Bookmark item : items) {
            viewItems.add(item);
        }
        return viewItems;
    }

    /**
     * Asks BookmarkStore for a sync after delayMillis, posted on the fragment's handler.
     */
    protected void scheduleRefresh(int delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BookmarkStore.INSTANCE.sync(true);
            }
        }, delayMillis);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    protected void setupViews() {

        // setup bulk delete dialog
        if (selectionState == null) {
            // Created once. Confirming starts the delete task with the chosen items and the
            // dialog's progress dialog, and a change of delete mode rebinds every row so marks and
            // top-bar buttons follow.
            selectionState = new BulkActionDialog(getBaseActivity(), R.string.bookmarksDeleteConfirmTitle, R.string.bookmarksDeleteConfirmMsg,
                    R.string.bookmarksDeleteConfirm, R.string.bookmarksDeleteCancel) {
                @Override
                public void onConfirm(final HashSet<Object> itemsToDelete, final ProgressDialog progressDialog) {
                    new DeleteBookmarksTask(itemsToDelete, progressDialog).execute();
                }

                @Override
                public void onModeChanged(final boolean selecting) {
                    // refresh adapter to trigger updates of bookmarks views
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
        } else {
            // On a retained instance the existing dialog is pointed at the current activity.
            selectionState.activity = getBaseActivity();
        }

        // create adapter, layout manager and model on first setup
        if (adapter == null) {
            // First setup only: the list comes from the store and the adapter is built from it.
            bookmarks = BookmarkStore.INSTANCE.getBookmarks();
            adapter = new BookmarksAdapter(buildItems(bookmarks), LayoutInflater.from(getContext()));
            layoutManager = new LinearLayoutManager(getContext());
        }
        // a later view's adapter inflates with its context
        adapter.inflater = LayoutInflater.from(getContext());
        // The same layout manager goes onto each new view; onDetach releases it from the old one.
        recyclerView.setLayoutManager(layoutManager);

        // update adapter
        recyclerView.setAdapter(adapter);

        // show the empty view if there are no bookmarks
        updateEmptyState();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the listener's equals check and updateEmptyState a list before setupViews runs.
        bookmarks = new ArrayList<Bookmark>();
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        recyclerView = v.findViewById(R.id.bookmarksRecycler);
        emptyLogoutView = v.findViewById(R.id.bookmarksEmptyLogoutLayout);
        emptyLoginView = v.findViewById(R.id.bookmarksEmptyLoginLayout);
        setupViews();
        return v;
    }

    @Override
    public void onDetach() {
        recyclerView.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume; onDestroy removes the listener from the bus.
        EventBus.register("evBookmarksLoaded", eventListener);
    }

    @Override
    public void onDestroy() {
        // Off the bus, which would otherwise keep the fragment.
        EventBus.unsubscribe(eventListener);
        super.onDestroy();
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }


    /*--------------------------------------------------------------------------------------------*
     * Helper Classes for different views
     *--------------------------------------------------------------------------------------------*/

    class BookmarkCountItem {
        /**
         * Number of bookmarks shown by the top bar.
         */
        int count;

        public BookmarkCountItem(int count) {
            this.count = count;
        }
    }

    /**
     * One bookmark row: title text plus a delete mark that is visible only in delete mode.
     */
    class BookmarkViewHolder extends BaseViewHolder {
        Bookmark bookmark;
        TextView titleText;
        ImageView deleteMarkView;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.bookmark_item_title);
            deleteMarkView = itemView.findViewById(R.id.bookmark_item_delete_mark);
        }

        @Override
        public void bind(final Object item) {
            if (!(item instanceof Bookmark)) {
                return;
            }
            bookmark = (Bookmark) item;

            // set title and subtitle
            if (bookmark.getSubtitle().isEmpty()) {
                // Without a subtitle the title alone is bold; otherwise the bold subtitle comes
                // first and the title follows in plain text.
                titleText.setText(Html.fromHtml("<b>" + bookmark.getTitle() + "</b>"));
            } else {
                titleText.setText(Html.fromHtml("<b>" + bookmark.getSubtitle() + "</b> " + bookmark.getTitle()));
            }

            // update selection and delete marks
            updateDeleteMark(selectionState.deleteMode, selectionState.isSelected(bookmark));
        }

        /**
         * Visibility follows delete mode, while the enabled state carries whether this bookmark is
         * selected.
         */
        protected void updateDeleteMark(boolean selecting, boolean selected) {
            if (selecting) {
                deleteMarkView.setVisibility(View.VISIBLE);
            } else {
                deleteMarkView.setVisibility(View.GONE);
            }
            deleteMarkView.setEnabled(selected);
        }

        @Override
        public void onClick(final View v) {
            // handle selection/unselection or opening depending on the selection state
            if (selectionState.deleteMode) {
                // In delete mode a tap toggles the selection, and the returned state drives the
                // mark; otherwise the bookmark's URL is opened.
                updateDeleteMark(true, selectionState.toggleSelection(bookmark));
            } else {
                getMainActivity().openOnlineUrl(bookmark.getUrl());
            }
        }
    }

    /**
     * Top bar with the count and the delete controls; its group of buttons shown while selecting
     * and its group shown otherwise are handed to the dialog.
     */
    class BookmarksTopBarViewHolder extends BaseViewHolder {
        BookmarkCountItem countItem;
        TextView counterText;
        TextView counterEmptyText;
        View deleteButton;
        View deleteConfirmButton;
        View deleteCancelButton;
        View selectAllButton;

        View separatorMiddle;
        View separatorLeft;
        String counterTemplate;

        public BookmarksTopBarViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
            counterText = itemView.findViewById(R.id.bookmarksTopBarIssueCounter);
            counterEmptyText = itemView.findViewById(R.id.bookmarksTopBarIssueCounterEmpty);
            counterTemplate = getString(R.string.bookmarks_top_bar_counter_template);
            separatorLeft = itemView.findViewById(R.id.bookmarksTopBarSeparatorLeft);
            separatorMiddle = itemView.findViewById(R.id.bookmarksTopBarSeparatorMiddle);
            deleteConfirmButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteConfirmBtn);
            deleteCancelButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteCancelBtn);
            deleteButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteBtn);
            selectAllButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteSelectAllBtn);
            selectAllButton.setOnClickListener(this);

            // bind button visibilities
            View[] selectVisibility = new View[]{deleteCancelButton, deleteConfirmButton, separatorLeft, selectAllButton};
            View[] deleteVisibility = new View[]{separatorMiddle, deleteButton};
            // The dialog receives the three buttons it handles and the two groups, matching the
            // visibilities that bind sets by hand.
            selectionState.bindViews(deleteButton, deleteCancelButton, deleteConfirmButton, selectVisibility, deleteVisibility);
        }

        @Override
        public void bind(final Object item) {
            if (!(item instanceof BookmarkCountItem)) {
                return;
            }

            // bind counter
            countItem = (BookmarkCountItem) item;
            // The template has one placeholder, filled with the count.
            counterText.setText(String.format(counterTemplate, countItem.count));
            // With bookmarks, delete mode decides which buttons show. With zero, counter and
            // delete button turn INVISIBLE and keep their space, and the empty text shows only
            // outside delete mode.
            if (countItem.count > 0) {
                separatorMiddle.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                counterText.setVisibility(View.VISIBLE);
                counterEmptyText.setVisibility(View.INVISIBLE);

                if (selectionState.deleteMode) {
                    // selection mode active
                    deleteCancelButton.setVisibility(View.VISIBLE);
                    deleteConfirmButton.setVisibility(View.VISIBLE);
                    separatorLeft.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.VISIBLE);
                    separatorMiddle.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    // selection mode inactive
                    deleteCancelButton.setVisibility(View.GONE);
                    deleteConfirmButton.setVisibility(View.GONE);
                    separatorLeft.setVisibility(View.GONE);
                    selectAllButton.setVisibility(View.GONE);
                    separatorMiddle.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }
            } else {
                separatorMiddle.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                counterText.setVisibility(View.INVISIBLE);
                if (!selectionState.deleteMode) {
                    counterEmptyText.setVisibility(View.VISIBLE);
                } else {
                    counterEmptyText.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Only the select-all button calls this. Toggling just the unselected bookmarks leaves
         * every bookmark selected, and the full rebind then redraws all marks.
         */
        @Override
        public void onClick(final View v) {
            // select all bookmarks that are not selected yet
            for (Bookmark bookmark : bookmarks) {
                if (!selectionState.isSelected(bookmark)) {
                    selectionState.toggleSelection(bookmark);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    class BookmarksAdapter extends BaseItemAdapter {
        protected static final int VIEW_TYPE_BOOKMARK_TOP_BAR = 1;
        protected static final int VIEW_TYPE_BOOKMARK_ITEM = 2;

        public BookmarksAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }

        @Override
        public int getItemViewType(int position) {
            Object o = items.get(position);
            // A bookmark gives the item type, the count object gives the top bar, and anything
            // else gives -1.
            if (o instanceof Bookmark) {
                return VIEW_TYPE_BOOKMARK_ITEM;
            } else if (o instanceof BookmarkCountItem) {
                return VIEW_TYPE_BOOKMARK_TOP_BAR;
            } else {
                return -1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v;
            BaseViewHolder holder = null;
            if (viewType == VIEW_TYPE_BOOKMARK_ITEM) {
                v = inflater.inflate(R.layout.rc_online_bookmarks_item, parent, false);
                holder = new BookmarkViewHolder(v);
            } else if (viewType == VIEW_TYPE_BOOKMARK_TOP_BAR) {
                v = inflater.inflate(R.layout.rc_bookmarks_top_bar, parent, false);
                holder = new BookmarksTopBarViewHolder(v);
            }

            return holder;
        }
    }

    /**
     * Keeps only the Bookmark objects from the chosen set; a null set gives an empty list, which
     * onPostExecute treats as nothing deleted.
     */
    class DeleteBookmarksTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        List<Bookmark> bookmarks;

        public DeleteBookmarksTask(Set<Object> itemsToDelete, ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
            bookmarks = new ArrayList<Bookmark>();
            if (itemsToDelete == null) {
                return;
            }
            for (Object item : itemsToDelete) {
                if (item instanceof Bookmark) {
                    bookmarks.add((Bookmark) item);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // show progressDialog while deleting
            if (progressDialog != null) {
                // Shown on the main thread before the background store call starts.
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread. On an exception nothing counts as deleted, so
                // onPostExecute leaves the list as it is.
                BookmarkStore.INSTANCE.deleteBookmarks(bookmarks);
            } catch (Exception e) {
                bookmarks.clear();
            }
            return null;
        }

        /**
         * Runs on the main thread after the store call. The shown list is trimmed by the deleted
         * bookmarks, and a sync is requested 2000 ms later.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The first list is the task's deleted bookmarks, the second the fragment's shown
            // list.
            if (bookmarks == null || OnlineBookmarksFragment.this.bookmarks == null) {
                return;
            }
            if (!bookmarks.isEmpty()) {
                // remove bookmarks from model and update adapter
                OnlineBookmarksFragment.this.bookmarks.removeAll(bookmarks);
                // The count bar and rows are rebuilt from the trimmed list.
                adapter.items = buildItems(OnlineBookmarksFragment.this.bookmarks);
                adapter.notifyDataSetChanged();

                // schedule a bookmark sync
                scheduleRefresh(2000);
            }
        }
    }
}
