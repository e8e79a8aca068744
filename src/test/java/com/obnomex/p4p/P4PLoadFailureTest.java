package com.obnomex.p4p;

import static com.obnomex.p4p.P4PTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.obnomex.pdftest.PdfTestApp;

import de.tortano.epaper.android.uni.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1 with the server down: the server's failure as a message, or offline the no-network dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class P4PLoadFailureTest {

    @BeforeClass
    public static void serverDown() {
        // Nothing listens on port 1.
        System.setProperty("p4p.server", "http://127.0.0.1:1/");
    }

    @AfterClass
    public static void serverBack() throws Exception {
        P4PTestSupport.backend();
    }

    private static String shownMessage() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void serverDownShowsTheFailureAsMessage() throws Exception {
        Robolectric.buildActivity(P4PMainActivity.class).setup();
        assertEquals(App.get().getString(R.string.errorLoadingAppServer), shownMessage());
        assertTrue(App.get().getAppState().getLastUpdate() < 0);
    }

    @Test
    public void offlineShowsTheNoNetworkDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(P4PMainActivity.class).setup();
        assertEquals(App.get().getString(R.string.errorLoadingAppNoNetwork), shownMessage());
    }
}
