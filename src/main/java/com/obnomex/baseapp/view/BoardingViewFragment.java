package com.obnomex.baseapp.view;

public class BoardingViewFragment extends InAppOnlineFragment {

    public final static String TAG = BoardingViewFragment.class.getSimpleName();

    /**
     * Sets the inherited url and progress-bar fields directly on the new instance.
     */
    public static BoardingViewFragment create(final String webViewUrl, final boolean showProgressBar) {
        final BoardingViewFragment viewOnline = new BoardingViewFragment();
        viewOnline.url = webViewUrl;
        viewOnline.showProgressBar = showProgressBar;
        return viewOnline;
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
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


}
