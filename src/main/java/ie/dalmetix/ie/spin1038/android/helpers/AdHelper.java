/*
 * Loads, pauses, resumes and destroys Google publisher banner views, each found by id inside a
 * given root view, so a screen can manage several ad slots in one call. Each requestNewAd call
 * attaches an AdEventListener before loading. That listener drives the slot's visibility from the
 * load result and logs ad events through GoogleAnalyticsHelper. The Fragment overloads only fetch
 * the fragment's root view and pass it on, so the View overloads' null check turns a call made
 * while the fragment has no view into a no-op.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import static ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants.AD;
import static ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants.ADVERTS;
import static ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants.AD_INTERACTION;
import static ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants.CLOSE_BUTTON;
import static ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants.TAPPED;
import static ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants.USER_ACTION;

public class AdHelper {

    public static void requestNewAd(Fragment fragment, int... adViewIds) {
        requestNewAd(fragment.getView(), adViewIds);
    }


    /**
     * Each id is cast to PublisherAdView, so every id passed must name such a view in this layout;
     * a new listener replaces any earlier one on that view before the fresh request is sent.
     */
    public static void requestNewAd(View view, int... adViewIds) {
        if (view != null) {
            for (int id : adViewIds) {
                final PublisherAdView ad = (PublisherAdView) view.findViewById(id);
                ad.setAdListener(new AdEventListener(ad));
                ad.loadAd(getAdRequest());
            }
        }
    }

    /**
     * Same lookup rule as the overload without the flag. With the flag each ad gets its own
     * Handler post, so N ids schedule N separate loads one second out; without it they load at once.
     */
    public static void requestNewAd(View view, boolean delay, int... adViewIds) {
        if (view != null) {
            for (int id : adViewIds) {
                final PublisherAdView ad = (PublisherAdView) view.findViewById(id);
                ad.setAdListener(new AdEventListener(ad));
                // new Handler() binds to the calling thread's Looper, so this must be called on a
                // looper thread, and the delayed load runs there; the final ad reference lets the
                // posted Runnable reach the view found in this pass.
                if (delay) {
                    //Load the ad after a one second delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ad.loadAd(getAdRequest());
                        }
                    }, 1000);
                } else {
                    ad.loadAd(getAdRequest());
                }
            }
        }
    }

    public static void requestNewAd(Fragment fragment, boolean delay, int... adViewIds) {
        requestNewAd(fragment.getView(), delay, adViewIds);
    }


    public static void onDestroy(View view, int... adViews) {
        if (view != null) {
            for (int id : adViews) {
                PublisherAdView ad = (PublisherAdView) view.findViewById(id);
                // Ids with no matching view are skipped rather than dereferenced.
                if (ad != null) {
                    ad.destroy();
                }
            }
        }
    }

    public static void onDestroy(Fragment fragment, int... adViews) {
        onDestroy(fragment.getView(), adViews);
    }

    /**
     * Pause and resume dereference every looked-up view, so each id must resolve to a view in this
     * layout.
     */
    public static void onPause(View view, int... adViews) {
        if (view != null) {
            for (int id : adViews) {
                PublisherAdView ad = (PublisherAdView) view.findViewById(id);
                ad.pause();
            }
        }
    }

    public static void onPause(Fragment fragment, int... adViews) {
        onPause(fragment.getView(), adViews);
    }

    public static void onResume(Fragment fragment, int... adViews) {
        onResume(fragment.getView(), adViews);
    }

    public static void onResume(View view, int... adViews) {
        if (view != null) {
            for (int id : adViews) {
                PublisherAdView ad = (PublisherAdView) view.findViewById(id);
                ad.resume();
            }
        }
    }

    /**
     * Gives a single view the same listener that requestNewAd installs, without starting a load.
     */
    public static void setAddListener(PublisherAdView adView) {
        adView.setAdListener(new AdEventListener(adView));
    }

    /**
     * A fresh request with no targeting is built on every call.
     */
    public static PublisherAdRequest getAdRequest() {
        return new PublisherAdRequest.Builder().build();
    }

    public static AdRequest adRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }


    /**
     * Keeps the ad view it reports on, so callbacks can change its visibility and take a Context
     * for analytics.
     */
    public static class AdEventListener extends AdListener {

        private PublisherAdView adView;

        public AdEventListener(PublisherAdView adView) {
            this.adView = adView;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // GONE rather than INVISIBLE, so a slot with no ad takes no layout space; a later
            // successful load shows it again.
            adView.setVisibility(View.GONE);
        }

        @Override
        public void onAdLoaded() {
            GoogleAnalyticsHelper.get(adView.getContext()).tagEvent(ADVERTS, "Ad loaded");
            super.onAdLoaded();
            adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdOpened() {
            // Opening and closing both log the same USER_ACTION/AD_INTERACTION event and differ
            // only in the label after TAPPED: AD here, CLOSE_BUTTON on close.
            GoogleAnalyticsHelper.get(adView.getContext()).tagEvent(ADVERTS, TAPPED, AD);
            GoogleAnalyticsHelper.get(adView.getContext()).tagEvent(USER_ACTION, AD_INTERACTION);
            super.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            GoogleAnalyticsHelper.get(adView.getContext()).tagEvent(ADVERTS, TAPPED, CLOSE_BUTTON);
            GoogleAnalyticsHelper.get(adView.getContext()).tagEvent(USER_ACTION, AD_INTERACTION);
            super.onAdClosed();
        }

    }
}
