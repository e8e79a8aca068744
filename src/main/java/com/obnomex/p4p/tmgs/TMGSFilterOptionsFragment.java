/*
 * Shows two option rows in a popup and writes each choice straight into
 * filterBuilder.workingFilter: positions 0, 1 and 2 of the first row store selectedOption 1, 2 and
 * 3, and the same positions of the second row store selectedContentType 1, 2 and 3. Both rows
 * start at the index OptionMapper derives from the current filter. Arguments can hide the first
 * row's second button and show the second row; while the second row is hidden, a choice in the
 * first row closes the popup at once, otherwise the popup stays open so both rows can be set.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.uilib.ToggleGroup;

import common.enums.util.OptionMapper;

import de.tortano.epaper.android.uni.R;

public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment
        implements ToggleGroup.OnSelectListener {

    protected ToggleGroup issuesFilterGroup;
    protected ToggleGroup issuesTypeGroup;

    protected View boughtIssuesView;
    protected View issuesTypeContainer;

    protected boolean showModeIssuesOption = false;

    @Override
    public boolean onSelect(ToggleGroup group, int idx, int ptrId) {

        if (group == issuesFilterGroup) {

            // Any index outside 0 to 2 leaves the stored value unchanged.
            switch (idx) {
                case 0:
                    filterBuilder.workingFilter.selectedOption = 1;
                    break;
                case 1:
                    filterBuilder.workingFilter.selectedOption = 2;
                    break;
                case 2:
                    filterBuilder.workingFilter.selectedOption = 3;
                    break;
            }

            if (!showModeIssuesOption) {
                dismiss();
            }

        } else if (group == issuesTypeGroup) {

            switch (idx) {
                case 0:
                    filterBuilder.workingFilter.selectedContentType = 1;
                    break;
                case 1:
                    filterBuilder.workingFilter.selectedContentType = 2;
                    break;
                case 2:
                    filterBuilder.workingFilter.selectedContentType = 3;
                    break;
            }
        }

        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

        boughtIssuesView = view.findViewById(R.id.tmgs_filter_opt_bought_issues);
        issuesTypeContainer = view.findViewById(R.id.tmgs_filter_opt_issues_type_container);

        issuesFilterGroup = new ToggleGroup(OptionMapper.toIndex(filter.selectedOption),
                view.findViewById(R.id.tmgs_filter_opt_all_issues),
                boughtIssuesView,
                view.findViewById(R.id.tmgs_filter_opt_downloaded_issues));
        // Listeners are attached after construction, so the initial indices do not pass through
        // onSelect.
        issuesFilterGroup.setListener(this);

        issuesTypeGroup = new ToggleGroup(OptionMapper.toIndex(filter.selectedContentType),
                view.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
                view.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues),
                view.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues));
        issuesTypeGroup.setListener(this);

        // Without arguments the second button stays visible and the second row hidden, since
        // showModeIssuesOption keeps false.
        if (getArguments() != null) {
            if (getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false)) {
                boughtIssuesView.setVisibility(View.GONE);
            }

            showModeIssuesOption = getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION", false);
        }

        if (showModeIssuesOption) {
            issuesTypeContainer.setVisibility(View.VISIBLE);
        } else {
            issuesTypeContainer.setVisibility(View.GONE);
        }

        return view;
    }
}
