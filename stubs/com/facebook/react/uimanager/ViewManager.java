// Stand-in for React Native's bridge (com.facebook.react), whose core is native code and cannot run off a
// device: only the members that this app calls, so that the modules run under a plain JVM host.
package com.facebook.react.uimanager;

/** Native views that a package offers to JavaScript; this app offers none. */
public abstract class ViewManager {
}
