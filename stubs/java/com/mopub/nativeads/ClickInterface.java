// Stand-in for MoPub's ClickInterface (outside code, not served here): only what this project calls.
package com.mopub.nativeads;

import android.view.View;

public interface ClickInterface {
    void handleClick(View view);
}
