// A replacement for the Firebase Realtime Database DataSnapshot: an unchanging copy of the data at a location
// (children in query order for a query), read back as plain values or into model classes.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String seg : FirebaseDatabase.segments(path)) v = v instanceof Map ? ((Map<?, ?>) v).get(seg) : null;
        return new DataSnapshot(ref.child(path), v);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.cast(value).entrySet()) out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return out;
    }

    /** String, Long, Double, Boolean, Map<String, Object>, or a List when the keys are array indexes (as Firebase does), or null. */
    public Object getValue() {
        return plain(value, true);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    private static Object plain(Object v, boolean arrays) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> map = FirebaseDatabase.cast(v);
        int max = -1;
        for (String k : map.keySet()) {
            Integer i = FirebaseDatabase.intKey(k);
            max = i == null || i < 0 || max == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(max, i);
        }
        if (arrays && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i)), true));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue(), true));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> type) {
        if (v == null) return null;
        if (type == Object.class) return (T) plain(v, true);
        if (type == String.class || type == Boolean.class || type == boolean.class) {
            Class<?> want = type == String.class ? String.class : Boolean.class;
            if (!want.isInstance(v)) throw failed(v, type);
            return (T) v;
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (!(v instanceof Number)) throw failed(v, type);
            Number n = (Number) v;
            if (type == Long.class || type == long.class) return (T) (Long) n.longValue();
            // Out-of-range Longs wrap silently through intValue here, whereas the real mapper
            // throws a DatabaseException for values outside the 32-bit range.
            if (type == Integer.class || type == int.class) return (T) (Integer) n.intValue();
            if (type == Double.class || type == double.class) return (T) (Double) n.doubleValue();
            if (type == Float.class || type == float.class) return (T) (Float) n.floatValue();
            if (type == Short.class || type == short.class) return (T) (Short) n.shortValue();
            throw failed(v, type);
        }
        if (Map.class.isAssignableFrom(type)) {
            if (!(v instanceof Map)) throw failed(v, type);
            return (T) plain(v, false);
        }
        if (Collection.class.isAssignableFrom(type)) {
            Object p = plain(v, true);
            if (p instanceof Map) p = new ArrayList<>(((Map<?, ?>) p).values());
            if (!(p instanceof List)) throw failed(v, type);
            return (T) p;
        }
        if (type.isEnum()) {
            if (!(v instanceof String)) throw failed(v, type);
            // An unknown constant name throws Enum.valueOf's IllegalArgumentException, whereas the
            // real mapper throws a DatabaseException.
            return (T) Enum.valueOf(type.asSubclass(Enum.class), (String) v);
        }
        if (!(v instanceof Map)) throw failed(v, type);
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T bean = c.newInstance();
            for (Map.Entry<String, Object> e : FirebaseDatabase.cast(v).entrySet()) setProperty(bean, e.getKey(), e.getValue());
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot make " + type.getName() + ": " + e);
        }
    }

    /** A setter named after the property (setPhoto_url for photo_url), else a field of that name; unknown properties are skipped. */
    private static void setProperty(Object bean, String name, Object v) throws ReflectiveOperationException {
        // The real mapper logs a warning for each property it cannot place, while this code passes
        // over such properties without any notice.
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
                    && FirebaseDatabase.propertyName(m.getName().substring(3)).equals(name)) {
                m.invoke(bean, convert(v, m.getParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // Private and other non-public fields are also set through setAccessible, whereas the
            // real mapper fills only public fields and setters.
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(bean, convert(v, f.getType()));
                    return;
                }
            }
        }
    }

    private static DatabaseException failed(Object v, Class<?> type) {
        String from = v instanceof Map ? "java.util.Map" : v.getClass().getName();
        return new DatabaseException("Failed to convert value of type " + from + " to " + type.getName());
    }
}
