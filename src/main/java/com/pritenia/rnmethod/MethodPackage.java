/*
 * Gives React Native one native module, PermissionsMethod, built on the application context, and
 * one view manager, WebViewMethod. Each call builds a new instance.
 */
package com.pritenia.rnmethod;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanrolor.permissions.PermissionsMethod;

import java.util.Collections;
import java.util.List;

/**
 * Registers PermissionsMethod and the BFWebView view manager with React Native.
 */
public class MethodPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Collections.singletonList returns an immutable list, so callers cannot add modules to
        // it.
        return Collections.singletonList(new PermissionsMethod(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new WebViewMethod());
    }
}
