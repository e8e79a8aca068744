/*
 * Lists the log files from FileUtil in a RecyclerView and tracks which ones the user has checked.
 * selectedFiles and isAllSelected are shared by the adapter callbacks, the menu handlers and state
 * saving. The menu shows either "select all" or "deselect all", depending on isAllSelected.
 * Sharing, opening and settings go to the host LogActivity. Deletion asks for confirmation,
 * deletes the files, clears the selection and reloads the list.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment listing the log files, with selection, sharing and deletion.
 */
public class LogOverviewFragment extends Fragment {

    /**
     * Bundle keys for the selection saved across recreation.
     */
    private static final String EXTRA_SELECTED_FILES = "extra_selected_files";
    private static final String EXTRA_IS_ALL_SELECTED = "extra_is_all_selected";

    private LogOverviewAdapter adapter;
    private Menu optionsMenu;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private List<File> logFiles;
    private Set<File> selectedFiles = new HashSet<>();
    /**
     * True when the menu shows "deselect all" instead of "select all".
     */
    private boolean isAllSelected;

    public LogOverviewFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.log_overview, menu);

        optionsMenu = menu;
        // The menu can be built after the view, so its items are set from the current or restored
        // isAllSelected.
        toggleSelectAllMenuItems(menu, isAllSelected);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_overview, container, false);

        recyclerView = view.findViewById(R.id.log_overview_recycler);
        emptyView = view.findViewById(R.id.log_overview_empty_text);

        setHasOptionsMenu(true);

        initData(savedInstanceState);
        initRecycler();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            deleteSelected();
            return true;

        } else if (itemId == R.id.action_deselect_all) {
            toggleSelectedFiles(false);
            return true;

        } else if (itemId == R.id.action_select_all) {
            toggleSelectedFiles(true);
            return true;

        } else if (itemId == R.id.action_share) {
            shareSelected();
            return true;

        } else if (itemId == R.id.action_settings) {
            showLogSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Files are saved by name, because a File is not put into the bundle. restoreSelectedFiles
     * matches the names against the files on disk.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        ArrayList<String> selectedFileNames = new ArrayList<>();

        for (File file : selectedFiles) {
            selectedFileNames.add(file.getName());
        }

        outState.putStringArrayList(EXTRA_SELECTED_FILES, selectedFileNames);
        outState.putBoolean(EXTRA_IS_ALL_SELECTED, isAllSelected);

        super.onSaveInstanceState(outState);
    }

    /**
     * Rereads the log directory and empties the selection. A null bundle skips restoring, which
     * deleteSelectedFiles relies on.
     */
    private void initData(Bundle savedInstanceState) {
        logFiles = new ArrayList<>();
        selectedFiles = new HashSet<>();
        File[] files = FileUtil.getLogFiles(getContext());

        // Arrays.asList gives a fixed-size list backed by the array, and it is replaced rather
        // than changed.
        logFiles = Arrays.asList(files);

        if (savedInstanceState != null) {
            restoreSelectedFiles(savedInstanceState, files);

            isAllSelected = savedInstanceState.getBoolean(EXTRA_IS_ALL_SELECTED);
        }
    }

    private void restoreSelectedFiles(Bundle savedInstanceState, File[] files) {
        List<String> selectedFileNames = savedInstanceState.getStringArrayList(EXTRA_SELECTED_FILES);

        // Only files still present are reselected; saved names of files removed since are dropped.
        for (File file : files) {
            if (selectedFileNames.contains(file.getName())) {
                selectedFiles.add(file);
            }
        }
    }

    private void initRecycler() {
        RecyclerView.Adapter adapter = initAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Shows the empty text when no log files exist, otherwise hides it.
        emptyView.setVisibility(logFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private RecyclerView.Adapter initAdapter() {
        adapter = new LogOverviewAdapter();
        adapter.setOnLogClickListener(new LogOverviewAdapter.OnLogClickListener() {
            @Override
            public void onLogClicked(File file) {
                ((LogActivity) getActivity()).onLogClicked(file);
            }
        });
        adapter.setOnSelectionChangeListener(new LogOverviewAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(File clickedFile, boolean isChecked) {
                updateSelectedFiles(clickedFile, isChecked);

                updateSelectAllMenu();
            }
        });

        // Files are loaded before the selection is applied, so the selection has items to mark.
        adapter.initLogFiles(logFiles);
        adapter.selectFiles(selectedFiles);

        return adapter;
    }

    private void updateSelectedFiles(File clickedFile, boolean isChecked) {
        if (isChecked) {
            selectedFiles.add(clickedFile);

        } else if (selectedFiles.contains(clickedFile)) {
            selectedFiles.remove(clickedFile);
        }
    }

    /**
     * Switches the menu only at the extremes. With 3 files, 3 selected shows "deselect all", 0
     * shows "select all", and 2 keeps the current state. With no files, 0 equals 0, so the first
     * branch wins.
     */
    private void updateSelectAllMenu() {
        if (selectedFiles.size() == logFiles.size()) {
            toggleSelectAllMenuItems(optionsMenu,true);

        } else if (selectedFiles.size() == 0) {
            toggleSelectAllMenuItems(optionsMenu, false);
        }
    }

    /**
     * Before the menu exists this returns early, and isAllSelected is left unchanged.
     */
    private void toggleSelectAllMenuItems(Menu menu, boolean selectAllEnabled) {
        if (menu == null)
            return;

        MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
        selectAllItem.setVisible(!selectAllEnabled);

        MenuItem deselectAllItem = menu.findItem(R.id.action_deselect_all);
        deselectAllItem.setVisible(selectAllEnabled);

        isAllSelected = selectAllEnabled;
    }

    /**
     * Uses optionsMenu without a null check, so it is called only from menu actions or from
     * deletion triggered through one.
     */
    private void toggleSelectedFiles(boolean selectAll) {
        optionsMenu.findItem(R.id.action_select_all).setVisible(!selectAll);
        optionsMenu.findItem(R.id.action_deselect_all).setVisible(selectAll);

        adapter.toggleSelectAll(selectAll);

        isAllSelected = selectAll;

        if (selectAll) {
            selectedFiles.addAll(logFiles);

        } else {
            selectedFiles.clear();
        }
    }

    private void shareSelected() {
        ((LogActivity) getActivity()).shareLogs(selectedFiles);
    }

    private void deleteSelected() {
        if (selectedFiles.isEmpty()) {
            toastNoLogsSelected();

        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage("Delete the selected log files?")
                    .setNegativeButton("No", getDeleteDialogListener())
                    .setPositiveButton("Yes", getDeleteDialogListener())
                    .show();
        }
    }

    private void deleteSelectedFiles() {
        for (File file : selectedFiles) {
            file.delete();
        }

        // Clears the adapter checks and the selection before reloading, so deleted files are not
        // kept as selected.
        toggleSelectedFiles(false);

        // Rereads the directory after deletion and pushes the new list to the existing adapter.
        initData(null);
        adapter.initLogFiles(logFiles);
        emptyView.setVisibility(logFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One listener serves both dialog buttons and branches on which button was pressed.
     */
    private DialogInterface.OnClickListener getDeleteDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteSelectedFiles();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
    }

    private void toastNoLogsSelected() {
        Toast.makeText(getContext(), "No log files selected!", Toast.LENGTH_LONG).show();
    }

    private void showLogSettings() {
        ((LogActivity) getActivity()).showLogSettings();
    }

}
