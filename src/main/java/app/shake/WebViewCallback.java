/*
 * Callbacks a web view reports: loading or failing, view clicks, closing and submitted feedback.
 */
package app.shake;

import android.view.View;

public interface WebViewCallback
{
    void onLoadFailed(String error);

    void onFeedbackSubmitted(String gender, String age, String reason);

    void onViewClicked(View view);

    void onClosed();

    void onLoaded();

}
