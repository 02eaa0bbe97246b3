// Stand-in for MoPub's LifecycleListener (outside code, not served here): only what this project calls.
// The project only returns null for it.
package com.mopub.common;

public interface LifecycleListener {
}
