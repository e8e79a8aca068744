/*
 * Test activity that uses a modal loading dialog as its progress indicator and closes itself
 * without a transition animation. openReader passes the two 50% zoom flags to a reader builder
 * from the base class. showMessageDialog shows a non-cancelable message whose OK button either
 * opens the given URL or runs a forced-update check and lists its results.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.issues.ForceUpdateCheck;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.gui.ProgressIndicator;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements ProgressIndicator {
	
	private ProgressDialog progressDialog;
	
	protected void closeActivity(){
		finish();
		
		// Passing 0 for both animations turns off the exit transition, so the activity disappears
		// at once.
		overridePendingTransition( 0 , 0);
	}
	
	protected boolean openReader(Issue issue, int openPage, boolean animated, boolean portrait50, boolean landscape50){
		// The third argument is fixed at false, and the result of start is returned to the caller.
		com.obnomex.pdf.ActivityRouter.PdfReaderBuilder pdfReader = buildPdfReader(issue, openPage, false, animated);
		pdfReader.setPortraitZoom50(portrait50);
		pdfReader.setLandscapeZoom50(landscape50);
		return pdfReader.start();
	}
	
	@Override
	public void showProgress(){
		// The dialog exists only after onCreate, so calls made before it do nothing.
		if(progressDialog==null) return;
		progressDialog.show();
	}
	
	public void finishFromLayout(View v){
		closeActivity();
	}
	
	@Override
	public void hideProgress(){
		if(progressDialog==null) return;
		// Dismissing only while the dialog is shown lets hideProgress be called repeatedly without
		// effect.
		if(progressDialog.isShowing()) progressDialog.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		
		// Cancelling the loading dialog, for example with the back key, closes the activity;
		// touches outside it do not cancel it.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				closeActivity();
			}
		});
	}

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.menu, menu);
	        return true;
    }
	 
	 @Override
	 protected void showMessageDialog(String title, String msg, final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int id) {
        	   // A non-empty URL is opened in a new task through ACTION_VIEW, and then this
        	   // activity closes.
        	   if(url!=null && url.length()>0){
        		   Intent intent = new Intent(Intent.ACTION_VIEW);
	           		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	           		intent.setData(Uri.parse(url));
	           		startActivity(intent); 
	           		
	           		closeActivity();
        	   } else if(url==null || url.length()==0){
        		   hideProgress();
        		   ArrayList<String> res = ForceUpdateCheck.test(App.getInstance().getSessionInfo().getUpdateInfo());
        		   AlertDialog.Builder builder = new AlertDialog.Builder(PdfTestActivity.this);
        		   builder.setTitle("ForceUpdateCheck test results");
        		   builder.setMessage(TextUtils.join("\n", res));
        		   AlertDialog resultDialog = builder.create();
        		   resultDialog.show();
        	   }
           }
       });
		// The dialog cannot be dismissed with back, so pressing OK is the only way to close it.
		builder.setCancelable(false);
       AlertDialog dialog = builder.create();
       dialog.show();
	}

}
