/*
 * Edits the shared log settings taken from C1ConnectorSettingsReference. The settings are shown in
 * a RecyclerView whose adapter gets listeners holding the same settings object and adapter. An add
 * button opens AddLogTargetDialogFragment; its callback adds the new target to the settings and
 * reloads the adapter.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;

public class LogSettingsFragment extends Fragment {

    private C1LogSettings logSettings;

    private RecyclerView logTargetsRecycler;
    private LogSettingsAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The settings object is taken once; edits change it in place and are not copied.
        logSettings = C1ConnectorSettingsReference
                .getC1ConnectorSettings()
                .getC1LogSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, since it is cast and returned as the whole
        // view.
        logTargetsRecycler = (RecyclerView) inflater.inflate(R.layout.fragment_log_settings, container, false);

        initRecycler(initAdapter());

        return logTargetsRecycler;
    }

    private RecyclerView.Adapter initAdapter() {
        adapter = new LogSettingsAdapter(logSettings);
        adapter.setLogSettingsInteractionListener(
                new MyLogSettingsInteractionListener(getContext(), logSettings, adapter));
        adapter.setLogTargetInteractionListener(
                new MyLogTargetInteractionListener(getContext(), logSettings, adapter));

        adapter.setAddTargetClickListener(new LogSettingsAdapter.OnAddTargetClickListener() {
            @Override
            public void onAddTargetClicked() {
                showDialogFragment(
                        getActivity().getSupportFragmentManager(),
                        new AddLogTargetDialogFragment());
            }
        });

        // Loads the current targets after all listeners are attached.
        adapter.init(logSettings);

        return adapter;
    }

    private void showDialogFragment(FragmentManager fm, AddLogTargetDialogFragment fragment) {
        fragment.setOnAddC1LogTargetListener(new AddLogTargetDialogFragment.OnAddC1LogTargetListener() {
            @Override
            public void addC1LogTarget(C1LogTarget target) {
                // The target goes into the shared settings first, then the adapter is reloaded
                // from them to show it.
                logSettings.addTarget(target);
                adapter.init(logSettings);
            }
        });

        FragmentTransaction ft = fm.beginTransaction();
        // Added without a container and tagged with the class name, so the DialogFragment appears
        // as a dialog; commit runs asynchronously.
        ft.add(fragment, fragment.getClass().getSimpleName());
        ft.commit();
    }

    private void initRecycler(RecyclerView.Adapter adapter) {
        logTargetsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        logTargetsRecycler.setAdapter(adapter);
    }
}
