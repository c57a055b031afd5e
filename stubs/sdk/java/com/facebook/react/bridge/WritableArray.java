// Stand-in for React Native's WritableArray: a JavaScript array that a native module fills.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushMap(ReadableMap map);
}
