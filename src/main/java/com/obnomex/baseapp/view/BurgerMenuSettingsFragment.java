/*
 * Builds the settings panel of the side menu and routes every button tap through one shared click
 * listener. Taps go to the main activity, tracking, the user account or the consent session. The
 * start section choice lives in the "startSectionManagerPref" shared preferences under
 * "spParamStartSection". onCreateView reads it to disable the button of the current choice, and
 * the listener writes it back and swaps which button is disabled. Restore purchases shows one of
 * two alert dialogs prepared in onCreateView, chosen by whether ConnectivityChecker reports a
 * connection.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.consent.AppSessionHolder;
import com.obnomex.baseapp.managers.StartSection;
import com.obnomex.baseapp.managers.Tracker;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.util.SubscriptionLinks;
import com.obnomex.p4p.ConnectivityChecker;

import de.tortano.epaper.android.uni.R;

public class BurgerMenuSettingsFragment extends BaseFragment{

    public static final String TAG = BurgerMenuSettingsFragment.class.getSimpleName();

    protected View closeButton;
    protected View cancelSubscriptionButton; //Kündigung
    protected View feedbackButton;
    protected View epaperButton;
    protected View onlineButton;
    protected View pushSettingsButton;
    protected View restoreButton;
    protected View consentButton;

    /**
     * Both dialogs are created anew in every onCreateView and shown from the click listener, so
     * they exist only once the view has been built.
     */
    protected Dialogs.GenericAlertDialog noNetworkDialog;
    protected Dialogs.GenericAlertDialog restorePurchasesDialog;

    protected final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v==closeButton){
                getMainActivity().popFragment(TAG);
            }else if(v==cancelSubscriptionButton){
                getMainActivity().openWebView(SubscriptionLinks.getCancelSubscriptionUrl());
                getMainActivity().closeDrawer();
            }else if(v==feedbackButton){
                getMainActivity().showFeedbackSection();
                Tracker.INSTANCE.trackEvent("epaper_menu_hilfe_feedback");
            }else if(v==epaperButton){
                // The disabled button marks the active start section; a tap disables the tapped
                // one and re-enables the other, so afterwards exactly one of the two stays
                // tappable.
                epaperButton.setEnabled(false);
                onlineButton.setEnabled(true);
                // getContext is null once the fragment is detached; then only the buttons change
                // and nothing is saved. commit writes synchronously before returning.
                if(getContext()!=null){
                    getContext().getApplicationContext().getSharedPreferences("startSectionManagerPref",Context.MODE_MULTI_PROCESS).edit().putString("spParamStartSection",StartSection.E_PAPER.getCode()).commit();
                }
            }else if(v==onlineButton){
                epaperButton.setEnabled(true);
                onlineButton.setEnabled(false);
                if(getContext()!=null) {
                    getContext().getApplicationContext().getSharedPreferences("startSectionManagerPref", Context.MODE_MULTI_PROCESS).edit().putString("spParamStartSection", StartSection.ONLINE.getCode()).commit();
                }
            }else if(v==pushSettingsButton){
                // Using add rather than replace keeps this panel in the container beneath the push
                // panel, so popping the push panel by its tag reveals this one again.
                FragmentTransaction ft = getMainActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.main_side_menu_container, new BurgerMenuPushOptionsFragment(),BurgerMenuPushOptionsFragment.TAG);
                ft.commit();
                Tracker.INSTANCE.trackEvent("epaper_menu_push_einstellungen");
            }else if(v==restoreButton){
                if (!ConnectivityChecker.isOnline()) {
                    try{
                        // Looking up the tag first keeps repeated taps from stacking a second copy
                        // of the dialog; any exception from show is only logged.
                        if (getChildFragmentManager().findFragmentByTag("no_network_dialog") == null) {
                            noNetworkDialog.show(getChildFragmentManager(), "no_network_dialog");
                        }
                    }catch (Exception x){Log.e(TAG,x.toString());}

                } else {
                    // The done dialog is shown as soon as restorePurchases returns.
                    UserAccount.INSTANCE.restorePurchases();
                    restorePurchasesDialog.show(getChildFragmentManager(), "restore_purchases_dialog");
                }
            }else if(v==consentButton){
                AppSessionHolder session = AppSessionHolder.getInstance();
                session.showConsent();

            }

        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_burger_menu_settings, container, false);
        
        
        closeButton = v.findViewById(R.id.burger_menu_close_btn);
        closeButton.setOnClickListener(clickListener);

        cancelSubscriptionButton = v.findViewById(R.id.burger_menu_cancel_subscription_btn);
        cancelSubscriptionButton.setOnClickListener(clickListener);

        feedbackButton= v.findViewById(R.id.burger_menu_feedback_section_btn);
        feedbackButton.setOnClickListener(clickListener);

        epaperButton = v.findViewById(R.id.burger_item_start_section_epaper_btn);
        epaperButton.setOnClickListener(clickListener);

        onlineButton = v.findViewById(R.id.burger_item_start_section_online_btn);
        onlineButton.setOnClickListener(clickListener);

        pushSettingsButton =v.findViewById(R.id.burger_menu_push_settings_btn);
        pushSettingsButton.setOnClickListener(clickListener);
        // The default "online" applies when nothing is stored yet. Example: a stored "ePaper" maps
        // to E_PAPER, disabling the e-paper button and enabling the online one. Any other stored
        // code leaves section null, so both buttons keep their layout state.
        StartSection section = null;
        if(getContext()!=null){
            SharedPreferences sp = getContext().getApplicationContext().getSharedPreferences("startSectionManagerPref",Context.MODE_MULTI_PROCESS);
            String code = sp.getString("spParamStartSection","online");
            if("ePaper".equals(code)){
                section= StartSection.E_PAPER;
            }else if("online".equals(code)){
                section= StartSection.ONLINE;
            }
        }
        if(section!=null) {
            switch (section) {
                case E_PAPER:
                    epaperButton.setEnabled(false);
                    onlineButton.setEnabled(true);
                    break;
                case ONLINE:
                    epaperButton.setEnabled(true);
                    onlineButton.setEnabled(false);
                    break;
            }
        }
        restoreButton = v.findViewById(R.id.burger_menu_restore_btn);
        restoreButton.setOnClickListener(clickListener);

        consentButton = v.findViewById(R.id.burger_menu_consent_btn);
        consentButton.setOnClickListener(clickListener);

        // Created with null; the message and button label come from string resources set right
        // after.
        noNetworkDialog = Dialogs.GenericAlertDialog.newInstance(null);
        noNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_message));
        noNetworkDialog.setPositiveText(getString(R.string.ok_label));

        restorePurchasesDialog = Dialogs.GenericAlertDialog.newInstance(null);
        restorePurchasesDialog.setMessage(getString(R.string.burger_menu_storage_restore_purchases_done_msg));
        restorePurchasesDialog.setPositiveText(getString(R.string.ok_label));
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
