/*
 * Registers the bubble's bridge module with React Native. Each call to createNativeModules builds
 * a new BubbleModule on the given context, and the package offers no view managers.
 */
package com.norderen.app.bubble;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hands the "PPBubble" bridge module to React Native. */
public class BubblePackage implements ReactPackage {

    @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Phone.bridge takes the module at index 0, so this must stay the first entry;
        // BubbleExample instead matches it by NAME.
        modules.add(new BubbleModule(reactContext));
        return modules;
    }

    @Override public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
