/*
 * A web page fragment made through create(), which sets the URL to show and whether the inherited
 * progress bar appears.
 */
package com.obnomex.baseapp.view;

/**
 * Registration page, shown after a store purchase by a user who is not registered.
 */
public class RegisterViewFragment extends InAppOnlineFragment {

    public final static String TAG = RegisterViewFragment.class.getSimpleName();

    public static RegisterViewFragment create(final String webViewUrl, final boolean showProgressBar) {
        final RegisterViewFragment fragment = new RegisterViewFragment();
        fragment.url = webViewUrl;
        fragment.showProgressBar = showProgressBar;
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Always false, so this fragment never handles back itself.
     */
    @Override
    public boolean consumesBackPress() {
        return false;
    }
}
