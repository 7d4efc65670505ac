package com.renvivex.easiair.server.reflect;

import java.lang.reflect.Method;

/**
 * Calls methods by name on an object: {@code ReflectHelper.on(obj).call("name").get()}.
 * Failures are thrown as {@link IllegalStateException}.
 */
public class ReflectHelper {

    private final Object object;

    private ReflectHelper(Object object) {
        this.object = object;
    }

    public static ReflectHelper on(Object object) {
        return new ReflectHelper(object);
    }

    /**
     * Calls the public or declared no-argument method with this name and wraps its result.
     */
    public ReflectHelper call(String name) {
        try {
            Method method;
            try {
                method = object.getClass().getMethod(name);
            } catch (NoSuchMethodException e) {
                method = object.getClass().getDeclaredMethod(name);
            }
            method.setAccessible(true);
            return on(method.invoke(object));
        } catch (Exception e) {
            throw new IllegalStateException("call " + name + " failed", e);
        }
    }

    public Object get() {
        return object;
    }
}
