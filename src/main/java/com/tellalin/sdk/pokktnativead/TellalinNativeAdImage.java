/*
 * Carries an image's URL, its width and height as strings defaulting to empty, and a transient
 * Drawable that is null by default and is not serialized.
 */
package com.tellalin.sdk.pokktnativead;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class TellalinNativeAdImage implements Serializable {
    private static final long serialVersionUID = 20;
    public final String url;
    public String width = "";
    public String height = "";
    public transient Drawable drawable = null;

    public TellalinNativeAdImage(final String url) {
        this.url = url;
    }
}
