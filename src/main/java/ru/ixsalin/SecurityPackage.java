/*
 * Supplies React Native with two native modules, each created on every call with the given
 * application context, and with no view managers.
 */
package ru.ixsalin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ixsalin.AuthKeyModule.AuthKeyModule;
import ru.ixsalin.EbsModule.EbsModule;

/** Registers the app's native modules with React Native. */
public class SecurityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // The list order is the order in which the modules are handed to React Native.
        modules.add(new AuthKeyModule(reactContext));
        modules.add(new EbsModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An immutable empty list, because the package adds no UI components.
        return Collections.emptyList();
    }
}
