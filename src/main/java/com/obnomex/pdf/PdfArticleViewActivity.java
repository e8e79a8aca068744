/*
 * Shows a swipeable run of the articles on a PDF page, one WebView page per article, together with
 * a page indicator, a back button and three font-size steps. onCreate takes the font step from
 * saved state or from preferences, loads the article repository from the media directory named in
 * the intent, and parses the page's article JSON. It then puts the selected article first,
 * followed by the remaining web and PDF articles, before setupViews builds the pager. Each
 * ArticleFragment reads the activity's articles, fontSizeIdx and renderer directly and reloads
 * when the step it recorded falls behind. The step is saved on stop, and with killProcessOnExit
 * set, leaving by back ends the process in onDestroy.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.media.ArticleRenderer;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.p4p.media.ArticleRepository.MediaEntry;
import com.obnomex.p4p.media.ArticleRepository.PdfArticle;
import com.obnomex.p4p.media.ArticleRepository.WebArticle;
import com.obnomex.p4p.media.MediaLoader;
import com.obnomex.util.gui.PageControl;

import de.tortano.epaper.android.uni.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity
        implements PageControl.PageControlListener, ViewPager.OnPageChangeListener {
    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Font step from 0 to 2 that indexes zoomLevels and chooses a WebArticle URL; 1 is the default
     * whenever nothing is saved.
     */
    protected int fontSizeIdx = 1;
    protected List<MediaEntry> articles;
    protected JSONArray articleJson;
    /**
     * Page number of the selected article, shown in the page label; it stays 0 when a custom set
     * is loaded.
     */
    protected int pageNumber;
    /**
     * Page index from the intent, used to pick the page's JSON from the media and passed to
     * parseArticles.
     */
    protected int rawPageIdx;
    protected ArticleRepository articleRepository;
    protected File mediaDir;
    protected PageControl pageControl;
    protected ViewGroup pageCtrlContainer;
    protected TextView pageNoTextView;
    protected String pageNoFormat;
    protected ViewPager viewPager;


    protected PdfArticleViewActivity.ArticlePagerAdapter pagerAdapter;
    protected ArticleFragment currentFragment;

    private SparseArray<Fragment> articleFragments = new SparseArray<Fragment>();
    /**
     * killProcessOnExit comes from the intent, but only onBackPressed copies it to exitProcess, so
     * a destroy for any other reason, such as a finish on error, leaves the process running.
     */
    protected boolean killProcessOnExit = false;
    protected boolean exitProcess = false;
    /**
     * The first PDF article builds it from this activity's mediaDir, zoomLevels and font size.
     * Every fragment of this activity then reuses it.
     */
    protected ArticleRenderer renderer;

    /**
     * Three levels, so the step runs from 0 to 2, and increasing stops at length - 1.
     */
    protected String[] zoomLevels = new String[]{"100%", "130%", "160%"};
    /**
     * Pager position to open at; it is applied in onResume and only when above 0.
     */
    protected int startIdx = 0;

    /**
     * Returns null for entries that are not WebArticles; step 0 gives the small URL, 1 the medium
     * one, and any other value, such as 2, the large one.
     */
    protected String getArticleUrl(int position) {
        if (articles.get(position) instanceof WebArticle) {
            switch (fontSizeIdx) {
                case 0:
                    return ((WebArticle) articles.get(position)).getUrlSmall();
                case 1:
                    return ((WebArticle) articles.get(position)).getUrlMedium();
                default:
                    return ((WebArticle) articles.get(position)).getUrlLarge();
            }
        }
        return null;
    }

    public List<MediaEntry> getArticles() {
        return articles;
    }

    public ArticleRepository getMediaRepository() {
        return articleRepository;
    }

    protected void setupViews(Bundle savedInstanceState) {
        // onCreate may already have called finish, for example when a custom article set fails to
        // load, and then no views are built.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.pdf_article_activity);

        App.get().init();

        pageCtrlContainer = (ViewGroup) findViewById(R.id.pdfArticlePageCtrlContainer);
        pageControl = new PageControl(pageCtrlContainer, this, articles.size());
        // A restored artIdx, default 0, preselects the matching indicator item.
        if (savedInstanceState != null) {
            int initialIndex = savedInstanceState.getInt("artIdx", 0);
            pageControl.setSelectedPage(initialIndex, false);
        }

        pageNoTextView = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
        pageNoFormat = getString(R.string.pdf_singlePageFormat);
        if (pageNoTextView != null)
            pageNoTextView.setText(String.format(pageNoFormat, this.pageNumber));

        pagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
        // With saving off, the pager does not restore its own position; the saved artIdx comes
        // back through startIdx and onResume instead.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    public void setCurrentPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
    }

    public View createPageCtrlItem(int position) {
        return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, pageCtrlContainer, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator in step with swipes.
        pageControl.setSelectedPage(position, false);
    }

    public void layoutOnBackBtn(View v) {
        onBackPressed();
    }

    public void layoutOnDecFontSize(View v) {
        try {
            boolean refresh = false;
            // The step goes down to 0 at the lowest; any throw, for example before the pager has
            // set a primary page, is caught and the tap then does nothing.
            if (fontSizeIdx > 0) {
                fontSizeIdx--;
                refresh = true;
            }
            // Only the shown fragment reloads now; neighbours already built catch up when
            // setPrimaryItem calls refreshIfFontSizeChanged on them.
            if (refresh)
                currentFragment.loadArticle(viewPager.getCurrentItem());
        } catch (Throwable e) {
        }
    }

    public void layoutOnIncFontSize(View v) {
        try {
            int length = zoomLevels.length;
            boolean refresh = false;
            // With 3 levels the step rises to at most 2, and a tap while it is at 2 changes
            // nothing.
            if (fontSizeIdx < length - 1) {
                fontSizeIdx++;
                refresh = true;
            }
            if (refresh)
                currentFragment.loadArticle(viewPager.getCurrentItem());
        } catch (Throwable e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pdf_av_hide_in, R.anim.pdf_av_hide_out);
        // Set after finish so that onDestroy, which runs later, sees the value.
        exitProcess = killProcessOnExit;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);
        try {
            if (savedInstanceState != null) {
                // Saved state takes precedence over preferences so that a recreated activity keeps
                // its step; both default to 1.
                fontSizeIdx = savedInstanceState.getInt("mSize", 1);
            } else {
                try {
                    SharedPreferences sp = getSharedPreferences("pdfAV", MODE_PRIVATE);
                    fontSizeIdx = sp.getInt("pdfAvFontSize", 1);
                } catch (Throwable e) {
                }
            }
            articles = new ArrayList<MediaEntry>();
            // A missing pdfMediaDirPath makes new File throw, and the outer catch then logs the
            // error and finishes.
            mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
            articleRepository = MediaLoader.load(mediaDir);

            boolean readPageDataFromMedia = false;
            String pageJsonData = getIntent().getStringExtra("pdfMediaJson");
            rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
            readPageDataFromMedia = getIntent().getBooleanExtra("readPageDataFromMedia", false);

            // Without JSON in the intent, the list starts empty and is read from the media page
            // only when readPageDataFromMedia is set.
            if (pageJsonData == null) {
                articleJson = new JSONArray();
            } else {
                articleJson = new JSONArray(pageJsonData);
            }

            if (pageJsonData == null && readPageDataFromMedia) {
                articleJson = articleRepository.getPageJson(rawPageIdx);
            }
            List<MediaEntry> mediaItems = articleRepository.parseArticles(articleJson, rawPageIdx);

            // Either extra selects a custom set in place of the page's articles; here
            // loadCustomArticles returns false, so this path leaves through layoutOnBackBtn.
            if (getIntent().hasExtra("CustomSetOfArticles")
                    || getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
                if (loadCustomArticles(articles, getIntent())) {
                    startIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                } else {
                    layoutOnBackBtn(null);
                }
            } else {
                int selectedIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                // The selected entry is moved to pager position 0; for example, entries A, B, C
                // with index 1 give B, then A and C if they are web or PDF articles. An
                // out-of-range index throws into the outer catch.
                MediaEntry main = mediaItems.remove(selectedIdx);
                pageNumber = main.getPageNumber();
                articles.add(main);

                for (int i = 0; i < mediaItems.size(); i++) {
                    // Remaining entries of any other type are skipped.
                    if ((mediaItems.get(i) instanceof WebArticle) || (mediaItems.get(i) instanceof PdfArticle)) {
                        articles.add(mediaItems.get(i));
                    }
                }
            }
            if (savedInstanceState != null) {
                // A restored pager position overrides pdfSelectedMediaIdx.
                startIdx = savedInstanceState.getInt("artIdx", 0);
            }
            setupViews(savedInstanceState);
        } catch (Throwable e) {
            Log.e("PDF", "Error launching article act", e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exitProcess) {
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Position 0 is already the pager's default, so only later positions are set; passing
        // false jumps there without a smooth scroll.
        if (startIdx > 0) {
            viewPager.setCurrentItem(startIdx, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSize", fontSizeIdx);
        // Read back as startIdx by onCreate and as the indicator selection by setupViews.
        outState.putInt("artIdx", viewPager.getCurrentItem());
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Written on every stop so that a later launch without saved state starts at the same
            // step; commit writes synchronously.
            int currFontSize = fontSizeIdx;
            SharedPreferences sp = getSharedPreferences("pdfAV", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("pdfAvFontSize", currFontSize);
            editor.commit();
        } catch (Throwable e) {
        }
    }

    /**
     * Hook for custom article sets; it fills nothing and returns false here.
     */
    protected boolean loadCustomArticles(List<MediaEntry> list, Intent intent) {
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Each fragment is created new with its index in the arguments. setPrimaryItem records the shown fragment
     * as currentFragment and reloads it if its font size is stale.
     */
    public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // setPrimaryItem can run more than once for the same page; the refresh reloads only
            // when the recorded step differs.
            if (object != null) {
                currentFragment = (ArticleFragment) object;
                currentFragment.refreshIfFontSizeChanged();
            }
        }

        @Override
        public Fragment getItem(int i) {
            Fragment frag = new ArticleFragment();
            Bundle args = new Bundle();
            args.putInt("fragmentIdxARG", i);
            frag.setArguments(args);
            return frag;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {

        protected WebView webView;
        /**
         * -1 matches no step, so the first refresh always loads the article.
         */
        protected int loadedFontSizeIdx = -1;
        protected int articleIdx = 0;

        protected void loadArticle(int position){
            try{
                PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
                // Before onCreateView or after onDestroyView the WebView is null, and a detached
                // fragment has no activity; in both cases nothing loads.
                if (webView == null || activity == null)
                    return;
                MediaEntry article = activity.articles.get(position);
                // Recorded before loading, so this step counts as loaded even if the load itself
                // then throws.
                loadedFontSizeIdx = activity.fontSizeIdx;
                if (article instanceof WebArticle) {
                    String articleUrl = activity.getArticleUrl(position);
                    webView.loadUrl(articleUrl);
                } else if (article instanceof PdfArticle) {
                    // Built lazily, once per activity. If construction fails the activity finishes,
                    // and the render call below throws into the outer catch.
                    if (activity.renderer == null) {
                        try {
                            activity.renderer = new ArticleRenderer(activity.getCustomTemplatePath(), activity.mediaDir, activity.zoomLevels,
                                    activity.fontSizeIdx);
                        } catch (Throwable th) {
                            th.printStackTrace();
                            activity.finish();
                        }
                    }
                    // The step is passed on each call, since the shared renderer keeps whatever
                    // step was current when it was built.
                    activity.renderer.render((PdfArticle) article, webView, loadedFontSizeIdx);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if(savedInstanceState != null) {
                articleIdx = savedInstanceState.getInt("fragmentIdxARG");
            }
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The saved index takes precedence; otherwise the index comes from the arguments set
            // in getItem.
            if(savedInstanceState != null) {
                articleIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else {
                articleIdx = getArguments().getInt("fragmentIdxARG");
            }
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            // File access stays on for local media, while file URLs are kept from reading other
            // origins.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            // Loads straight away when the recorded step differs, which is always the case on
            // first creation.
            refreshIfFontSizeChanged();
            return webView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Nulling the field makes any later loadArticle call return early.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Uses the same key as the arguments, and onCreate and onCreateView read it back.
            outState.putInt("fragmentIdxARG",articleIdx);
        }

        protected void refreshIfFontSizeChanged() {


            PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
            if (activity == null)
                return;
            if (loadedFontSizeIdx != activity.fontSizeIdx) {
                applyFontSize(activity.fontSizeIdx);
            }
        }

        /** Shows the article at font size step fontSize (an index into zoomLevels). */
        protected void applyFontSize(int fontSize) {
            // fontSize is not used, because loadArticle reads the step from the activity itself.
            loadArticle(articleIdx);
        }
    }
}
