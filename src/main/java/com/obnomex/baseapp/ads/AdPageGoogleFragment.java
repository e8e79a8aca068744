/*
 * Shows a Google Ad Manager banner sized to fill a page fragment and reports ad events to an
 * optional AdPageListener. onCreateView either reuses a view from AdViewCache for the ad unit or
 * builds a fresh, invisible one. onResume then requests an ad for a fresh view, while a visible
 * reused view is only resized. When an ad loads, its view is stored in the cache, so later pages
 * with the same unit can show it without a new request. The ad size follows the page's pixel size
 * in dp through a global-layout listener, which is attached on load or resume and removed on
 * pause.
 */
package com.obnomex.baseapp.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.obnomex.baseapp.consent.AppSessionHolder;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageInfo;

import de.tortano.epaper.android.uni.R;

import java.util.Objects;

public class AdPageGoogleFragment extends PageFragment {
    /**
     * The listener is optional, and every callback below checks it for null before forwarding.
     */
    protected AdPageListener listener;

    protected String adUnitId;
    /**
     * A value of 0 stops onCreateView from building a fresh ad view.
     */
    protected int adSlot;

    protected AdManagerAdView adView;
    protected ViewGroup container;

    /**
     * This is true when onCreateView took the view from AdViewCache, and it decides whether a new
     * ad is requested.
     */
    protected boolean fromCache;

    /**
     * page must be non-null or requireNonNull throws. A null adUnitId or an adSlot of 0 means that
     * no fresh ad view can be built later.
     */
    public static AdPageGoogleFragment newInstance(int position, PageInfo page, String adUnitId, int adSlot, AdPageListener listener){
        AdPageGoogleFragment fragment = new AdPageGoogleFragment();
        Objects.requireNonNull(page);
        fragment.page = page;
        fragment.adUnitId = adUnitId;
        fragment.adSlot = adSlot;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * This does nothing unless the fragment is attached with a view and has an ad view. It sizes
     * the ad to the whole root view, makes it visible and attaches the layout listener.
     */
    protected void updateAdSize(){
        if(this.isAdded() && this.adView != null && getView() != null){
            ViewGroup root = (ViewGroup) getView();
            AdSize size = this.computeAdSize(root);
            this.adView.setAdSizes(size);
            this.adView.setVisibility(View.VISIBLE);
            root.postInvalidate();

            // Added once: this fragment's listener is taken off first, and again in onPause.
            this.adView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            this.adView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * The listener measures again on every layout pass but calls setAdSizes only when the dp size
     * has changed, so the layout caused by its own resize ends the cycle. Any exception is
     * dropped, so a layout callback cannot crash the page.
     */
    protected final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            try {
                if(adView != null) {
                    AdSize size = computeAdSize(adView);
                    if (!size.equals(adView.getAdSize())) {
                        adView.setAdSizes(size);
                        adView.postInvalidate();
                    }
                }
            }catch (Throwable t){}
        }
    };

    /**
     * Pixel size is converted to dp by dividing by density and rounding. For example, 1080 x 1920
     * px at density 2.75 gives 393 x 698 dp. A view that has not been laid out yet has width and
     * height 0, which gives a 0 x 0 size.
     */
    protected AdSize computeAdSize(ViewGroup view){
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth();
        int height = view.getHeight();
        int widthDp = Math.round((float)width / displayMetrics.density);
        int heightDp = Math.round((float)height / displayMetrics.density);

        return new AdSize(widthDp, heightDp);
    }

    protected final AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            if (listener != null) {
                listener.onAdClicked(AdPageGoogleFragment.this);
            }
        }

