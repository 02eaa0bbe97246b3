// Stand-in for MoPub's BaseAd (outside code, not served here): only what this project calls.
// The host sets the two listeners (setListeners) before it calls load and show.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mopub.common.LifecycleListener;

public abstract class BaseAd {

    protected AdLifecycleListener.LoadListener mLoadListener;
    protected AdLifecycleListener.InteractionListener mInteractionListener;

    /** What MoPub does before it asks the ad unit's network for an ad: gives it the listeners to report to. */
    public final void setListeners(AdLifecycleListener.LoadListener loadListener,
                                   AdLifecycleListener.InteractionListener interactionListener) {
        mLoadListener = loadListener;
        mInteractionListener = interactionListener;
    }

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData);

    protected abstract void load(Context context, AdData adData);

    protected abstract String getAdNetworkId();

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract void onInvalidate();

    /** Full-screen ads override this; banners are shown through getAdView. */
    protected void show() {
    }

    /** Banners override this; full-screen ads have no inline view. */
    protected View getAdView() {
        return null;
    }
}
