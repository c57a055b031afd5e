// Stand-in for React Native's Callback: a JavaScript function that a native module calls back.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
