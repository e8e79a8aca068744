/*
 * Registers RNSwanBrowserModule with React Native as its only native module and contributes no
 * view managers.
 */
package io.swan.rnbrowser;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RNSwanBrowserPackage implements ReactPackage {

  /**
   * Empty list: this package adds no native UI components.
   */
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a fresh module instance bound to the given context.
    return Collections.singletonList(new RNSwanBrowserModule(reactContext));
  }

}
