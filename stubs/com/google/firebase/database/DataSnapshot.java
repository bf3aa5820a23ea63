package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database, which can't be had here: the value of one node at
 * one moment.
 */
public class DataSnapshot {

    private final Map<String, Object> value;

    DataSnapshot(Map<String, Object> value) {
        this.value = value;
    }

    /**
     * Whether the node holds data.
     */
    public boolean exists() {
        return value != null;
    }

    /**
     * The node mapped onto a new bean: each value goes into the field of the same name,
     * numbers converted to the field's type. Keys the bean lacks are skipped, as Firebase does.
     */
    public <T> T getValue(Class<T> type) {
        // A node that does not exist fails here on the null map, where Firebase returns null.
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : value.entrySet()) {
                Field field;
                try {
                    field = type.getDeclaredField(entry.getKey());
                } catch (NoSuchFieldException e) {
                    continue;
                }
                Object v = entry.getValue();
                if (v instanceof Number) {
                    Class<?> t = field.getType();
                    Number n = (Number) v;
                    v = t == int.class || t == Integer.class ? (Object) n.intValue()
                            : t == long.class || t == Long.class ? (Object) n.longValue()
                            : t == double.class || t == Double.class ? (Object) n.doubleValue()
                            : t == float.class || t == Float.class ? (Object) n.floatValue() : v;
                }
                // setAccessible lets private fields be filled, which Firebase skips unless a
                // setter exists.
                field.setAccessible(true);
                field.set(bean, v);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't map the node onto " + type.getName(), e);
        }
    }
}
