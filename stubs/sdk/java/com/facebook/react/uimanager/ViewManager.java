// Stand-in for React Native's ViewManager: the type of the native views a package hands the host.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
