/*
 * Reuses the online home fragment with its own config parameter and section, so it loads only URL
 * requests for the plus section and ignores home, reset and menu events.
 */
package com.obnomex.baseapp.view;

/** The online "plus" section: the plus site's page (config param "onlinePlusUrl") or the plus link asked for. */
public class OnlinePlusFragment extends OnlineHomeFragment {

    public static final String TAG = OnlinePlusFragment.class.getSimpleName();

    @Override
    protected String getHomeParam() {
        return "onlinePlusUrl";
    }

    @Override
    protected Section getSection() {
        return Section.ONLINE_TAGGESSPIEGEL;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
