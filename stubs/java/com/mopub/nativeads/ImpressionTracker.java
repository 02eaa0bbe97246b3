// Stand-in for MoPub's ImpressionTracker (outside code, not served here): only what this project calls.
// Records one impression per added view once the view is attached and shown.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

import java.util.WeakHashMap;

public class ImpressionTracker {

    private final WeakHashMap<View, ImpressionInterface> trackedViews = new WeakHashMap<>();

    public ImpressionTracker(Context context) {
    }

    public void addView(final View view, final ImpressionInterface impressionInterface) {
        trackedViews.put(view, impressionInterface);
        // Runs once the view is attached to a window.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (trackedViews.get(view) == impressionInterface && view.isShown()) {
                    trackedViews.remove(view);
                    impressionInterface.recordImpression(view);
                }
            }
        });
    }

    public void removeView(View view) {
        trackedViews.remove(view);
    }

    public void destroy() {
        trackedViews.clear();
    }
}
