/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): called members only. */
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

/** An array that lives on the Java side only. */
public class JavaOnlyArray implements ReadableArray {
    private final List<Object> backingList;

    private JavaOnlyArray(List<Object> backingList) {
        this.backingList = backingList;
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(Arrays.asList(values));
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public int getInt(int index) {
        return ((Number) backingList.get(index)).intValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backingList.get(index);
    }

    @Override
    public String toString() {
        return backingList.toString();
    }
}
