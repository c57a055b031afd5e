// Stand-in for React Native's WritableMap: a JavaScript object that a native module fills.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
