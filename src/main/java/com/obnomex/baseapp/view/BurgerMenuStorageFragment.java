/*
 * Lets the user set how much storage downloads may use with a seek bar, and shows how many issues
 * are downloaded and the space they take. onCreateView binds the views and reads the format
 * strings. It shows the move-storage button only when there is more than one storage location,
 * then calls loadStorageInfo. loadStorageInfo sets the seek bar from StorageSettings and starts
 * StorageSizeLoader to count issues and sum sizes off the main thread. Seek bar moves refresh only
 * the size text, and onResume locks the drawer for as long as the panel is resumed.
 */
package com.obnomex.baseapp.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.managers.StorageSettings;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.p4p.StorageManager;
import com.obnomex.util.AppUtils;
import com.obnomex.util.StorageDirectory;

import de.tortano.epaper.android.uni.R;

import java.io.File;

/**
 * Panel for the download storage limit. The limit is saved only when the close button is tapped.
 * consumesBackPress only unlocks the drawer and saves nothing.
 */
public class BurgerMenuStorageFragment extends BaseFragment{
   
    public static final String TAG = BurgerMenuStorageFragment.class.getSimpleName();
    
    protected View closeButton;
    protected View moveToSdButton;
    protected Dialogs.GenericAlertDialog noNetworkDialog;
    
    protected TextView defaultSizeText;
    protected TextView issueNumberText;
    protected TextView issueSizeText;
    
    protected SeekBar seekBar;
    
    protected String defaultSizeFormat;
    protected String issueNumberFormat;
    protected String issueSizeFormat;
    
    /**
     * Holds the last started loader; a new one starts each time loadStorageInfo runs while the
     * fragment is added.
     */
    protected StorageSizeLoader sizeLoader;
    
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        
        
        @Override
        public void onClick(View v) {
            if(v==closeButton){
                // The seek bar is zero-based while the stored limit starts at 1: progress 4 saves
                // a limit of 5. The drawer is unlocked before the pop so it is free once the panel
                // is gone.
                StorageSettings.INSTANCE.setStorageLimit(seekBar.getProgress()+1);
                getMainActivity().unlockDrawer();
                getMainActivity().popFragment(TAG);
            }else if (v == moveToSdButton) {
                StorageManager.getInstance().showMoveStorageDialog(getActivity());
            }
        }
    };
    
    @Override
    public String getFragmentTag() {
        return TAG;
    }
    
    @Override
    public boolean consumesBackPress() {
        getMainActivity().unlockDrawer();
        return false;
    }
    
    protected void loadStorageInfo(){
        // A max of 29 gives progress 0 to 29, matching limits 1 to 30. The minus one undoes the
        // plus one of the close button, so a stored limit of 5 puts the thumb at 4.
        seekBar.setMax(29);
        seekBar.setProgress(StorageSettings.INSTANCE.getStorageLimit()-1);
        // Called directly because setProgress fires onProgressChanged only when the value changes,
        // e.g. a stored limit of 1 leaves progress at its initial 0.
        updateSizeText();
        // The background count is started only while attached.
        if(isAdded()) {
            sizeLoader = new StorageSizeLoader();
            sizeLoader.execute(null,null,null);
        }
    }
    
    protected final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateSizeText();
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        
        }
    };
    
    /**
     * Returns early until onCreateView has bound the views. Example: progress 4 gives count 5 and
     * 5 × 16 × 1024 × 1024 = 83,886,080 bytes; the 16l literal keeps the product in long
     * arithmetic.
     */
    protected void updateSizeText(){
        if(seekBar==null||defaultSizeText==null) return;
        // each seek bar step stands for 16 MB
        long size = (seekBar.getProgress()+1)*16l*1024*1024;
        int count = seekBar.getProgress()+1;
        defaultSizeText.setText(String.format(defaultSizeFormat, AppUtils.formatFileSize(size),count ));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_burger_menu_storage_options, container, false);
       
        closeButton = v.findViewById(R.id.burger_menu_close_btn);
        closeButton.setOnClickListener(clickListener);
        
        defaultSizeText = v.findViewById(R.id.burger_item_storage_options_default_size);
        issueNumberText = v.findViewById(R.id.burger_item_storage_options_downloaded_issue_number_label);
        issueSizeText = v.findViewById(R.id.burger_item_storage_options_downloaded_issue_size_label);
        moveToSdButton= v.findViewById(R.id.burger_menu_storage_move_to_sd_btn);

        // The move button is offered only when at least two locations exist; with one there is
        // nowhere to move to.
        StorageManager.StorageLocation[] locations = StorageManager.getInstance().getStorageLocations(false);
        if(locations.length>1){
            moveToSdButton.setVisibility(View.VISIBLE);
            moveToSdButton.setOnClickListener(clickListener);
        }else{
            moveToSdButton.setVisibility(View.GONE);
        }
        
        seekBar = v.findViewById(R.id.burger_item_storage_options_seek_bar);
        // The listener is attached before loadStorageInfo sets the progress, so that change also
        // refreshes the text; defaultSizeFormat is read below, still before loadStorageInfo runs.
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        
        defaultSizeFormat = getString(R.string.burger_menu_storage_option_default_size);
        issueNumberFormat = getString(R.string.burger_menu_storage_downloaded_issue_number);
        issueSizeFormat = getString(R.string.burger_menu_storage_downloaded_issue_size);
        
        noNetworkDialog = Dialogs.GenericAlertDialog.newInstance(null);
        noNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_message));
        noNetworkDialog.setPositiveText(getString(R.string.ok_label));

        loadStorageInfo();

        return v;
    }

    @Override
    public void onPause() {
        // The drawer is locked open only while this panel is resumed. It is unlocked on pause, on
        // close and on back press.
        getMainActivity().unlockDrawer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setDrawerLockMode(true);
    }
    
    
    /**
     * doInBackground fills the two fields off the main thread; onPostExecute then reads them on
     * the main thread.
     */
    class StorageSizeLoader extends AsyncTask<Void,Void,Void>{
        Long totalSize = 0l;
        int issueCount = 0;
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The total is the sum of the ".zips" folder under each location path, skipping
                // locations for which StorageDirectory.open returns null. An exception ends the
                // scan and leaves both values as far as they got.
                issueCount = DateFormats.countDownloadedIssues();
                totalSize = 0l;
                StorageManager.StorageLocation[] locations = StorageManager.getInstance().getStorageLocations(false);
                for(int i = 0; i< locations.length;i++){
                    StorageDirectory sd = StorageDirectory.open(new File(locations[i].getPath(), ".zips"));
                    if (sd != null) {
                        sd.scan();
                        totalSize += sd.getSize();
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void aVoid) {
            // The task can finish after the fragment was detached; the results are then dropped
            // instead of touching views.
            if(isAdded()&&issueNumberText!=null&&issueSizeText!=null) {
                issueNumberText.setText(String.format(issueNumberFormat,issueCount));
                issueSizeText.setText(String.format(issueSizeFormat,AppUtils.formatFileSize(totalSize)));
            }
        }
    };
}
