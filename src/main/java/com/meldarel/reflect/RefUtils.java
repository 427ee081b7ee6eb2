/*
 * Looks up a method by name and by the runtime classes of the arguments, then calls it with access
 * checks turned off. The lookup starts at a class and walks up through its superclasses.
 * findMethod does the lookup and uses fits to decide whether each argument suits a parameter. fits
 * relies on box, which maps a primitive parameter type to its wrapper so that an Integer argument
 * can match an int. callMethod joins lookup and call, and turns every failure into a printed stack
 * trace and a null result.
 */
package com.meldarel.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Finds and calls methods by name and argument values, whatever the access of the class that
 * declares them.
 */
public class RefUtils {

	/**
	 * The method of that name declared in clazz or a superclass whose parameters take args, or
	 * null. null fits any non-primitive parameter, and a boxed value fits its primitive type.
	 */
	public static Method findMethod(Class<?> clazz, String name, Object... args) {
		// Methods declared in the subclass are searched before those of its parents, so the lowest
		// matching declaration wins. Only superclasses are walked, so methods that exist only in
		// interfaces are never found.
		for (; clazz != null; clazz = clazz.getSuperclass()) {
			// getDeclaredMethods has no fixed order, so when two overloads both fit, such as
			// foo(Object) and foo(String) with a String argument, which one is returned is not
			// fixed.
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Calls the method that findMethod gives, returning its result (null for void). A missing
	 * method, or an exception from the call, is printed and gives null.
	 */
	public static Object callMethod(Object obj, String name, Object... args) {
		// A null obj throws NullPointerException here rather than giving null.
		Method method = findMethod(obj.getClass(), name, args);
		if (method == null) {
			// The exception is built only to print a trace naming the class and method, and it is
			// never thrown.
			new NoSuchMethodException(obj.getClass().getName() + "." + name).printStackTrace();
			return null;
		}
		try {
			// Without this, invoke rejects private methods and members of anonymous or non-public
			// classes with IllegalAccessException.
			method.setAccessible(true);
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			// Prints what the called method itself threw, not the reflective wrapper.
			e.getCause().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument fails only a primitive parameter, and a non-null one must be an
			// instance of the boxed parameter type. For example, (2, null) fits (int, String).
			// There is no widening, so an Integer never fits a long parameter.
			if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == char.class) {
			return Character.class;
		}
		// Only void.class can reach this line, since the other eight primitives return above.
		return Void.class;
	}
}
