/*
 * Robolectric tests of the TMGS search, topic monitor, bookmark, date filter and info fragments
 * against a backend server started over a temporary data folder. The folder holds two titles with
 * issues 2001, 2002 and 2003, dated today, 3 and 60 days back, one article per issue mentioning
 * harbour, and cloud bookmarks for all three. The p4p.server property is pointed at this server
 * and the shared backend is restored after the class. Most tests host a fragment in a bare
 * AppCompatActivity, drive it by view names through host.Launcher's find and click, and wait with
 * idleUntil for adapter counts.
 */
package com.obnomex.p4p.tmgs;

import static host.Launcher.click;
import static host.Launcher.find;
import static host.Launcher.idleUntil;
import static host.Launcher.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.p4p.P4PMainActivity;
import com.obnomex.p4p.P4PTestSupport;
import com.obnomex.pdftest.PdfTestApp;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import p4pbackend.BackendServer;

/** The TMGS jobs on the backend stand-in, over issues of today, 3 and 60 days ago with an article each. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class TMGSTest {

    @ClassRule
    public static final TemporaryFolder data = new TemporaryFolder();

    @BeforeClass
    public static void backend() throws Exception {
        // Every file is written before the server is started on the folder.
        write("config.json", "{}");
        write("session.json", "{\"valid\":true,\"content\":[{\"id\":1,\"title\":\"Harbour Daily\",\"issues\":[" + issue(2001, 0) + ","
                + issue(2003, 60) + "]},{\"id\":2,\"title\":\"Valley Weekly\",\"issues\":[" + issue(2002, 3) + "]}]}");
        article(2001, "New ferry to the harbour");
        article(2002, "Valley plans a lake harbour");
        article(2003, "Old harbour wall repaired");
        // One page-0 bookmark per issue; the bookmark test deletes from these and reads back what
        // the server keeps.
        write("cloud-bookmarks.json", "{\"bookmarks\":[{\"issue\":2001,\"page\":0},{\"issue\":2002,\"page\":0},{\"issue\":2003,\"page\":0}]}");
        System.setProperty("p4p.server", BackendServer.start(0, data.getRoot()).getUrl());
    }

    @AfterClass
    public static void defaultBackend() throws Exception {
        P4PTestSupport.backend();
    }

    /**
     * E.g. issue(2002, 3) gives a free issue dated three days before today in ISO form, with a zip
     * URL under issues/.
     */
    private static String issue(int id, int daysAgo) {
        return "{\"id\":" + id + ",\"title\":\"Issue " + id + "\",\"date\":\"" + LocalDate.now().minusDays(daysAgo)
                + "\",\"free\":true,\"url\":\"{server}issues/" + id + ".zip\"}";
    }

    /**
     * One article with the given headline on page 0 of the issue's media.json.
     */
    private static void article(int issue, String headline) throws Exception {
        write("issues/" + issue + "/media.json", "{\"pages\":{\"0\":[{\"type\":\"article\",\"articleId\":\"a\",\"headline\":\""
                + headline + "\",\"text\":\"<p>By the water.</p>\"}]}}");
    }

    /**
     * Parent folders are made first, since issues/<id>/ doesn't exist yet.
     */
    private static void write(String name, String text) throws Exception {
        File f = new File(data.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each fragment gets an empty argument bundle before it is shown, so getArguments is never
     * null.
     */
    private static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment.setArguments(new Bundle());
        show(activity, fragment);
        return activity;
    }

    @Test
    public void searchWithPeriodAndOptionFindsTheMatchingArticles() throws Exception {
        Robolectric.buildActivity(P4PMainActivity.class).setup();
        P4PTestSupport.waitForLoad();
        // Only 2002 and 2003 are downloaded, so the downloaded-issues option can narrow the hits
        // later.
        App.get().startDownload(App.get().getSessionInfo().findIssue(2002));
        App.get().startDownload(App.get().getSessionInfo().findIssue(2003));
        idleUntil(() -> !App.get().needsDownload(App.get().getSessionInfo().findIssue(2002))
                && !App.get().needsDownload(App.get().getSessionInfo().findIssue(2003)));
        TMGSSearchFragment search = new TMGSSearchFragment();
        AppCompatActivity activity = host(search);

        ((TextView) find(activity, "tmgsSearchEdit")).setText("harbour");
        click(activity, "tmgsFilterBtnDates");
        // Last 7 days keeps 2001 and 2002 and drops 2003 from 60 days back, giving 2 hits; the
        // downloaded-issues option then leaves 2002.
        click(activity, "text:Last 7 days");
        idleUntil(() -> search.adapter.getItemCount() == 2);
        click(activity, "tmgsFilterBtnOptions");
        click(activity, "tmgs_filter_opt_downloaded_issues");
        idleUntil(() -> search.adapter.getItemCount() == 1);
        // With headers only, the row's text is just the headline.
        click(activity, "tmgsHeadersOnlySwitch");
        assertEquals("Valley plans a lake harbour", ((TextView) search.recyclerView.getChildAt(0)).getText().toString());

        ((TextView) find(activity, "tmgsSearchEdit")).setText("");
        // An empty query shows the no-results text; the back arrow returns to the info text with
        // the list INVISIBLE.
        click(activity, "tmgsSearchActionBtn");
        idleUntil(() -> search.noResultsText.getVisibility() == View.VISIBLE);
        click(activity, "tmgsSearchBackArrowBtn");
        assertEquals(View.VISIBLE, search.infoText.getVisibility());
        assertEquals(View.INVISIBLE, search.recyclerView.getVisibility());
    }

    @Test
    public void searchSavedAsTopicIsAFolderWithItsHitsUntilDeleted() throws Exception {
        TMGSSearchFragment search = new TMGSSearchFragment();
        AppCompatActivity activity = host(search);
        ((TextView) find(activity, "tmgsSearchEdit")).setText("harbour");
        // Without filters all three articles match harbour.
        click(activity, "tmgsSearchActionBtn");
        idleUntil(() -> search.adapter.getItemCount() == 3);
        // The switch saves the query as a topic; the monitor lists it as a folder named with its
        // hit count, harbour (3).
        click(activity, "tmgsSetThemeSwitch");
        idleUntil(() -> TMGSManager.getInstance().getTopics().size() == 1);

        TMGSTopicMonitorFragment monitor = new TMGSTopicMonitorFragment();
        show(activity, monitor);
        idleUntil(() -> monitor.topicAdapter.getItemCount() == 1);
        // The folder's three hits load together with the topic.
        assertEquals(3, monitor.resultAdapter.getItemCount());
        // the popup closes on each topic update: long-click again until the monitor's own load has answered
        idleUntil(() -> click(activity, "long:text:harbour (3)") && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        click(activity, "tmgs_delete_btn");
        idleUntil(() -> monitor.topicAdapter.getItemCount() == 0);
        // With the only topic deleted, the no-results text shows and one fragment is left in the
        // manager.
        assertEquals(View.VISIBLE, monitor.noResultsText.getVisibility());
        assertEquals(1, monitor.getParentFragmentManager().getFragments().size());
    }

    @Test
    public void bookmarksFilteredByIssuesAreDeletedWhenSelectedAndConfirmed() throws Exception {
        TMGSBookmarksFragment bookmarks = new TMGSBookmarksFragment();
        AppCompatActivity activity = host(bookmarks);
        idleUntil(() -> bookmarks.adapter.getItemCount() == 3);

        // Delete mode, tap the first row, confirm, then accept with button1, the dialog's positive
        // button; 2001's bookmark goes.
        click(activity, "tmgsFilterBtnDelete");
        bookmarks.recyclerView.getChildAt(0).performClick();
        click(activity, "p4p_tmgs_options_delete_confirm");
        click(activity, "button1");
        idleUntil(() -> bookmarks.adapter.getItemCount() == 2);

        // Filtering by Valley Weekly leaves only 2002's bookmark, and select all then removes it.
        click(activity, "tmgsFilterBtnIssues");
        click(activity, "text:Valley Weekly");
        click(activity, "button1");
        idleUntil(() -> bookmarks.adapter.getItemCount() == 1);
        click(activity, "tmgsFilterBtnDelete");
        click(activity, "p4p_tmgs_options_delete_select_all");
        click(activity, "p4p_tmgs_options_delete_confirm");
        click(activity, "button1");
        idleUntil(() -> bookmarks.adapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, bookmarks.noResultsText.getVisibility());

        // The server still has the bookmark hidden by the filter: only 2003 remains, so select all
        // covered only the shown rows.
        JSONArray left = Backend.getJson(Backend.url("cloud/bookmarks?account=" + ConnectivityChecker.getInstance().getAccountId()))
                .getJSONArray("bookmarks");
        assertEquals(1, left.length());
        assertEquals(2003, left.getJSONObject(0).getInt("issue"));
    }

    @Test
    public void endDatePickedAloneKeepsTheRangeWithinItsLimit() {
        Bundle args = new Bundle();
        args.putParcelable("FILTER_OBJ", new TMGSFilter());
        args.putString("FILTER_POPUP_CLOSE_EVENT", "datesClosed");
        // The latest date allowed is 60 days ahead, and a selected range may span at most 7 days.
        args.putLong("MAX_SEARCH_DATE_LONG", System.currentTimeMillis() + 60 * 86_400_000L);
        args.putString("PREDEF_OPTIONS_STR", "0");
        args.putString("SELECTED_DATES_RANGE_LIMIT", "7d");
        TMGSFilterDatesFragment dates = new TMGSFilterDatesFragment();
        dates.setArguments(args);
        show(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), dates);

        dates.toDateButton.performClick();
        LocalDate end = LocalDate.now().plusDays(30);
        // An end 30 days ahead picked with no start must pull the start to the 7-day limit;
        // DatePicker months are zero-based, hence the minus one.
        dates.onDateChanged(dates.toDatePicker, end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        long span = dates.filterBuilder.workingFilter.endDate.getTime() - dates.filterBuilder.workingFilter.startDate.getTime();
        // Rounding to whole days of 86,400,000 ms absorbs the hour lost or gained when daylight
        // saving changes inside the range.
        assertEquals(7, Math.round(span / 86_400_000.0));
    }

    @Test
    public void searchInfoPopupOpensAcrossTheScreenAndCloses() {
        TMGSSearchInfoDialogFragment info = new TMGSSearchInfoDialogFragment();
        AppCompatActivity activity = host(info);
        Dialog dialog = info.getDialog();
        assertTrue(dialog.isShowing());
        // The dialog window spans the screen width; the close button dismisses it and removes the
        // fragment.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);

        click(activity, "p4p_tmgs_popup_close_btn");
        assertFalse(dialog.isShowing());
        assertFalse(info.isAdded());
    }
}
