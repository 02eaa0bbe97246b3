// Stand-in for the 360 VR library's MD360BitmapTexture (outside code, not served here): only what this project calls.
package com.tellalin.sdk360ext.md360director.vrlib.texture;

import android.graphics.Bitmap;

public class MD360BitmapTexture {

    /** Receives the bitmap a provider hands over. */
    public interface Callback {
        void texture(Bitmap bitmap);
    }
}
