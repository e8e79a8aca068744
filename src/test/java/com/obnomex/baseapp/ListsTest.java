/*
 * Robolectric tests of the app's e-paper lists: the kiosk, archive, brochure viewer, online and
 * kiosk bookmarks, global search and calendar. Each test starts MainActivity through BaseApps
 * after the class-wide backend setup. It drives the UI with clicks and waits with
 * Launcher.idleUntil for asynchronous loads before it asserts. Helpers find fragments by tag,
 * collect visible texts or tile ids from the view tree, confirm the latest dialog and seed
 * downloads on disk. Some tests rebuild a fragment from its class and arguments, or inspect the
 * event bus by reflection, to check behaviour after the process ends and after closing.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.data.BookmarkStore;
import com.obnomex.baseapp.model.Bookmark;
import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.baseapp.view.ArchiveFragment;
import com.obnomex.baseapp.view.CalendarFragment;
import com.obnomex.baseapp.view.CalendarResultFragment;
import com.obnomex.baseapp.view.GlobalSearchFragment;
import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.baseapp.view.IssueViewHolder;
import com.obnomex.baseapp.view.KioskBookmarksFragment;
import com.obnomex.baseapp.view.KioskFragment;
import com.obnomex.baseapp.view.OnlineBookmarksFragment;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.storage.content.ContentStore;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISProgressDialogFragment;
import de.tortano.epaper.android.uni.R;

import host.Launcher;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sollazo.sdk.widget.core.SollazoWidget;
import widgets.document.viewer.offline.DownloadStore;

/** The e-paper lists of the app (issue 8): one test per job, from the app's start as the Launcher does it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloneApp.class, qualifiers = "w400dp-h1400dp")
public class ListsTest {

    /**
     * Set by ePaper or BaseApps.start in each test. The fragment and recreated helpers read it, so
     * they work only after one of those has run.
     */
    MainActivity activity;

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once per class before the test application is created, so the backend URLs are in
        // place when the app reads them.
        BaseApps.standIns();
    }

    /** The app in its e-paper part, the issue catalogue loaded. */
    void ePaper() throws Exception {
        activity = BaseApps.start(null);
        Launcher.find(activity, "top_bar_epaper_btn").performClick();
        // The catalogue loads asynchronously after the click. The extra idle lets the lists bind
        // the loaded issues before the tests read them.
        Launcher.idleUntil(() -> IssueModel.getInstance().isLoaded());
        Launcher.idle();
    }

    static Issue issue(int id) {
        // Looks the id up in the loaded catalogue, so it relies on ePaper having run first.
        return IssueModel.getInstance().findIssue(id);
    }

    static void download(int id) throws Exception {
        // Blocks until the issue's content store reports complete. The issue is looked up again on
        // each poll.
        App.get().startDownload(issue(id));
        Launcher.idleUntil(() -> App.get().getContentStore(issue(id)).getState() == ContentStore.STATE_COMPLETE);
    }

    Fragment fragment(String tag) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        // Searches from the end so that, when several fragments share a tag, the one added last
        // wins. It gives null when no fragment has the tag.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (tag.equals(all.get(i).getTag())) return all.get(i);
        }
        return null;
    }

    /** The shown texts of the views with this id, in layout order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Only the node itself is checked for id and visibility, and a view carrying the id must
        // be a TextView or the cast fails. Children of a hidden view are still visited.
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) out.add(((TextView) root).getText().toString());
        // A depth-first walk with the parent before its children gives the texts in layout order.
        // For a view that is not a group, the loop ends at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    /** The issue of a tile; a brochure's tile gives minus the brochure's id. */
    static int id(RecyclerView.ViewHolder h) {
        IssueViewHolder tile = (IssueViewHolder) h;
        // Negating brochure ids keeps them apart from issue ids in one list; for example, brochure
        // 7001 is reported as -7001.
        return tile.item.issue == null ? -tile.item.brochure.getId() : tile.item.issue.getId();
    }

    /** The ids of the tiles a grid shows. */
    static List<Integer> tiles(RecyclerView grid) {
        List<Integer> ids = new ArrayList<>();
        // Only attached children are visited, so tiles outside the laid-out area are not reported.
        // This is why the tall screen set in Config matters.
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder h = grid.getChildViewHolder(grid.getChildAt(i));
            if (h instanceof IssueViewHolder) ids.add(id(h));
        }
        return ids;
    }

    /**
     * Returns the item view of the first attached tile with that id, or null when there is none.
     * Callers click it directly.
     */
    static View tile(RecyclerView grid, int id) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder h = grid.getChildViewHolder(grid.getChildAt(i));
            if (h instanceof IssueViewHolder && id(h) == id) return h.itemView;
        }
        return null;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A brochure as the viewer's download leaves it. */
    static void downloadedBrochure(int id, String title) throws Exception {
        // Writes a document.json holding only a title into the brochure's download directory and
        // marks its content store complete. The archive test relies on this to list the brochure
        // as downloaded. The title is inserted unescaped, so it must contain no quote or
        // backslash.
        File dir = DownloadStore.getDocumentDir(App.get(), "brochure", id);
        dir.mkdirs();
        Files.write(new File(dir, "document.json").toPath(), ("{\"title\": \"" + title + "\"}").getBytes());
        new ContentStore(dir).markComplete(1);
    }

    @Test
    public void kioskShowsMainIssueOthersArchiveAndWidgetAndOpensATile() throws Exception {
        ePaper();
        // The kiosk fragment is the one shown after the switch to the e-paper section. Its grid
        // and top-bar date are read from its view.
        View kiosk = fragment(KioskFragment.TAG).getView();
        RecyclerView grid = kiosk.findViewById(R.id.kioskRecyclerView);
        assertEquals(Arrays.asList("Ausgabe vom Montag, 03.06.2024"), texts(kiosk, R.id.kioskTopBarMainIssueDate));
        // 1001 is the main publication's, so it leads though 1002 (same day) sorts first; 1000 comes from the archive
        assertEquals(Arrays.asList(1001, 1002, 1003, 1000), tiles(grid));
        WebView widget = kiosk.findViewById(R.id.sollazo_web_view);
        // A widget link of the form 2/<id>/index.html counts as a brochure. It starts the viewer
        // with that id as identifierTag.
        assertEquals(SollazoWidget.getServerUrl() + "widget/berlin.html", shadowOf(widget).getLastLoadedUrl());
        shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, SollazoWidget.getServerUrl() + "2/7001/index.html");   // a brochure's link
        assertEquals(7001, shadowOf(activity).getNextStartedActivity().getIntExtra("identifierTag", 0));

        // a catalogue whose newest issue is not the main publication's: it is listed, the main issue once
        Issue newer = Issue.fromJson(new JSONObject("{\"id\": 1005, \"groupId\": \"wochenend\", \"date\": \"2024-06-04\"}"),
                issue(1002).getContentItem());
        // 1005 borrows the content item of 1002, so it can be built without a catalogue entry of
        // its own.
        List<Issue> current = Arrays.asList(newer, issue(1001), issue(1003));
        List<Issue> archived = Arrays.asList(issue(1000));
        // Posting a hand-made IssueModel on the loading-finished event makes the kiosk rebuild its
        // grid without the backend. 1005 is newer but belongs to another group, so 1001 still
        // leads and 1005 comes after it.
        EventBus.post(KioskFragment.EV_LOADING_FINISHED, new IssueModel() {{
            issues = current;
            archiveIssues = archived;
            loaded = true;
        }});
        Launcher.idle();
        assertEquals(Arrays.asList(1001, 1005, 1003, 1000), tiles(grid));

        // The first click on an issue that is not yet downloaded starts the download. Once the
        // downloaded mark shows, a second click opens the issue in PdfActivity.
        tile(grid, 1001).performClick();
        Launcher.idleUntil(() -> tile(grid, 1001).findViewById(R.id.kioskItemDownloaded).getVisibility() == View.VISIBLE);
        tile(grid, 1001).performClick();
        assertEquals(PdfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void archiveOpensABrochureAndDeletesSelectedIssuesAndBrochures() throws Exception {
        ePaper();
        // One downloaded issue and one downloaded brochure make up the archive, which lists
        // downloads only.
        download(1000);
        downloadedBrochure(7001, "Wochenmarkt");
        activity.openArchive();
        Launcher.idle();
        View archive = fragment(ArchiveFragment.TAG).getView();
        RecyclerView grid = archive.findViewById(R.id.archiveRecycler);
        // The counter counts issues only, so it reads one even though two tiles show.
        Launcher.idleUntil(() -> texts(archive, R.id.archiveTopBarIssueCounter).equals(Arrays.asList("1 Ausgaben")));   // the download reloads the catalogue
        assertEquals(Arrays.asList(1000, -7001), tiles(grid));

        tile(grid, -7001).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WISWebDocumentActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(7001, viewer.getIntExtra("identifierTag", 0));
        assertTrue(((WISDocumentBrowserConf) viewer.getParcelableExtra("documentBrowserConf")).isOfflineMode());

        archive.findViewById(R.id.archiveTopBarIssueDeleteBtn).performClick();
        archive.findViewById(R.id.archiveTopBarIssueDeleteConfirmBtn).performClick();   // nothing selected: leaves delete mode
        assertEquals(View.VISIBLE, archive.findViewById(R.id.archiveTopBarIssueDeleteBtn).getVisibility());
        // With both tiles selected, the confirm button and the dialog's positive button remove the
        // issue's content and the brochure's files. This leaves the empty message.
        archive.findViewById(R.id.archiveTopBarIssueDeleteBtn).performClick();
        tile(grid, 1000).performClick();
        tile(grid, -7001).performClick();
        archive.findViewById(R.id.archiveTopBarIssueDeleteConfirmBtn).performClick();
        confirm();
        Launcher.idleUntil(() -> tiles(grid).isEmpty());
        assertEquals(ContentStore.STATE_NONE, App.get().getContentStore(issue(1000)).getState());
        assertTrue(DownloadStore.getDownloadedDocuments(App.get(), "brochure").isEmpty());
        assertEquals(View.VISIBLE, archive.findViewById(R.id.archiveEmptyMsg).getVisibility());

        // as the system makes it again after the process ended: from its class and arguments, still downloads only
        Fragment again = recreated(fragment(ArchiveFragment.TAG), R.id.kiosk_extra_container);
        // The rebuilt archive reads its list from disk, which the delete above left empty.
        assertEquals(Arrays.asList(), tiles(again.getView().findViewById(R.id.archiveRecycler)));
        // closed by the back key, the archive is off the event bus
        Fragment shown = fragment(ArchiveFragment.TAG);
        // The rebuilt copy was added under its own tag, so this is the archive opened earlier. It
        // must still be listening before the back key closes it.
        assertTrue(onTheBus(shown));
        activity.onBackPressed();
        Launcher.idle();
        assertFalse(onTheBus(shown));
    }

    /** Whether the app's event bus holds the fragment's listener. */
    static boolean onTheBus(Fragment fragment) throws Exception {
        // Reads the fragment's private eventListener field and the bus's static listeners map by
        // reflection. It then looks for that listener in any event's list.
        java.lang.reflect.Field own = fragment.getClass().getDeclaredField("eventListener"), bus = EventBus.class.getDeclaredField("listeners");
        own.setAccessible(true);
        bus.setAccessible(true);
        Object listener = own.get(fragment);
        return ((java.util.Map<?, List<?>>) bus.get(null)).values().stream().anyMatch(list -> list.contains(listener));
    }

    /** The fragment as the system makes it again: its class with its arguments, added anew. */
    Fragment recreated(Fragment shown, int container) {
        // Instantiates by class name through the fragment factory, as the system does, so only the
        // constructor and the copied arguments shape the new fragment. It is added under the tag
        // recreated and committed at once.
        Fragment again = activity.getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClass().getClassLoader(), shown.getClass().getName());
        again.setArguments(shown.getArguments());
        activity.getSupportFragmentManager().beginTransaction().add(container, again, "recreated").commitNow();
        Launcher.idle();
        return again;
    }

    @Test
    public void brochureViewerDownloadsWithProgressCancelsAndShowsTheCopyOffline() throws Exception {
        String server = SollazoWidget.getServerUrl();
        WISWebDocumentActivity online = Robolectric.buildActivity(WISWebDocumentActivity.class, new Intent()
                .putExtra("brochureUrlTag", server + "2/7002/index.html").putExtra("identifierTag", 7002).putExtra("productTypeTag", 2)).setup().get();
        WebView web = online.findViewById(R.id.wvBrochureView);
        assertEquals(server + "2/7002/index.html", shadowOf(web).getLastLoadedUrl());

        // A document.json link asks the viewer to download that brochure, and a progress dialog
        // tagged documentDownload appears. Cancelling it leaves no download of 7001.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server + "2/7001/document.json");
        Launcher.idleUntil(() -> online.getSupportFragmentManager().findFragmentByTag("documentDownload") != null);
        ((WISProgressDialogFragment) online.getSupportFragmentManager().findFragmentByTag("documentDownload"))
                .getView().findViewById(R.id.tvDownloadCancel).performClick();
        Launcher.idle();
        assertFalse(DownloadStore.getDownloadedDocuments(online, "brochure").containsKey(7001));

        // Left to finish, the dialog shows the title from the brochure's document.json and then
        // removes itself. The view kept from it still shows the final 100 %.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server + "2/7002/document.json");
        Launcher.idleUntil(() -> online.getSupportFragmentManager().findFragmentByTag("documentDownload") != null);
        View dialog = online.getSupportFragmentManager().findFragmentByTag("documentDownload").getView();
        assertEquals("Baumarkt", ((TextView) dialog.findViewById(R.id.tvDownloadTitle)).getText().toString());
        Launcher.idleUntil(() -> online.getSupportFragmentManager().findFragmentByTag("documentDownload") == null);
        assertEquals("100 %", ((TextView) dialog.findViewById(R.id.tvDownloadProgress)).getText().toString());
        assertTrue(DownloadStore.getDownloadedDocuments(online, "brochure").containsKey(7002));

        // A documentBrowserConf created with true puts the viewer offline. It then loads
        // index.html from the brochure's download directory instead of a server URL.
        WISWebDocumentActivity offline = Robolectric.buildActivity(WISWebDocumentActivity.class, new Intent()
                .putExtra("identifierTag", 7002).putExtra("productTypeTag", 2).putExtra("documentBrowserConf", new WISDocumentBrowserConf(true))).setup().get();
        assertEquals("file://" + DownloadStore.getDocumentDir(offline, "brochure", 7002) + "/index.html",
                shadowOf((WebView) offline.findViewById(R.id.wvBrochureView)).getLastLoadedUrl());
    }

    /** Runs a connector call and waits for its answer. */
    static void call(java.util.function.Consumer<WebServiceCallback<Object>> call) throws Exception {
        // A one-element array is a flag that the anonymous callback can set. A failure is thrown
        // from the callback as AssertionError, and a cancel sets nothing.
        boolean[] done = {false};
        call.accept(new WebServiceCallback<Object>() {
            public void onSuccess(ApiResponseStatus status, Object data) {
                done[0] = true;
            }

            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }

            public void onCancel() {
            }
        });
        Launcher.idleUntil(() -> done[0]);
    }

    @Test
    public void onlineBookmarksAfterLoginOpenAndDelete() throws Exception {
        activity = BaseApps.start(null);
        View list = fragment(OnlineBookmarksFragment.TAG).getView();
        // Before login, the list shows its login hint instead of rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.bookmarksEmptyLoginLayout).getVisibility());

        // The connector comes from the AdViewCache singleton that BaseApps.start reset, so this
        // test's user and session are its own.
        C1Connector c1 = com.obnomex.baseapp.connector.AdViewCache.getInstance().getConnector();
        UserModel user = c1.getModelContext().getUserModel();
        // Registers a user and opens a session on the C1 backend. The two bookmarks created next
        // carry JSON content with a title, subtitle and url.
        call(r -> c1.getWebService().registerUser("lists", "pw-1", "lists@example.org", "L", "T", null, "6.7.4", null, null, true, (WebServiceCallback) r));
        call(r -> c1.getWebService().createGlobalSession("lists", "pw-1", null, "app", "6.7.4", null, true, (WebServiceCallback) r));
        for (String n : new String[]{"1", "2"}) {
            call(r -> c1.getWebService().createUserBookmark(user.getSessionId(), user.getUserId(), "b" + n,
                    "{\"title\": \"Artikel " + n + "\", \"subtitle\": \"Politik\", \"url\": \"https://www.dailyreports.example/a" + n + "\"}", (WebServiceCallback) r));
        }
        com.obnomex.events.EventBus.post("evSSOTaskFinished", null);   // as a login does
        // Each row shows the subtitle before the title; for example, Politik and Artikel 1 give
        // Politik Artikel 1.
        Launcher.idleUntil(() -> texts(list, R.id.bookmark_item_title).size() == 2);
        assertEquals(Arrays.asList("Politik Artikel 1", "Politik Artikel 2"), texts(list, R.id.bookmark_item_title));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.bookmarksEmptyLoginLayout).getVisibility());
        // elsewhere the second is replaced by a third: the next sync has as many bookmarks, and shows the third
        Bookmark second = BookmarkStore.INSTANCE.getBookmarks().get(1);
        // Deleting the second bookmark and adding a third on the server keeps the count at two. So
        // the wait below looks for the third bookmark's text, not for a size.
        call(r -> c1.getWebService().deleteUserBookmark(user.getSessionId(), user.getUserId(), second.getId(), second.getContent(), (WebServiceCallback) r));
        call(r -> c1.getWebService().createUserBookmark(user.getSessionId(), user.getUserId(), "b3",
                "{\"title\": \"Artikel 3\", \"subtitle\": \"Politik\", \"url\": \"https://www.dailyreports.example/a3\"}", (WebServiceCallback) r));
        BookmarkStore.INSTANCE.sync(true);
        Launcher.idleUntil(() -> texts(list, R.id.bookmark_item_title).contains("Politik Artikel 3"));
        assertEquals(Arrays.asList("Politik Artikel 1", "Politik Artikel 3"), texts(list, R.id.bookmark_item_title));

        RecyclerView rows = list.findViewById(R.id.bookmarksRecycler);
        // Bookmark rows start at child 1, so this opens Artikel 1.
        rows.getChildAt(1).performClick();
        Launcher.idle();

        list.findViewById(R.id.bookmarksTopBarIssueDeleteBtn).performClick();
        // Child 2 is the second bookmark, Artikel 3, so the delete leaves only Artikel 1.
        rows.getChildAt(2).performClick();
        list.findViewById(R.id.bookmarksTopBarIssueDeleteConfirmBtn).performClick();
        confirm();
        Launcher.idleUntil(() -> texts(list, R.id.bookmark_item_title).size() == 1);
        assertEquals(Arrays.asList("Politik Artikel 1"), texts(list, R.id.bookmark_item_title));
    }

    @Test
    public void kioskBookmarksListCloudArticlesOpenThemAndDelete() throws Exception {
        ePaper();
        download(1000);
        // Two article bookmarks in downloaded issue 1000. The list shows one row per bookmark,
        // each dated by its issue.
        CloudManager.getInstance().addBookmark("tageblatt", 1000, "b1");
        CloudManager.getInstance().addBookmark("tageblatt", 1000, "b2");
        View list = fragment(KioskBookmarksFragment.TAG).getView();
        Launcher.idleUntil(() -> texts(list, R.id.bookmark_item_title).size() == 2);
        assertEquals(Arrays.asList("Ausgabe vom 31.05.2024", "Ausgabe vom 31.05.2024"), texts(list, R.id.bookmark_item_date));

        RecyclerView rows = list.findViewById(R.id.bookmarksRecycler);
        // Child 2 is the second bookmark row, so the started article viewer gets index 1.
        rows.getChildAt(2).performClick();
        Intent articles = shadowOf(activity).getNextStartedActivity();
        assertNotNull(articles);
        assertEquals(1, articles.getIntExtra("pdfSelectedMediaIdx", -1));

        // Counted before the delete because the cloud may hold other bookmarks too. One selected
        // row must remove exactly one.
        int saved = CloudManager.getInstance().getArticleBookmarks().size();
        list.findViewById(R.id.bookmarksTopBarIssueDeleteBtn).performClick();
        rows.getChildAt(1).performClick();
        list.findViewById(R.id.bookmarksTopBarIssueDeleteConfirmBtn).performClick();
        confirm();
        Launcher.idleUntil(() -> texts(list, R.id.bookmark_item_title).size() == 1);
        assertEquals(saved - 1, CloudManager.getInstance().getArticleBookmarks().size());
    }

    @Test
    public void globalSearchFindsDownloadedArticlesOpensBookmarksAndRefusesWithoutAccess() throws Exception {
        ePaper();
        download(1000);
        download(1001);
        // a copy of 1002 kept from an earlier subscription: without one now it gives no access
        ContentStore kept = App.get().getContentStore(issue(1002));
        // A complete copy of 1002 is written by hand, with one page holding article w1, whose
        // title matches the search.
        kept.getDirectory().mkdirs();
        Files.write(new File(kept.getDirectory(), "media.json").toPath(),
                "{\"pages\": {\"0\": [{\"type\": \"article\", \"articleId\": \"w1\", \"title\": \"A weekend in town\"}]}}".getBytes());
        kept.markComplete(1);
        // The three hits include the article of the kept copy of 1002.
        activity.showSearchResults("town");
        Launcher.idle();
        GlobalSearchFragment search = (GlobalSearchFragment) fragment(GlobalSearchFragment.TAG);
        Launcher.idleUntil(() -> texts(search.getView(), R.id.global_search_item_title).size() == 3);
        assertEquals(Arrays.asList("3 Treffer"), texts(search.getView(), R.id.global_search_result_count));

        RecyclerView rows = search.getView().findViewById(R.id.global_search_recycler);
        rows.getChildAt(1).findViewById(R.id.global_search_item_bookmark_btn).performClick();   // 1002's
        Launcher.idle();
        // Without access, the bookmark button opens the no-access dialog and stores nothing.
        // Opening the row shows the in-app subscription page instead of the article.
        assertNotNull(search.getChildFragmentManager().findFragmentByTag("noAccessDialogTag"));
        assertFalse(CloudManager.getInstance().isBookmarked("wochenend", 1002, "w1"));
        rows.getChildAt(1).performClick();
        Launcher.idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InAppOnlineFragment));   // the abo page

        View save = rows.getChildAt(2).findViewById(R.id.global_search_item_bookmark_btn);   // 1001's
        // The button toggles: the first click bookmarks article a1 of 1001 and the second removes
        // it.
        save.performClick();
        assertTrue(CloudManager.getInstance().isBookmarked("tageblatt", 1001, "a1"));
        save.performClick();
        assertFalse(CloudManager.getInstance().isBookmarked("tageblatt", 1001, "a1"));
        rows.getChildAt(2).performClick();
        assertEquals(PdfArticleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // made again by the system (empty constructor): an empty result list that a search fills
        GlobalSearchFragment again = (GlobalSearchFragment) recreated(search, R.id.kiosk_extra_container);
        // Rebuilt without a query, the list holds only its search row. Typing there and pressing
        // search fills it again.
        RecyclerView list = again.getView().findViewById(R.id.global_search_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        ((TextView) list.getChildAt(0).findViewById(R.id.global_search_edit)).setText("town");
        list.getChildAt(0).findViewById(R.id.global_search_btn).performClick();
        Launcher.idleUntil(() -> texts(again.getView(), R.id.global_search_item_title).size() == 3);
    }

    @Test
    public void calendarPicksAMonthAndItsIssuesOpen() throws Exception {
        ePaper();
        Launcher.find(activity, "kioskTopBarCalendarBtn").performClick();
        Launcher.idle();
        // The picker opens on the month of the newest issue. Confirming shows that month's three
        // issues.
        assertEquals("Juni", ((TextView) activity.findViewById(R.id.calendarMonthDropDown)).getText().toString());
        activity.findViewById(R.id.calendarConfirmBtn).performClick();
        Launcher.idle();
        View result = fragment(CalendarResultFragment.TAG).getView();
        assertEquals(Arrays.asList("Juni 2024"), texts(result, R.id.calendarResultTopBarTitle));
        RecyclerView grid = result.findViewById(R.id.calendarResultRecycler);
        assertEquals(3, tiles(grid).size());

        // Clicking a result tile starts its download, as the wait on the content store shows.
        tile(grid, 1003).performClick();
        Launcher.idleUntil(() -> App.get().getContentStore(issue(1003)).getState() == ContentStore.STATE_COMPLETE);

        // with an issue of 2023 too: 2024 picked and the picker closed, it opens again with 2024's months
        List<Issue> withOlder = new ArrayList<>(IssueModel.getInstance().getIssues());
        // An extra issue dated 2023-12-01 adds a second year to the picker.
        withOlder.add(Issue.fromJson(new JSONObject("{\"id\": 900, \"date\": \"2023-12-01\"}"), issue(1001).getContentItem()));
        activity.openCalendar(withOlder);
        Launcher.idle();
        View picker = fragment(CalendarFragment.TAG).getView();
        picker.findViewById(R.id.calendarYearDropDown).performClick();
        Launcher.idle();
        ((RecyclerView) picker.findViewById(R.id.calendarYearRecycler)).getChildAt(1).performClick();
        // After a year row is clicked, cancel closes the picker. Reopening it with the same list
        // must show 2024 and its single month, June.
        picker.findViewById(R.id.calendarCancelBtn).performClick();
        Launcher.idle();
        activity.openCalendar(withOlder);
        Launcher.idle();
        View again = fragment(CalendarFragment.TAG).getView();
        assertEquals(Arrays.asList("2024"), texts(again, R.id.calendarYearDropDown));
        again.findViewById(R.id.calendarMonthDropDown).performClick();
        Launcher.idle();
        assertEquals(Arrays.asList("Juni"), texts(again.findViewById(R.id.calendarMonthRecycler), R.id.calendarDropDownItemLabel));
        again.findViewById(R.id.calendarCancelBtn).performClick();

        activity.openCalendar(null);   // no issues: an empty picker
        Launcher.idle();
        // No year rows means the picker built from null is empty.
        assertEquals(0, ((RecyclerView) fragment(CalendarFragment.TAG).getView().findViewById(R.id.calendarYearRecycler)).getAdapter().getItemCount());
    }
}
