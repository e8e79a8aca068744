/*
 * Shows in-app messages in a dialog, in one of two modes chosen in onCreateView from the arguments
 * read in onCreate. With a non-empty InappMessage list, messages are paged one at a time: HTML
 * ones in helloWebView, others in the scrollable messageText, stepped through by the toolbar's
 * left and right buttons, and each display is reported to InappMessageTracker. Otherwise the three
 * argument strings become tabs, each loaded as HTML into its own WebView, and radio button
 * listeners show one WebView while hiding the other two. onStart applies the full-screen flag to
 * the dialog window.
 */
package com.obnomex.uilib;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageTracker;

import de.tortano.epaper.android.uni.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {
	protected View topLayout;
	protected WebView helloWebView;
	protected WebView eolWebView;
	protected WebView updateWebView;
	/**
	 * Messages for paging mode; null or empty selects tab mode instead. currentIndex starts at 0
	 * and changes only after isValidIndex accepts the new value, so it stays within 0..size-1.
	 */
	protected ArrayList<InappMessage> pendingMessages=null;
	protected InappMessage currentMessage=null;
	protected int currentIndex;
	protected View closeButton;
	
	/**
	 * Tab contents as HTML; a null string disables and hides its radio button and leaves its
	 * WebView empty.
	 */
	protected String helloMessage;
	protected String updateMessage;
	protected String eolMessage;

	protected RadioButton helloButton;
	protected RadioButton updateButton;
	protected RadioButton eolButton;

	/**
	 * Read from "shouldDialogBeFullScreen" and used only in onStart.
	 */
	protected boolean fullScreen=false;
	/**
	 * R.layout.in_app_message_dialog2 gives the WebViews transparent backgrounds and, in tab mode,
	 * hides the toolbar; any other layout gets white backgrounds and segmented tab buttons.
	 */
	protected int layoutResId;

	// ------------------------------------------------------------------------
	protected View toolbarLayout;
	/**
	 * countText, leftButton and rightButton are looked up only when there is more than one pending
	 * message, so they stay null otherwise; showCurrentMessage touches countText only under the
	 * same size check.
	 */
	protected TextView countText;
	protected TextView messageText;
	protected ImageButton leftButton,rightButton;

	// ------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All values come from getArguments(), so the fragment must be created with an arguments
		// Bundle; missing keys give 0, null or false.
		this.layoutResId=getArguments().getInt("dialogLayoutResId");
		this.pendingMessages=getArguments().getParcelableArrayList("pendingMessages");
		this.updateMessage=getArguments().getString("updateMessageString");
		this.helloMessage=getArguments().getString("helloMessageString");
		this.eolMessage=getArguments().getString("eolMessageString");
		this.fullScreen=getArguments().getBoolean("shouldDialogBeFullScreen");
	}

	// ------------------------------------------------------------------------
	protected View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			dismiss();
		}
	};

	// ------------------------------------------------------------------------
	protected CompoundButton.OnCheckedChangeListener helloCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				helloWebView.setVisibility(View.VISIBLE);
				updateWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	// ------------------------------------------------------------------------
	protected CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateWebView.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	// ------------------------------------------------------------------------
	protected CompoundButton.OnCheckedChangeListener eolCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateWebView.setVisibility(View.INVISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.VISIBLE);
			}
		}
	};

	// ------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup parent, Bundle savedInstanceState) {
		// attachToRoot is false because the dialog fragment adds the returned view itself.
		View v= li.inflate(layoutResId, parent, false);
		// A non-empty pending list selects paging mode; the else branch builds tab mode.
		if(pendingMessages!=null && pendingMessages.size()>0) {

			topLayout=v.findViewById(R.id.HelloMessageDialog_TopLayout);
			toolbarLayout = v.findViewById(R.id.InAppMsgToolbarLayout);
			
			closeButton=v.findViewById(R.id.HelloMessageDialog_CloseButton);
			closeButton.setOnClickListener(closeListener);
	
			helloWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_HelloWebView);
			helloWebView.getSettings().setAllowFileAccess(true);
			helloWebView.setVisibility(View.INVISIBLE);
			// setTag(this) lets code that holds one of these WebViews reach this fragment through
			// getTag().
			helloWebView.setTag(this);
			InappBrowserActivity.setupWebView(helloWebView, null, true);
	
	
			updateWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
			updateWebView.getSettings().setAllowFileAccess(true);
			InappBrowserActivity.setupWebView(updateWebView, null, true);
			updateWebView.setVisibility(View.GONE);
			updateWebView.setTag(this);
	
			eolWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_EOLWebView);
			eolWebView.getSettings().setAllowFileAccess(true);
			InappBrowserActivity.setupWebView(eolWebView, null, true);
			eolWebView.setVisibility(View.GONE);
			eolWebView.setTag(this);

			messageText=v.findViewById(R.id.inAppMsgTxt);
			messageText.setVisibility(View.INVISIBLE);
			messageText.setMovementMethod(new ScrollingMovementMethod());

			helloWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

			// The tab strip in topLayout is hidden because paging mode shows messages only through
			// helloWebView and messageText.
			topLayout.setVisibility(View.GONE);

			// The toolbar appears only for two or more messages; for one message it stays
			// INVISIBLE, which keeps its space in the layout.
			if(pendingMessages!=null && pendingMessages.size()>1){
				toolbarLayout.setVisibility(View.VISIBLE);

				leftButton=v.findViewById(R.id.InAppMsgToolbarBtnLeft);
				leftButton.setOnClickListener(pageClickListener);
				rightButton=v.findViewById(R.id.InAppMsgToolbarBtnRight);
				rightButton.setOnClickListener(pageClickListener);
				countText= v.findViewById(R.id.InAppMsgToolbarCountTxt);
			}
			else{
				toolbarLayout.setVisibility(View.INVISIBLE);
			}

			// Paging starts at the first message; this size check repeats the outer one, so
			// showCurrentMessage always runs here.
			this.currentIndex=0;
			if(pendingMessages!=null && pendingMessages.size()>0){
				currentMessage=pendingMessages.get(currentIndex);
				showCurrentMessage();
			}

			if (layoutResId == R.layout.in_app_message_dialog2) {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			
			} else {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			}
		}
		else{
			// Tab mode: all three radio buttons and WebViews are set up, then the first non-null
			// string decides which tab starts checked.
			topLayout=v.findViewById(R.id.HelloMessageDialog_TopLayout);
			toolbarLayout = v.findViewById(R.id.InAppMsgToolbarLayout);
			topLayout.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.INVISIBLE);

			messageText=v.findViewById(R.id.inAppMsgTxt);
			messageText.setVisibility(View.GONE);

			closeButton=v.findViewById(R.id.HelloMessageDialog_CloseButton);
			closeButton.setOnClickListener(closeListener);
	
			helloButton = (RadioButton)v.findViewById(R.id.HelloMessageDialog_HelloButton);
			helloButton.setOnCheckedChangeListener(helloCheckListener);
			
			updateButton = (RadioButton)v.findViewById(R.id.HelloMessageDialog_UpdateButton);
			updateButton.setOnCheckedChangeListener(updateCheckListener);

			eolButton = (RadioButton)v.findViewById(R.id.HelloMessageDialog_EOLButton);
			eolButton.setOnCheckedChangeListener(eolCheckListener);

			helloWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_HelloWebView);
			helloWebView.setVisibility(View.INVISIBLE);
			helloWebView.setTag(this);
			InappBrowserActivity.setupWebView(helloWebView, null, true);

			updateWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
			updateWebView.setVisibility(View.INVISIBLE);
			updateWebView.setTag(this);
			InappBrowserActivity.setupWebView(updateWebView, null, true);

			eolWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_EOLWebView);
			InappBrowserActivity.setupWebView(eolWebView, null, true);
			eolWebView.setVisibility(View.INVISIBLE);
			eolWebView.setTag(this);

			helloWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

			// Initial tab priority is hello, then update, then eol: a tab is checked only if every
			// string before it is null. Example: hello null with update and eol set leaves update
			// checked and visible and eol enabled but hidden; all three null leaves every WebView
			// INVISIBLE.
			if (helloMessage == null) {
				helloButton.setEnabled(false);
			} else {
				helloButton.setChecked(true);
				helloWebView.setVisibility(View.VISIBLE);
			}
			
			if (updateMessage == null) {
				updateButton.setEnabled(false);
			} else if (helloMessage == null) {
				updateButton.setChecked(true);
				updateWebView.setVisibility(View.VISIBLE);
			}
			
			if (eolMessage == null) {
				eolButton.setEnabled(false);
			} else if (helloMessage == null && updateMessage == null) {
				eolButton.setChecked(true);
				eolWebView.setVisibility(View.VISIBLE);
			}
			
			// Collects the shown buttons in hello, update, eol order so the styling below can
			// treat the first and last of them as the ends of a segmented strip.
			ArrayList<RadioButton> visibleButtons = new ArrayList<RadioButton>(5);
			if (helloMessage == null) {
				helloButton.setVisibility(View.GONE);
			} else {
				try {
					
					// Base64 lets loadData take the HTML without percent-escaping characters such
					// as '#' and '%'; UTF-8 is a charset every Java platform must support, so the
					// catch is not reached in practice.
					String base64 =   android.util.Base64.encodeToString(helloMessage.getBytes("UTF-8"), android.util.Base64.DEFAULT);
					
					helloWebView.loadData(base64, "text/html; charset=utf-8", "base64");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				visibleButtons.add(helloButton);
			}
			
			if (updateMessage == null) {
				updateButton.setVisibility(View.GONE);
			} else {
				try {
					String base64 =   android.util.Base64.encodeToString(updateMessage.getBytes("UTF-8"), android.util.Base64.DEFAULT);
					updateWebView.loadData(base64, "text/html; charset=utf-8", "base64");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				visibleButtons.add(updateButton);
			}
	
			if (eolMessage == null) {
				eolButton.setVisibility(View.GONE);
			} else {
				try {
					String base64 =   android.util.Base64.encodeToString(eolMessage.getBytes("UTF-8"), android.util.Base64.DEFAULT);
					eolWebView.loadData(base64, "text/html; charset=utf-8", "base64");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				visibleButtons.add(eolButton);
			}
			
			if (layoutResId == R.layout.in_app_message_dialog2) {
				toolbarLayout.setVisibility(View.GONE);
				// With one visible tab its button is made INVISIBLE; its WebView was already made
				// visible above, so the content still shows.
				if (visibleButtons.size() == 1) {
					visibleButtons.get(0).setVisibility(View.INVISIBLE);
				}

				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			
			} else {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
	
				// Backgrounds follow the count: three buttons get left, center and right segments,
				// two get left and right, one is hidden, and zero matches no case so nothing
				// changes.
				switch (visibleButtons.size()) {
					case 3:
						visibleButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
						visibleButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
						visibleButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
						break;
					case 2:
						visibleButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
						visibleButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
						break;
					case 1:
						visibleButtons.get(0).setVisibility(View.INVISIBLE);
						break;
				}
			}
		}
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// getDialog() is null when the fragment is shown as an embedded view rather than a dialog;
		// the window exists only once the dialog is created, so its size is set here.
		if (getDialog()== null) {
		     return;
		}
		if (fullScreen) {
		    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	// ------------------------------------------------------------------------

	protected final View.OnClickListener pageClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view==leftButton){
				int newIndex = currentIndex - 1;
				if (isValidIndex(newIndex)) {
					currentIndex--;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
			}
			else if(view==rightButton){
				int newIndex=currentIndex+1;
				if (isValidIndex(newIndex)) {
					currentIndex++;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
			}
		}
	};

	// ------------------------------------------------------------------------
	protected boolean isValidIndex(int index) {
		// A null list has no valid index, so paging clicks are ignored.
		if (pendingMessages==null) {
			return false;
		}
		else {
			return index >= 0 && index < pendingMessages.size();
		}
	}

	// ------------------------------------------------------------------------
	protected void showCurrentMessage(){
		if(currentMessage==null){
			return;
		}
		// The counter is 1-based: index 1 of 3 shows "2 / 3".
		if(pendingMessages.size()>1){
			countText.setText( (currentIndex+1) + " / " + pendingMessages.size() );
		}

		// The type "HTML" routes the message to helloWebView; any other type is shown as plain
		// text in messageText, and each branch swaps the visibility of the two views.
		if (currentMessage.getType().equals("HTML")) {
			messageText.setVisibility(View.INVISIBLE);
			helloWebView.setVisibility(View.VISIBLE);
			try {
				String url = currentMessage.getUrl();
				// With no URL, the content is the page's HTML, base64-encoded for loadData as above.
				if (url==null) {
					String base64 = android.util.Base64.encodeToString(currentMessage.getContent().getBytes("UTF-8"), android.util.Base64.DEFAULT);
					helloWebView.loadData(base64, "text/html; charset=utf-8", "base64");
				} else {
					helloWebView.loadUrl(url);
				}
				// Reached only if loading started without an exception; failures are swallowed, so
				// a message that fails to load is not reported, while paging back to a shown
				// message reports it again.
				reportShown();
			} catch (Exception e) {
				// ignored
			}
		}

		else {
			try {
				messageText.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);

				messageText.setText(currentMessage.getContent());
				reportShown();
			}
			catch(Exception x){
				// ignored
			}
		}
	}

	// ------------------------------------------------------------------------
	protected void reportShown(){
		// Hands the current message to the tracker singleton with null as the first argument, once
		// per showCurrentMessage call that reaches it.
		InappMessageTracker.getInstance().onMessageShown(null,currentMessage);
	}
}
