// Stand-in for MoPub's ImpressionInterface (outside code, not served here): only what this project calls.
package com.mopub.nativeads;

import android.view.View;

public interface ImpressionInterface {
    void recordImpression(View view);
}
