/*
 * Runs a full-text article search in a retained fragment whose RecyclerView shows a header row
 * with the query box and result summary, followed by one row per Article. A search starts from the
 * header's search button, from the keyboard's search action, or in onResume when the fragment was
 * created with a pending query. performSearch shows the loading view and hands the text to
 * ArticleSearcher. The callback then rebuilds the adapter's items, drops rows with blank titles
 * and toggles the empty view. The query, result list and adapter live in fields that outlast the
 * view, so setUpResults reattaches them on every onCreateView, and event-bus listeners refresh
 * rows when access or article data change.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.PdfArticleActivity;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleSearcher;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.Issue;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalSearchFragment extends BaseFragment {
    public static final String TAG  = GlobalSearchFragment.class.getSimpleName();

    /**
     * Holds the searcher's latest list by reference, while the adapter works on its own list built
     * by buildItems. Because of that, removeEmptyArticles never shrinks this list, and the
     * empty-view check still counts blank-titled results.
     */
    protected List<Article> articles = new ArrayList<>();
    protected String query;
    /**
     * True when the stored query should be searched on the next onResume; it is cleared there
     * before searching, so later resumes do not repeat the search.
     */
    protected boolean searchPending;

    protected RecyclerView recyclerView;
    protected ResultAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected SearchViewHolder searchViewHolder;

    protected Dialogs.GenericAlertDialog noAccessDialog;
    protected View emptyView;
    protected View loadingView;

    /**
     * Both templates are loaded together on the first setUpResults, with a null dateTemplate as
     * the marker. The view holders feed them to String.format.
     */
    protected String resultTemplate;
    protected String dateTemplate;

    public GlobalSearchFragment() {}

    /**
     * The values go straight into fields, and setRetainInstance in onCreate keeps them across
     * configuration changes.
     */
    public static GlobalSearchFragment newInstance(String query, boolean newSearch) {
        GlobalSearchFragment fragment = new GlobalSearchFragment();
        fragment.query = query;
        fragment.searchPending = newSearch;
        fragment.articles = new ArrayList<>();
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * The header always comes first, then the articles in order: two articles give [header, a1,
     * a2]. SearchViewHolder relies on this when it takes the item count minus one as the number of
     * results.
     */
    protected List<Object> buildItems(List<Article> articleList, String query) {
        List<Object> items = new ArrayList<>();
        items.add(new SearchHeaderItem(query, articleList.size()));
        for(Article article:articleList)
            items.add(article);
        return items;
    }

    /**
     * Null or empty text is ignored and leaves the views unchanged. Otherwise the query is stored
     * before the asynchronous callback arrives, and the loading view stays up until onResults or
     * the next setUpResults hides it.
     */
    protected void performSearch(String text) {
        if(text != null && !text.isEmpty())
        {
            setLoadingVisible(true);
            query = text;
            ArticleSearcher.getInstance().search(text, searchCallback, null, null);
        }
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    /**
     * Called from every onCreateView. The dialog, templates, adapter and layout manager are built
     * only the first time and reused afterwards, while the inflater and the RecyclerView bindings
     * are renewed because the view hierarchy and context are new.
     */
    protected void setUpResults() {
        setLoadingVisible(false);
        try {
            if (dateTemplate == null) {
                dateTemplate = getString(R.string.bookmarks_item_date_template);
                resultTemplate = getString(R.string.gobal_search_result_template);
            }

            // Built once and shown by ArticleViewHolder when a bookmark is attempted without
            // access to the article's issue.
            if(noAccessDialog == null)
            {
                noAccessDialog = Dialogs.GenericAlertDialog.newInstance(null);
                noAccessDialog.setMessage(getString(R.string.global_search_no_access_to_bookmarks));
                noAccessDialog.setPositiveText(getString(R.string.ok_label));
            }

            if(adapter == null) {
                adapter = new ResultAdapter(buildItems(new ArrayList<>(articles), query), LayoutInflater.from(getContext()));
                layoutManager = new LinearLayoutManager(getContext());
            }
            // The retained adapter may still hold an inflater from an earlier context, so it is
            // replaced with one for the current context.
            adapter.inflater = LayoutInflater.from(getContext());

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            // Judged on articles, not on the adapter's rows, so results whose titles are all blank
            // still hide the empty view.
            if (articles.isEmpty())
                setEmptyVisible(true);
            else
                setEmptyVisible(false);
        }
        catch(Exception e) {}
    }

    protected void setEmptyVisible(boolean visible) {
        if(visible)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
    }

    protected void setLoadingVisible(boolean visible) {
        if(visible)
            loadingView.setVisibility(View.VISIBLE);
        else
            loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the query, results and adapter, across configuration
        // changes; only the views are recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_global_search, container, false);

        recyclerView =  root.findViewById(R.id.global_search_recycler);
        emptyView = root.findViewById(R.id.global_search_empty_view);
        loadingView = root.findViewById(R.id.global_search_loading_view);

        // Must follow the findViewById calls, since setUpResults and setLoadingVisible use
        // recyclerView, loadingView and emptyView.
        setUpResults();
        return root;
    }

    @Override
    public void onDetach() {
        // A LayoutManager may be attached to only one RecyclerView at a time, so the retained
        // manager is released here before setUpResults hands it to the next RecyclerView.
        recyclerView.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration happens on each resume, and the listener is removed only in onDestroy.
        EventBus.register("evDocAccessUpdated", eventListener);
        EventBus.register("EvArticlesUpdated", eventListener);
        try{
            if(searchPending)
            {
                // Cleared before searching, so an exception in performSearch still does not make
                // the next resume retry.
                searchPending = false;
                performSearch(query);
            }
        }
        catch(Exception e){}
    }

    @Override
    public void onDestroy() {
        // Off the bus, which would otherwise keep the fragment.
        EventBus.unsubscribe(eventListener);
        super.onDestroy();
    }

    /**
     * Article Search
     */

    protected final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // Only the keyboard's search action is consumed; returning false for other actions
            // leaves them to the default handling.
            if(id == EditorInfo.IME_ACTION_SEARCH)
            {
                DateFormats.hideKeyboard(getContext(), textView);
                performSearch(textView.getText().toString());
                return true;
            }
            return false;
        }
    };

    protected final ArticleSearcher.SearchCallback searchCallback = new ArticleSearcher.SearchCallback() {
        @Override
        public void onResults(final String query, final List<Article> results) {
            {
                // Results can arrive after the fragment has left its activity, and this guard
                // keeps the views and adapter from being touched then. A null list changes
                // nothing.
                if(isAdded())
                {
                    if (results != null) {
                        // The header's count is read in bind from getItemCount, which happens on
                        // the next layout after both notifies. With five results, one of them a
                        // blank title, the header therefore shows 4.
                        adapter.items = buildItems(new ArrayList<>(results), query);
                        adapter.notifyDataSetChanged();
                        articles = results;
                        // Takes the query these results belong to, which may differ from the field
                        // if another search was started meanwhile.
                        GlobalSearchFragment.this.query = query;

                        adapter.removeEmptyArticles();

                        setLoadingVisible(false);

                        if (articles.isEmpty())
                            setEmptyVisible(true);
                        else
                            setEmptyVisible(false);
                    }
                }
            }
        }
    };

    /**
     * Events
     */

    protected final EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(String eventName, Object eventData) {
            if(!isAdded())
                return false;
            // Rebinding every row re-reads each article's bookmark state from CloudManager.
            if(eventName.equalsIgnoreCase("evDocAccessUpdated")) {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if(eventName.equals("EvArticlesUpdated"))
            {
                // Drops rows whose article data has now loaded with a blank title.
                if(adapter!=null)
                    adapter.removeEmptyArticles();
            }
            return true; // consumed
        }
    };

    /**
     * View holder for a single article result.
     */

    class ArticleViewHolder extends BaseViewHolder {
        /**
         * Both article and issue are set in bind, and onClick acts on whatever this recycled
         * holder bound last.
         */
        Article article;
        Issue issue;

        TextView titleView;
        TextView dateView;
        ImageView bookmarkButton;

        View progressView;

        public ArticleViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.global_search_item_title);
            dateView = view.findViewById(R.id.global_search_item_date);
            progressView = view.findViewById(R.id.global_search_item_progress);
            bookmarkButton = view.findViewById(R.id.global_search_item_bookmark_btn);

            bookmarkButton.setOnClickListener(this);
        }

        @Override
        public void bind(Object item) {
            if(!(item instanceof  Article))
                return;
            article = (Article) item;
            issue = article.getIssue();
            // A null JSON object means the article is not loaded yet, so the row shows only the
            // progress view until a later rebind.
            if(article.getJson() != null) {
                String title = article.getJson().optString("title");
                String subTitle = article.getJson().optString("subtitle");

                // optString returns an empty string for a missing key. A title "A" with subtitle
                // "B" renders as a bold A followed by a plain B.
                if(subTitle.isEmpty())
                    titleView.setText(Html.fromHtml("<b>" + title + "</b>"));
                else
                    titleView.setText(Html.fromHtml("<b>" + title + "</b> " + subTitle));

                if(article.getIssue() != null)
                    dateView.setText(String.format(dateTemplate, DateFormats.DATE_FORMAT.format(article.getIssue().getReleaseDate())));
                else
                    dateView.setText("");

                if(issue !=  null)
                    bookmarkButton.setActivated(CloudManager.getInstance().isBookmarked(issue.getGroupId(), issue.getId(), article.getArticleId()));

                titleView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
            else {
                titleView.setText("");
                dateView.setText("");

                titleView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
                bookmarkButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // Clicks on rows that are still loading are ignored.
            if(article.getJson() == null)
                return;
            if(view == bookmarkButton)
            {
                Issue articleIssue = article.getIssue();
                // Without an issue or access to it, the shared dialog is shown instead. The
                // isAdded check keeps a second tap from showing it again while it is open.
                if(articleIssue == null || !(App.getInstance().getAccessManager().hasAccess(articleIssue))) {
                    if(noAccessDialog.isAdded())
                        return;
                    else {
                        noAccessDialog.show(getChildFragmentManager(), "noAccessDialogTag");
                    }
                    return;
                }

                // The activated state stands for "bookmarked" and is flipped before the
                // CloudManager call, so the icon changes even when issue is null and nothing is
                // stored.
                if(bookmarkButton.isActivated()) {
                    bookmarkButton.setActivated(false);
                    if(issue != null)
                        CloudManager.getInstance().removeBookmark(issue.getGroupId(), issue.getId(), article.getArticleId());
                }
                else {
                    bookmarkButton.setActivated(true);
                    if(issue != null)
                        CloudManager.getInstance().addBookmark(issue.getGroupId(), issue.getId(), article.getArticleId());
                }
            }
            else {
                // open the article if its issue is accessible
                if(article != null && article.getIssue() != null) {
                    Issue articleIssue = article.getIssue();
                    if(articleIssue != null && App.getInstance().getAccessManager().hasAccess(articleIssue)) {
                        // The article is opened as a one-item list starting at index 0; without
                        // access, the subscription screen is opened instead.
                        ArrayList<Article> list = new ArrayList<>();
                        list.add(article);
                        PdfArticleActivity.launchBookmarkArticles(getActivity(), list, 0);
                    }
                    else
                        getMainActivity().openSubscription();
                }
            }
        }
    }

    /**
     * Header item holding the search query.
     */

    class SearchHeaderItem {
        /**
         * A null query becomes an empty string, so SearchViewHolder.bind can call isEmpty on it
         * without a check.
         */
        String query;

        public SearchHeaderItem(String query, int resultCount) {
            if(query == null)
                query = "";
            this.query = query;
        }
    }

    /**
     * View holder for the search header with input field and result summary.
     */

    class SearchViewHolder extends BaseViewHolder {

        SearchHeaderItem headerItem;

        EditText editText;
        View searchButton;
        View cancelButton;
        View resultLayout;
        TextView resultWord;
        TextView resultCount;


        public SearchViewHolder(View view) {

            super(view);
            // The header row itself reacts to no clicks; only the search and cancel buttons do.
            view.setClickable(false);
            view.setOnClickListener(null);

            searchButton = view.findViewById(R.id.global_search_btn);
            searchButton.setOnClickListener(this);
            cancelButton = view.findViewById(R.id.img_search_cancel_btn);
            cancelButton.setOnClickListener(this);

            editText = view.findViewById(R.id.global_search_edit);
            editText.setOnEditorActionListener(editorActionListener);
            editText.addTextChangedListener(textWatcher);

            resultLayout = view.findViewById(R.id.global_search_result_layout);
            resultWord = view.findViewById(R.id.global_search_result_word);
            resultCount = view.findViewById(R.id.global_search_result_count);
        }

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed, so text made only of spaces still hides the cancel button.
                if(editable.toString().trim().isEmpty())
                {
                    cancelButton.setVisibility(View.GONE);
                }
                else
                {
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        };

        @Override
        public void bind(Object item) {
            if(!(item instanceof SearchHeaderItem))
                return;
            headerItem = (SearchHeaderItem) item;
            if(!headerItem.query.isEmpty())
            {
                // Setting the text fires textWatcher, which shows the cancel button for a
                // non-empty query.
                editText.setText(headerItem.query);

                String query = headerItem.query;
                // Rows minus the header: a header plus three articles gives 4, so the summary
                // shows 3.
                int countResult = adapter.getItemCount() - 1;
                resultWord.setText(query);
                resultCount.setText(String.format(resultTemplate, countResult));
                resultLayout.setVisibility(View.VISIBLE);
            }
            else
                resultLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            if(view == searchButton) {
                performSearch(editText.getText().toString());
            }
            else if(view == cancelButton) {
                // Clearing fires afterTextChanged, which hides the cancel button; the current
                // results stay listed.
                editText.getText().clear();
            }
        }
    }

    /**
     * Adapter for the search header and the article results.
     */

    class ResultAdapter extends BaseItemAdapter {
        public ResultAdapter(List<Object> items, LayoutInflater layoutInflater) {
            super(items, layoutInflater);
        }

        /**
         * Removes only loaded articles whose trimmed title is empty. The header and not-yet-loaded
         * articles (JSON null) stay. The iterator's remove is used so the list can shrink during
         * the loop, and one full notify follows.
         */
        public void removeEmptyArticles() {
            if(items == null) {
                return;
            }

            Iterator<Object> it = items.iterator();
            while (it.hasNext()) {
                Object item = it.next();
                if(!(item instanceof Article))
                    continue;
                Article article = (Article) item;
                if(article.getJson() == null)
                    continue;
                String title = article.getJson().optString("title").trim();
                if(title.isEmpty()) {
                    it.remove();
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header and type 2 an article; null entries also get type 2, and
            // ArticleViewHolder.bind ignores them. Any other item gets -1, for which
            // onCreateViewHolder returns null.
            Object item = items.get(position);
            if(item == null)
                return 2;
            else if(item instanceof  Article)
                return 2;
            else if(item instanceof  SearchHeaderItem)
                return 1;
            else
                return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;

            if(viewType == 2)
                viewHolder = new ArticleViewHolder(inflater.inflate(R.layout.rc_kiosk_search_item, parent, false));
            else if(viewType == 1)
                viewHolder =  searchViewHolder = new SearchViewHolder(inflater.inflate(R.layout.global_search_search_item, parent, false));

            return viewHolder;
        }
    }

}
