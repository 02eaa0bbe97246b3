// Shows short Toast messages from any thread.
package ad.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    /** Shows the message as a short Toast; off the main thread it is posted to the main looper. */
    public static void show(final Context context, final String message) {
        if (context == null) {
            return;
        }
        // On the main thread the Toast is shown at once. From other threads it is posted to the
        // main looper, and the context is held until the post runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