        @Override
        public void onAdClosed() {
            if (listener != null) {
                listener.onAdClosed(AdPageGoogleFragment.this);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            loadAdError.getCode();
            if(listener != null){
                listener.onAdFailedToLoad(AdPageGoogleFragment.this);
            }
        }

        @Override
        public void onAdImpression() {
            if(listener != null){
                listener.onAdImpression(AdPageGoogleFragment.this);
            }
        }

        // Resizing is posted to the view's queue, so it runs after this callback. The loaded view
        // is then cached under adUnitId for reuse by later pages.
        @Override
        public void onAdLoaded() {
            if(adView != null){
                adView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdSize();
                    }
                });
            }
            AdViewCache.INSTANCE.put(adUnitId, adView);
            if (listener != null) {
                listener.onAdLoaded(AdPageGoogleFragment.this);
            }
        }

        @Override
        public void onAdOpened() {
            if (listener != null) {
                listener.onAdOpened(AdPageGoogleFragment.this);
            }
        }
    };

    /**
     * Impressions are counted only through this call, because manual impressions are enabled on
     * every view added in onCreateView. Without an ad view it does nothing.
     */
    public void recordImpression(){
        if(adView == null){
            return;
        }
        adView.recordManualImpression();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_google_ad_page, container, false);

        this.container = v.findViewById(R.id.main_container);


        //reuse a cached ad view for this ad unit if there is one
        adView = AdViewCache.INSTANCE.get(adUnitId);

        if(adView == null){
            fromCache = false;
            //fresh ad
            Context context = getContext();

            // All three values are needed to build a view. Otherwise adView stays null and the
            // page shows only the empty container.
            if (adUnitId != null && context != null && adSlot != 0) {
                AdManagerAdView freshView = new AdManagerAdView(context);

                AdViewCache.INSTANCE.setupAdView(freshView, context, adSlot, false);

                freshView.setAdUnitId(adUnitId);
                if (adListener != null) {
                    freshView.setAdListener(adListener);
                }
                this.adView = freshView;
            }
        }else{
            fromCache = true;
            // The cached view reports to this page from now on.
            adView.setAdListener(this.adListener);
        }

        // A reused view has already loaded, so only a fresh view needs a request, and that request
        // is made in onResume, not here.
        boolean loadAd = !fromCache;


        if(adView != null && this.container != null){
            if (loadAd) {
                this.container.addView(adView);
                // The view is kept invisible until onResume, whose visibility check treats a view
                // that is not visible as not yet loaded.
                adView.setVisibility(View.INVISIBLE);
            }else{
                // A cached view is set up again for this page's context and slot and shown at
                // once.
                AdViewCache.INSTANCE.setupAdView(adView, getContext(), adSlot, false);
                this.container.addView(adView);
                adView.setVisibility(View.VISIBLE);
            }

            adView.setManualImpressionsEnabled(true);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Removing the views detaches the ad view from this container, because a view can have
        // only one parent and a cached view may be added to another page later.
        if(container != null){
            container.removeAllViews();
        }
        if(adView != null){
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(adView != null){
            // updateAdSize adds it again on resume or on the ad's load.
            adView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility doubles as a load flag. A fresh view is INVISIBLE until this point, so it
        // gets one ad request and becomes VISIBLE, while a view that is already visible is only
        // resized.
        if(adView != null && isAdded()){
            if (adView.getVisibility() != View.VISIBLE) {
                adView.setVisibility(View.VISIBLE);
                Context context = getContext();
                if (context != null && adView != null) {
                    AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                    try {
                        // Custom targeting marks every request as coming from Android and not from
                        // a test environment.
                        builder.addCustomTargeting("plattform", "android");
                        builder.addCustomTargeting("isTestEnvironment", "false");
                        // Without consent for Google ads, the request carries the npa extra set to
                        // 1 through the AdMob adapter bundle.
                        if (!AppSessionHolder.hasConsent(AppSessionHolder.Vendor.GOOGLE_ADS)) {
                            Bundle extras = new Bundle();
                            extras.putInt("npa", 1);
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                    } catch (Exception e) {
                    }
                    AdManagerAdRequest adRequest = builder.build();
                    adView.loadAd(adRequest);
                }
            }else{
                updateAdSize();
            }
            // The ad view is resumed in both the loading branch and the resizing branch.
            adView.resume();
        }
    }

    /**
     * interface in case parent element wants to know what is happening with the advertisement
     **/
    public interface AdPageListener {

        void onAdImpression(AdPageGoogleFragment fragment);

        void onAdOpened(AdPageGoogleFragment fragment);

        void onAdClosed(AdPageGoogleFragment fragment);

        void onAdClicked(AdPageGoogleFragment fragment);

        void onAdLoaded(AdPageGoogleFragment fragment);

        void onAdFailedToLoad(AdPageGoogleFragment fragment);
    }


}
