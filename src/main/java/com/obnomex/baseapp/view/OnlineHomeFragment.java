/*
 * Shows an online page in the inherited web view and changes it in response to bus events.
 * onCreate sets the start URL from the config and subscribes onlineListener to five event names.
 * The listener routes each event to load(), which records the URL and loads it with the online
 * headers once a web view exists. Subclasses reuse all of this by overriding getHomeParam() and
 * getSection().
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;

import com.obnomex.baseapp.events.HomeSelectedEvent;
import com.obnomex.baseapp.events.OnlineMenuItemClickedEvent;
import com.obnomex.baseapp.events.OpenOnlineUrlEvent;
import com.obnomex.baseapp.events.ResetHomeEvent;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;

/**
 * The online home section: the online site's page (config param "onlineHomeUrl") once the app has
 * loaded, or the URL that an online link, a menu item, the search or the logo asks for.
 */
public class OnlineHomeFragment extends InAppOnlineFragment {

    public static final String TAG = OnlineHomeFragment.class.getSimpleName();

    /**
     * Names the config parameter that holds the start URL; subclasses override it.
     */
    protected String getHomeParam() {
        return "onlineHomeUrl";
    }

    protected Section getSection() {
        return Section.ONLINE_HOME;
    }

    /**
     * One listener serves all five subscriptions, so it tells events apart by payload type or
     * name, and it refuses everything with false once the fragment is detached.
     */
    protected final EventListener onlineListener = new EventListener() {
        @Override
        public boolean onEvent(String name, Object data) {
            if (!isAdded()) {
                return false;
            }
            // Only a URL request for this fragment's own section is loaded; a request for another
            // section matches no later branch and is still answered with true.
            if (data instanceof OpenOnlineUrlEvent && ((OpenOnlineUrlEvent) data).getSection() == getSection()) {
                load(((OpenOnlineUrlEvent) data).getUrl());
            } else if ("evAppInitDone".equals(name) && (webView == null || webView.getUrl() == null)) {
                load(getHomeUrl());
            } else if (getSection() == Section.ONLINE_HOME) {
                if (data instanceof ResetHomeEvent) {
                    String eventUrl = ((ResetHomeEvent) data).getUrl();
                    // A reset that carries its own URL loads that URL, otherwise the home URL.
                    load(eventUrl != null ? eventUrl : getHomeUrl());
                } else if (data instanceof HomeSelectedEvent) {
                    load(getHomeUrl());
                } else if (data instanceof OnlineMenuItemClickedEvent) {
                    load(((OnlineMenuItemClickedEvent) data).getItem().getUrl());
                }
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The URL has to be set before super.onCreate; a URL already set by a caller is kept, and
        // while the config is missing it stays null until evAppInitDone loads the home URL.
        if (url == null) {
            url = getHomeUrl();
        }
        super.onCreate(savedInstanceState);
        for (String event : new String[]{OpenOnlineUrlEvent.EVENT_NAME, "evAppInitDone", ResetHomeEvent.EVENT_NAME,
                HomeSelectedEvent.EVENT_NAME, OnlineMenuItemClickedEvent.EVENT_NAME}) {
            EventBus.subscribe(event, onlineListener);
        }
    }

    /** Null until the app's config is loaded. */
    protected String getHomeUrl() {
        return App.get().getAppData().getConfig().getParam(getHomeParam());
    }

    protected void load(String pageUrl) {
        url = pageUrl;
        // Without a web view, or with a null URL, only url changes and nothing is loaded.
        if (webView != null && pageUrl != null) {
            webView.loadUrl(pageUrl, onlineHeaders);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /** Back goes back in the page's history first. */
    @Override
    public boolean consumesBackPress() {
        // Returns false at the start of the page history, so the caller handles back.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
