/*
 * Boarding screen built on InAppOnlineFragment: create puts the URL and the progress-bar flag
 * straight into the fields, the tag is the class's simple name, and back presses are never
 * consumed, so BaseActivity pops or finishes.
 */
package com.obnomex.baseapp.view;

public class BoardingViewFragment extends InAppOnlineFragment {

    public final static String TAG = BoardingViewFragment.class.getSimpleName();

    public static BoardingViewFragment create(final String webViewUrl, final boolean showProgressBar) {
        final BoardingViewFragment fragment = new BoardingViewFragment();
        // Set in fields only, not in arguments.
        fragment.url = webViewUrl;
        fragment.showProgressBar = showProgressBar;
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public void onResume() {
        // onResume and onStop only delegate to super.
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


}
