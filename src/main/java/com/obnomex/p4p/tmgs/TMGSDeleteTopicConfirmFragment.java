/*
 * Confirmation popup for deleting one topic: the button asks TMGSManager to delete the topic whose
 * id came in the DELETED_TOPIC_GS_ID argument, and the popup dismisses itself when
 * EV_TOPIC_FOLDERS_UPDATED arrives, an event it registers for in onResume.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.PositionableDialogFragment;

import de.tortano.epaper.android.uni.R;

public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment implements View.OnClickListener, EventListener {
	
	@Override
	public boolean getP4PActivity() {
		return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
	}
	
	protected View deleteButton;
	protected String deletedTopicGsId;
	
	@Override
	public boolean onEvent(String eventType, Object eventData) {
		// Events are refused with false unless the popup is resumed and not being removed, so
		// dismiss is only called on a popup that is still showing.
		if (!isResumed() || isRemoving()) return false;
		
		switch (eventType) {
			case "EV_TOPIC_FOLDERS_UPDATED":
				dismiss();
				break;
		}
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			// The popup closes on the EV_TOPIC_FOLDERS_UPDATED that follows.
			TMGSManager.getInstance().deleteTopic(deletedTopicGsId);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is read in onCreate, which runs before the view exists, so it is set before any
		// click can happen.
		deletedTopicGsId = getArguments().getString("DELETED_TOPIC_GS_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);
		
		deleteButton = view.findViewById(R.id.tmgs_delete_btn);
		deleteButton.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);
	}
}
