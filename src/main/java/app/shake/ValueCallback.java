// Receives a single result value.
package app.shake;

public interface ValueCallback<T> {

    /**
     * Called with the value itself; there is no separate failure path.
     */
    void onResult(T value);
}
