/*
 * Shows the signed-in user's name and description from the UserAccount singleton and offers close
 * and logout. updateTexts fills the texts once, during onCreateView, so a change of account is
 * shown only when the view is rebuilt. Logout removes the panel and closes the drawer before
 * asking the main activity to open its logout flow.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.managers.UserAccount;

import de.tortano.epaper.android.uni.R;

public class BurgerMenuUserInfoFragment extends BaseFragment{

    public static final String TAG = BurgerMenuUserInfoFragment.class.getSimpleName();
    
    protected View closeButton;
    protected View logoutButton;
    protected TextView titleText;
    protected TextView descriptionText;
    
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        
        
        @Override
        public void onClick(View v) {
            if(v==closeButton){
                getMainActivity().popFragment(TAG);
            }else if(v==logoutButton){
                // The panel is popped and the drawer closed first, so the logout flow opens with
                // the side menu already out of the way.
                getMainActivity().popFragment(TAG);
                getMainActivity().closeDrawer();
                getMainActivity().openLogout();
            }
        }
    };
    
    @Override
    public String getFragmentTag() {
        return TAG;
    }
    
    protected void updateTexts(){
        // Each string resource is a format with one placeholder filled from the account; getString
        // needs the fragment attached, which holds during onCreateView.
        titleText.setText(String.format(getString(R.string.burger_menu_user_info_title),UserAccount.INSTANCE.getUserName()));
        descriptionText.setText(String.format(getString(R.string.burger_menu_user_info_description),UserAccount.INSTANCE.getUserDescription()));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes; the view fields are rebound and the
        // texts refilled in each onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_burger_menu_user_info, container, false);
       
        closeButton = v.findViewById(R.id.burger_menu_close_btn);
        closeButton.setOnClickListener(clickListener);
        
        logoutButton = v.findViewById(R.id.burger_user_info_logout_btn);
        logoutButton.setOnClickListener(clickListener);
        titleText = v.findViewById(R.id.burger_user_info_title);
        descriptionText = v.findViewById(R.id.burger_user_info_description);
        updateTexts();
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
}
