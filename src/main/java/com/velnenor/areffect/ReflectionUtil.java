/*
 * Wraps Java reflection and package-context calls so each checked failure surfaces as an unchecked
 * ReflectionException carrying the original as its cause. ReflectiveEffectClient uses these in a
 * fixed order: open another package's context, load a class through that context's class loader,
 * look up methods, then invoke them.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ReflectionUtil {
    public static Class<?> loadClassByName(
            String name, boolean initialize, ClassLoader loader) {
        try {
            return Class.forName(name, initialize, loader);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Get a Method instance, searching the super classes too.
     * setAccessible(true) is always called on the found method.
     */
    public static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        // getDeclaredMethod needs an exact parameter-type match, so a method declared with Integer
        // is not found when int.class is asked for, and each miss moves the search one superclass
        // up.
        try {
            // Get a Method instance
            Method method = type.getDeclaredMethod(name, parameterTypes);
            // Enable the access even if not public
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            // Get other method that is defined in the super class
            Class<?> superClass = type.getSuperclass();
            if (superClass == null) {
                // Reached only once the hierarchy is exhausted, so the wrapped cause is the miss
                // from the topmost class searched.
                throw new ReflectionException(e);
            } else {
                return findMethod(superClass, name, parameterTypes);
            }
        }
    }

    public static Object invokeMethod(
            Object target, Method method, Object... arguments) {
        try {
            // A null target is ignored for static methods; an exception thrown by the invoked
            // method arrives as InvocationTargetException inside ReflectionException, while an
            // argument mismatch throws IllegalArgumentException unwrapped.
            return method.invoke(target, arguments);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    public static Object invokeStatic(
            Method method, Object... arguments) {
        return invokeMethod(null, method, arguments);
    }

    public static Object invokeStaticByName(
            Class<?> targetClass, String name, Object... arguments) {
        // Parameter types come from the runtime arguments, so with no arguments this finds the
        // no-argument method of that name, as in the getCoreVersion lookup.
        return invokeMethod(null, findMethod(
                targetClass, name, parameterTypesOf(arguments)), arguments);
    }

    /**
     * Boxed primitives map back to primitive types because varargs boxing hides them: passing 1
     * yields an Integer, which becomes int.class, so a method declared with an Integer parameter
     * cannot be matched this way.
     */
    private static Class<?>[] parameterTypesOf(Object... arguments) {
        Class<?>[] classes = new Class<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            Object arg = arguments[i];
            if (arg instanceof Byte) {
                classes[i] = byte.class;
            } else if (arg instanceof Short) {
                classes[i] = short.class;
            } else if (arg instanceof Integer) {
                classes[i] = int.class;
            } else if (arg instanceof Long) {
                classes[i] = long.class;
            } else if (arg instanceof Float) {
                classes[i] = float.class;
            } else if (arg instanceof Double) {
                classes[i] = double.class;
            } else if (arg instanceof Boolean) {
                classes[i] = boolean.class;
            } else if (arg instanceof Character) {
                classes[i] = char.class;
            } else {
                // String, other class instance
                classes[i] = arg.getClass();
            }
        }
        return classes;
    }

    public static Context createContextForPackage(
            Context context, String packageName) {
        try {
            // CONTEXT_INCLUDE_CODE gives the returned context a class loader for the other
            // package's code, and CONTEXT_IGNORE_SECURITY lets that code load where the platform
            // would otherwise refuse; the signature check in ReflectiveEffectClient runs before
            // this call.
            return context.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ReflectionException(e);
        }
    }

    public static Class<?> loadClassFor(
            String name, Context context) {
        // Loads without running static initializers; they run when the class is first used, such
        // as at the first static invoke.
        return loadClassByName(name, false, context.getClassLoader());
    }

}
