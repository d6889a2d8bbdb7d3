// Stand-in helper for the Firebase Realtime Database (com.google.firebase.database): the value tree, its key
// order and the mapping between Java objects and stored values. Tree maps are never changed once built; a write
// copies the maps along its path, so snapshots can share them.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Values {
    private Values() { }

    /** Keys that are 32-bit integers come first, in numeric order; the others follow as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean ia = isInt(a), ib = isInt(b);
        if (ia && ib) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    };

    private static boolean isInt(String s) {
        if (!s.matches("0|-?[1-9][0-9]{0,9}")) return false;
        long n = Long.parseLong(s);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE;
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    static String[] join(String[] a, String[] b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static Object nodeAt(Object node, String[] path, int from) {
        for (int i = from; i < path.length && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path[i]) : null;
        }
        return node;
    }

    /** Returns node with the value at path[i..] replaced (null deletes); the same node if nothing changed. */
    @SuppressWarnings("unchecked")
    static Object setAt(Object node, String[] path, int i, Object value) {
        if (i == path.length) return Objects.equals(node, value) ? node : value;
        Map<String, Object> old = node instanceof Map ? (Map<String, Object>) node : null;
        Object child = old == null ? null : old.get(path[i]);
        Object changed = setAt(child, path, i + 1, value);
        if (changed == child) return node;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (old != null) copy.putAll(old);
        if (changed == null) copy.remove(path[i]); else copy.put(path[i], changed);
        return copy.isEmpty() ? null : copy;
    }

    /** Turns a value given to a write into tree form: Long, Double, Boolean, String or a sorted map. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // Here the server timestamp is the client clock at the time of the write; the real
            // database fills it in on the server.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : m.entrySet()) put(out, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) put(out, String.valueOf(i++), o);
        } else {
            for (Field f : v.getClass().getFields()) {
                if (!mapped(f)) continue;
                try {
                    put(out, f.getName(), f.get(v));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(Map<String, Object> out, String key, Object value) {
        Object c = normalize(value);
        if (c != null) out.put(key, c);
    }

    private static boolean mapped(Field f) {
        int m = f.getModifiers();
        return !Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic() && !f.isAnnotationPresent(Exclude.class);
    }

    /** A plain copy of a tree value (maps become LinkedHashMaps in their order). */
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> c) {
        return (T) convert(v, (Type) c);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Type type) {
        if (v == null) return null;
        Class<?> c = rawClass(type);
        // Unlike Firebase, which can hand back a List for a map whose keys are mostly small
        // integers, this always gives a map copy.
        if (c == Object.class) return copy(v);
        if (c == String.class && v instanceof String) return v;
        if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
        }
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (Map.class.isAssignableFrom(c)) return copy(v);
            if (c == List.class || c == Collection.class || c == ArrayList.class) {
                Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
                List<Object> out = new ArrayList<>();
                for (Object o : m.values()) out.add(convert(o, item));
                return out;
            }
            // Only public, non-final fields are set here; Firebase's mapper also uses getters and
            // setters.
            if (!c.isPrimitive() && !c.isInterface() && !c.getName().startsWith("java.")) return toObject(m, c);
        }
        // Failed conversions throw IllegalArgumentException in this stub, where Firebase throws
        // DatabaseException.
        throw new IllegalArgumentException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof ParameterizedType) t = ((ParameterizedType) t).getRawType();
        return t instanceof Class ? (Class<?>) t : Object.class;
    }

    /** Public fields by name; absent keys keep the field's initial value, extra keys are ignored. */
    private static Object toObject(Map<String, Object> m, Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object o = k.newInstance();
            for (Field f : c.getFields()) {
                if (mapped(f) && !Modifier.isFinal(f.getModifiers()) && m.containsKey(f.getName())) {
                    f.set(o, convert(m.get(f.getName()), f.getGenericType()));
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map a value to " + c.getName(), e);
        }
    }

    /** orderByChild order: missing values, then booleans, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
