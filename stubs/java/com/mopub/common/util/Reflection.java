/*
 * Stand-in for MoPub's reflection helper (com.mopub.common.util.Reflection of
 * com.mopub:mopub-sdk), which no registry here serves.
 */
package com.mopub.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Reflection {

    public static class MethodBuilder {
        private final Object instance;
        private final String methodName;
        private Class<?> clazz;
        private boolean isAccessible;
        private boolean isStatic;
        private final List<Class<?>> parameterClasses = new ArrayList<>();
        private final List<Object> parameters = new ArrayList<>();

        public MethodBuilder(Object instance, String methodName) {
            this.instance = instance;
            this.methodName = methodName;
            this.clazz = instance != null ? instance.getClass() : null;
        }

        public <T> MethodBuilder addParam(Class<T> clazz, T parameter) {
            parameterClasses.add(clazz);
            parameters.add(parameter);
            return this;
        }

        public MethodBuilder setAccessible() {
            isAccessible = true;
            return this;
        }

        public MethodBuilder setStatic(Class<?> clazz) {
            isStatic = true;
            this.clazz = clazz;
            return this;
        }

        public Object execute() throws Exception {
            // Looks the method up only on the exact class, so an inherited method throws
            // NoSuchMethodException here, unlike MoPub, which also searches superclasses.
            Method method = clazz.getDeclaredMethod(methodName, parameterClasses.toArray(new Class<?>[0]));
            if (isAccessible) {
                method.setAccessible(true);
            }
            return method.invoke(isStatic ? null : instance, parameters.toArray());
        }
    }
}
