/*
 * Renders any object as its simple class name and field values by reflection, walking from the
 * object's class up through its superclasses.
 */
package com.prirovan.connector.sdk.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Prints an object with all its (non-static, non-transient) fields, e.g. "Session{id=S1, user=User{id=U1}}".
 */
public final class ModelPrinter {
    private ModelPrinter() {
    }

    public static String printCompleteObject(Object object) {
        StringBuilder out = new StringBuilder(object.getClass().getSimpleName()).append('{');
        String separator = "";
        // Subclass fields print before inherited ones; Object is skipped because it has no
        // instance fields to show.
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                out.append(separator).append(field.getName()).append('=');
                try {
                    field.setAccessible(true);
                    out.append(print(field.get(object)));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A field that cannot be read prints as ? and the walk goes on.
                    out.append('?');
                }
                // Set only after the first field, so no separator leads the list.
                separator = ", ";
            }
        }
        return out.append('}').toString();
    }

    private static String print(Object value) {
        if (value == null || !value.getClass().isArray()) {
            // Non-array values use their own toString, so nested objects print the way they define
            // it; null prints as null.
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder("[");
        // Array.get boxes primitives, so int[]{1, 2} prints as [1, 2], and nested arrays recurse.
        for (int i = 0; i < Array.getLength(value); i++) {
            out.append(i > 0 ? ", " : "").append(print(Array.get(value, i)));
        }
        return out.append(']').toString();
    }
}
