// Part of the Firebase Realtime Database stand-in (see FirebaseDatabase): turns the app's values into
// the tree's form and back. An object is stored as a map of its public fields and public getters
// (getX and isX become "x"), leaving out what carries @Exclude; it is read back through its
// no-argument constructor, its setters and public fields.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

class ClassMapper {

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) ? (Object) (long) number : (Object) number;
        }
        Map<String, Object> node = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys are turned into strings here, whereas Firebase's own mapper rejects
                    // maps whose keys are not strings.
                    put(node, String.valueOf(entry.getKey()), toTree(entry.getValue()));
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                        put(node, field.getName(), toTree(field.get(value)));
                    }
                }
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix > 0 && name.length() > prefix && method.getParameterTypes().length == 0
                            && method.getDeclaringClass() != Object.class
                            && !Modifier.isStatic(method.getModifiers())
                            && !method.isAnnotationPresent(Exclude.class)) {
                        String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
                        put(node, property, toTree(method.invoke(value)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't store " + value.getClass().getName() + ": " + e);
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object value, Class<T> type) {
        if (value instanceof Map && type != Object.class && !Map.class.isAssignableFrom(type)) {
            return toObject((Map<String, Object>) value, type);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == float.class || type == Float.class) {
                return (T) Float.valueOf(number.floatValue());
            }
            if (type == double.class || type == Double.class) {
                return (T) Double.valueOf(number.doubleValue());
            }
            if (type == int.class || type == Integer.class) {
                return (T) Integer.valueOf(number.intValue());
            }
        }
        return (T) value;
    }

    private static <T> T toObject(Map<String, Object> node, Class<T> type) {
        try {
            T object = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                String key = entry.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                boolean set = false;
                for (Method method : type.getMethods()) {
                    if (!set && method.getName().equals(setter) && method.getParameterTypes().length == 1
                            && !method.isAnnotationPresent(Exclude.class)) {
                        method.invoke(object, fromTree(entry.getValue(), method.getParameterTypes()[0]));
                        set = true;
                    }
                }
                // A key with neither a setter nor a public field is dropped silently here, whereas
                // Firebase's mapper logs a warning naming it.
                if (!set) {
                    for (Field field : type.getFields()) {
                        if (field.getName().equals(key) && !Modifier.isStatic(field.getModifiers())
                                && !field.isAnnotationPresent(Exclude.class)) {
                            field.set(object, fromTree(entry.getValue(), field.getType()));
                        }
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read " + type.getName() + ": " + e);
        }
    }
}
