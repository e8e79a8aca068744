/*
 * Stand-in for React Native (its runtime is native code that cannot load on the JVM): creates views
 * with their React tag as id and sets props through the @ReactProp setters, as the UI manager does.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public void updateProperties(T view, ReadableMap props) {
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Method setter : getClass().getMethods()) {
                ReactProp reactProp = setter.getAnnotation(ReactProp.class);
                if (reactProp == null || !reactProp.name().equals(prop.getKey())) continue;
                Object value = prop.getValue();
                Class<?> type = setter.getParameterTypes()[1];
                // Only int, float and double parameters get a converted number, so a null for one
                // of them throws here, whereas React Native passes the @ReactProp default.
                if (type == int.class) value = ((Number) value).intValue();
                if (type == float.class) value = ((Number) value).floatValue();
                if (type == double.class) value = ((Number) value).doubleValue();
                try {
                    setter.invoke(this, view, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Error while updating prop " + prop.getKey(), e.getCause());
                }
            }
        }
    }

    public void receiveCommand(T root, String commandId, ReadableArray args) {
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
