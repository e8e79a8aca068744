/*
 * Stand-in for React Native (its runtime is native code that cannot load on the JVM). Calls on
 * JavaScript modules go to the handler that the JavaScript side set; native modules are those the
 * packages created.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, NativeModule> nativeModules = new LinkedHashMap<>();
    private InvocationHandler javaScript;
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void setJavaScriptHandler(InvocationHandler javaScript) {
        this.javaScript = javaScript;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Throws when no handler was set, whereas React Native sends the call through its bridge
        // to the loaded JavaScript.
        if (javaScript == null) {
            throw new IllegalStateException("No JavaScript side to receive " + jsInterface.getSimpleName());
        }
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface}, javaScript));
    }

    public void registerNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return nativeModuleInterface.cast(nativeModules.get(nativeModuleInterface));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }
}
