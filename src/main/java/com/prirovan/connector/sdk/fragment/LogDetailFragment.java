/*
 * Shows one log file, which arrives as a Serializable File argument. It displays the file name and
 * content formatted by FileUtil. The options menu lets the user share the file through the host
 * LogActivity or delete it and leave the screen.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;

/**
 * A fragment showing the content of a single log file.
 */
public class LogDetailFragment extends Fragment {
    /**
     * The fragment argument holding the log file this fragment shows.
     */
    public static String ARG_LOG_FILE = "arg_log_file";

    /**
     * Indent width passed to FileUtil when formatting the log text.
     */
    private static int INDENT_SPACES = 2;

    private File file;

    private TextView text;
    private TextView fileName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments holding a File under ARG_LOG_FILE; missing
        // arguments throw here.
        file = (File) getArguments().getSerializable(ARG_LOG_FILE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log_detail, container, false);

        fileName = rootView.findViewById(R.id.log_file_name);
        fileName.setText(file.getName());

        text = rootView.findViewById(R.id.log_detail_text);
        text.setText(FileUtil.getFormattedLogFromFile(file, INDENT_SPACES));

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.log_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            deleteLog();
            return true;

        } else if (itemId == R.id.action_share) {
            shareLog();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The host must be a LogActivity; any other activity fails the cast.
     */
    private void shareLog() {
        ((LogActivity) getActivity()).shareLog(file);
    }

    private void deleteLog() {
        // The boolean result of delete is ignored, so the screen closes even if the file still
        // exists.
        file.delete();

        // Goes back a screen after deleting, since there is nothing left to show.
        getActivity().onBackPressed();
    }
}
