// Callback for the result of an asynchronous task: onSuccess with the result, or onFailure with the reason.
package app.task;

/**
 * Same shape as app.shake.ResultCallback, but Java does not let one stand in for the other.
 */
public interface ResultListener<S, F> {

    void onSuccess(S result);

    void onFailure(F error);
}
