/*
 * Base for filter popups: onCreate wraps the TMGSFilter passed as FILTER_OBJ in a FilterBuilder
 * for subclasses to edit, and onDismiss posts the built filter under the event name passed as
 * FILTER_POPUP_CLOSE_EVENT.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.uilib.PositionableDialogFragment;

import de.tortano.epaper.android.uni.R;

import java.util.Objects;

public class TMGSBaseFilterFragment extends PositionableDialogFragment {
	
	@Override
	public final boolean getP4PActivity() { return getResources().getBoolean(R.bool.tmgs_smartphone_layout); }
	
	protected TMGSFilter filter;
	protected TMGSFilter.FilterBuilder filterBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		
		filter = arguments.getParcelable("FILTER_OBJ");
		Objects.requireNonNull(filter);
		filterBuilder = new TMGSFilter.FilterBuilder(filter);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Null is posted when the edits leave the working copy equal to the original, so listeners
		// can tell that nothing changed.
		TMGSFilter resultFilter = !filterBuilder.workingFilter.equals(filterBuilder.originalFilter) ? filterBuilder.build() : null;
		EventBus.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), resultFilter);
	}
}
