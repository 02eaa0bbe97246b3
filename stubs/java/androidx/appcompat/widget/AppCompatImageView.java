// Stand-in for AndroidX AppCompat's AppCompatImageView (outside code, not served here): only what this project calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context) {
        super(context);
    }
}
