// Receives a single result value.
package app.shake;

public interface ValueCallback2<T> {

    void onResult(T value);
}
