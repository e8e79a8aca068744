/*
 * Stand-in for the class React Native's autolinking generates from the app's npm dependencies:
 * @swan-io/react-native-browser and react-native-splash-screen.
 */
package com.facebook.react;

import io.swan.rnbrowser.RNSwanBrowserPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * Unlike the generated list, this leaves out MainReactPackage, React Native's core package.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new RNSwanBrowserPackage(),
                new SplashScreenReactPackage()
        ));
    }
}
