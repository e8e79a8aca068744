/*
 * Hosts the SDK log screens in one container view: it starts with the overview fragment and swaps
 * in a file's detail or the settings on request. Each swap goes onto the back stack, so Back
 * returns to the previous screen. Sharing turns log files into plain text through
 * FileUtil.getFormattedLogFromFile and hands it to a system chooser for an ACTION_SEND intent.
 */
package com.prirovan.connector.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.fragment.LogDetailFragment;
import com.prirovan.connector.sdk.fragment.LogOverviewFragment;
import com.prirovan.connector.sdk.fragment.LogSettingsFragment;
import com.prirovan.connector.sdk.util.FileUtil;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Set;

/**
 * The SDK's log viewer: the list of log files, one file, and the log settings.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_log);
        // Only on first creation: after recreation the fragment manager restores the fragment
        // already in the container, and adding one again would put a second overview on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sdk_log_container, new LogOverviewFragment()).commit();
        }
    }

    public void onLogClicked(File file) {
        Bundle arguments = new Bundle();
        // The File goes in as a Serializable argument, so the detail fragment gets it back after
        // it is recreated.
        arguments.putSerializable(LogDetailFragment.ARG_LOG_FILE, file);
        Fragment detail = new LogDetailFragment();
        detail.setArguments(arguments);
        show(detail);
    }

    public void showLogSettings() {
        show(new LogSettingsFragment());
    }

    public void shareLog(File file) {
        share(file.getName(), FileUtil.getFormattedLogFromFile(file, 0));
    }

    public void shareLogs(Set<File> files) {
        StringBuilder text = new StringBuilder();
        // Each file gets a "== name" line followed by its formatted text, in the set's iteration
        // order. An empty set shares empty text, with a count of zero in the subject.
        for (File file : files) {
            text.append("== ").append(file.getName()).append('\n').append(FileUtil.getFormattedLogFromFile(file, 0));
        }
        share(getString(R.string.sdk_log_files_subject, files.size()), text.toString());
    }

    private void share(String subject, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, subject));
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.sdk_log_container, fragment).addToBackStack(null).commit();
    }
}
