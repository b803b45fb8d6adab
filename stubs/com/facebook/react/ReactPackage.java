// Stand-in for React Native's bridge (com.facebook.react), whose core is native code and cannot run off a
// device: only the members that this app calls, so that the modules run under a plain JVM host.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/** React Native asks each package of the app for its modules when the bridge starts. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
