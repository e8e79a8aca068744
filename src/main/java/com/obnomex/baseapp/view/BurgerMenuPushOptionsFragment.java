/*
 * Shows one on/off switch per push topic and writes each change to the shared PushPreferences
 * singleton. onCreateView binds the views and then calls initSwitches. initSwitches loads each
 * topic's saved state into its switch and stores the topic enum as the switch's tag. That lets one
 * shared checked listener tell the switches apart by tag alone. A change is written only while
 * ConnectivityChecker reports a connection, and the close button removes the panel through the
 * main activity by TAG.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.managers.PushPreferences;
import com.obnomex.p4p.ConnectivityChecker;

import de.tortano.epaper.android.uni.R;

public class BurgerMenuPushOptionsFragment extends BaseFragment{
   
    /**
     * Serves both as the fragment-manager tag and as the key passed to popFragment, so it must
     * match the tag the panel was added with.
     */
    public static final String TAG = BurgerMenuPushOptionsFragment.class.getSimpleName();
    
    protected View closeButton;
    protected View settingsButton;
    
    protected CompoundButton interviewsSwitch;
    protected CompoundButton newsSwitch;
    protected CompoundButton newIssueSwitch;
    protected CompoundButton berlinSwitch;
    protected CompoundButton localSwitch;
    
    /**
     * One listener serves both buttons and tells them apart by identity against the fields
     * assigned in onCreateView.
     */
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        
        
        @Override
        public void onClick(View v) {
            if(v==closeButton){
                getMainActivity().popFragment(TAG);
            }else if(v==settingsButton){
                
            }
            
        }
    };
    
    protected final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The topic comes from the tag set in initSwitches; a switch that never got a tag
            // would yield null here.
            PushPreferences.PushTopic topic = (PushPreferences.PushTopic) buttonView.getTag();
            // without a connection the switch jumps back to its previous state
            if(!ConnectivityChecker.isOnline()){
                buttonView.toggle();
                return;
            }
            // Reached only after the online check passes, so a change made while offline is never
            // written to the preferences.
            PushPreferences.INSTANCE.setEnabled(topic, isChecked);
        }
    };
    
    /**
     * Order matters here: each switch is set checked and tagged before any listener is attached.
     * So restoring the saved states does not run checkedChangeListener and does not write the same
     * values back.
     */
    protected void initSwitches(){
        PushPreferences.PushTopic topic;
        topic = PushPreferences.PushTopic.INTERVIEWS;
        interviewsSwitch.setChecked(PushPreferences.INSTANCE.isEnabled(topic));
        interviewsSwitch.setTag(topic);
        
        topic = PushPreferences.PushTopic.NEWS;
        newsSwitch.setChecked(PushPreferences.INSTANCE.isEnabled(topic));
        newsSwitch.setTag(topic);
        
        topic = PushPreferences.PushTopic.NEW_ISSUE;
        newIssueSwitch.setChecked(PushPreferences.INSTANCE.isEnabled(topic));
        newIssueSwitch.setTag(topic);
        
        topic = PushPreferences.PushTopic.BERLIN;
        berlinSwitch.setChecked(PushPreferences.INSTANCE.isEnabled(topic));
        berlinSwitch.setTag(topic);
        
        topic = PushPreferences.PushTopic.LOCAL;
        localSwitch.setChecked(PushPreferences.INSTANCE.isEnabled(topic));
        localSwitch.setTag(topic);
        
        interviewsSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newsSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newIssueSwitch.setOnCheckedChangeListener(checkedChangeListener);
        berlinSwitch.setOnCheckedChangeListener(checkedChangeListener);
        localSwitch.setOnCheckedChangeListener(checkedChangeListener);
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes but its view does not, so onCreateView
        // reassigns every view field and reattaches the listeners each time.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_burger_menu_push_options, container, false);
       
        closeButton = v.findViewById(R.id.burger_menu_close_btn);
        closeButton.setOnClickListener(clickListener);
        
        settingsButton = v.findViewById(R.id.burger_push_settings_btn);
        settingsButton.setOnClickListener(clickListener);
        
        interviewsSwitch = v.findViewById(R.id.burger_push_switch_1);
        newsSwitch = v.findViewById(R.id.burger_push_switch_2);
        newIssueSwitch = v.findViewById(R.id.burger_push_switch_3);
        berlinSwitch = v.findViewById(R.id.burger_push_switch_4);
        localSwitch = v.findViewById(R.id.burger_push_switch_5);
        
        // Must run after all five switches are found, since it dereferences each of them.
        initSwitches();      
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }

    @Override
    public boolean consumesBackPress() {
        // Returning false leaves back handling to the activity.
        return false;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
