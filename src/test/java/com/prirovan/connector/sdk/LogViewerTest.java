/*
 * Covers the SDK's file logging and the LogActivity viewer. setUp registers settings with two file
 * targets, one at info and one at error, and starts a log session, so each test writes into its
 * own session's files. One test checks which levels reach which file and that disabling logging
 * stops the writes. The other drives the viewer through listing, detail, share, delete and the
 * settings screen where a target is added. The layout and idle helpers drain the main looper and
 * force a RecyclerView layout pass, because the rows the tests click exist only after that pass.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.util.FileUtil;

import de.tortano.epaper.android.uni.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the SDK's log files and its log viewer. */
@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {
    private Application app;
    private C1LogSettings logSettings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The JSON has unquoted keys and values, which org.json's parser accepts. Both targets are
        // of type file and differ only in their level.
        C1ConnectorSettings settings = C1ConnectorSettings.fromJson(new JSONObject("{apiBaseUrl:'http://127.0.0.1/',cipBaseUrl:'http://127.0.0.1/',"
                + "logSettings:{enabled:true,targets:[{type:file,level:info,enabled:true},{type:file,level:error,enabled:true}]}}"));
        // The settings are registered per application, which is where C1Logger and LogActivity
        // look them up.
        C1ConnectorSettingsReference.set(app, settings);
        logSettings = settings.getC1LogSettings();
        // The session is started before any log call, so the files counted below belong to this
        // session alone.
        logSettings.startSession(app);
    }

    @Test
    public void loggerWritesEachMessageToTheTargetsWhoseLevelTakesIt() throws Exception {
        // Verbose is below both target levels, so this message reaches no file.
        C1Logger.verbose("too chatty");
        C1Logger.info("connected");
        C1Logger.error("failed", new IllegalStateException("boom"));
        File[] files = FileUtil.getLogFiles(app);
        // One file for each of the two file targets.
        assertEquals(2, files.length);
        String info = text(files, "_info.log");
        String error = text(files, "_error.log");
        // The error message also appears in the info file, since an info target takes messages at
        // info and above; the verbose one does not.
        assertTrue(info.contains("connected") && info.contains("failed") && !info.contains("too chatty"));
        // The exception's own message is written to the error file, and info messages stay out of
        // it.
        assertTrue(error.contains("boom") && !error.contains("connected"));

        logSettings.setEnabled(false);
        C1Logger.error("not written");
        // The error file is read again from disk, so the absence of the line shows that the
        // disabled settings blocked the write.
        assertFalse(text(files, "_error.log").contains("not written"));
    }

    @Test
    public void viewerListsShowsSharesDeletesAndAddsATarget() throws Exception {
        // Only the info target takes this line, so the list below shows one file.
        C1Logger.info("line one");
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.log_overview_recycler);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());

        // Delete with nothing selected shows a toast instead of asking for confirmation.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals("No log files selected!", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.sdk_log_file_name).performClick();
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.log_detail_text)).getText().toString().contains("line one"));
        // Going back returns to the list; it is looked up and laid out again before its row is
        // used.
        activity.onBackPressed();
        idle();

        list = activity.findViewById(R.id.log_overview_recycler);
        layout(list);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.sdk_log_file_selected)).setChecked(true);
        // Sharing the selected file starts a chooser whose wrapped send intent carries the log
        // text.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("line one"));
        // Delete with a selection asks for confirmation; only the positive button removes the
        // files.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The files on disk, the adapter and the empty-state text all reflect the deletion.
        assertEquals(0, FileUtil.getLogFiles(activity).length);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.log_overview_empty_text).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        // The fragment placed in sdk_log_container has a RecyclerView as its root view.
        RecyclerView settings = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.sdk_log_container).getView();
        layout(settings);
        // The last row of the settings list opens the dialog for adding a target.
        settings.getChildAt(settings.getChildCount() - 1).performClick();
        idle();
        // The dialog fragment is found by the tag it was shown with.
        DialogFragment add = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddLogTargetDialogFragment");
        ((Spinner) add.getDialog().findViewById(R.id.add_log_target_type_spinner)).setSelection(0);
        ((Spinner) add.getDialog().findViewById(R.id.add_log_target_level_spinner)).setSelection(3);
        ((Button) add.getDialog().findViewById(R.id.add_log_target_add)).performClick();
        idle();
        // The new target is appended at the end of the targets list.
        C1LogTarget added = logSettings.getTargets().get(logSettings.getTargets().size() - 1);
        assertEquals(C1LogTarget.C1LogType.CONSOLE, added.getType());
        assertEquals(C1LogTarget.C1LogLevel.ERROR, added.getLevel());
        layout(settings);
        // The settings list has two rows beyond one row per target, one of them being the add row
        // clicked above.
        assertEquals(logSettings.getTargets().size() + 2, settings.getAdapter().getItemCount());
    }

    /**
     * Returns the formatted text of the first file whose name ends with the suffix, or an empty
     * string so that the contains checks fail.
     */
    private static String text(File[] files, String suffix) {
        for (File file : files) {
            if (file.getName().endsWith(suffix)) return FileUtil.getFormattedLogFromFile(file, 0);
        }
        return "";
    }

    /**
     * Without measure and layout the RecyclerView creates no children, and getChildAt would return
     * null; the 320×400 bounds give it room for the rows.
     */
    private static void layout(RecyclerView list) {
        idle();
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
