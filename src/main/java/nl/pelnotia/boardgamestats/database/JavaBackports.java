/*
 * Static helpers that give the behaviour of String.join, List.of, Map.entry, Map.of and
 * String.isBlank, with the same null and duplicate rules.
 */
package nl.pelnotia.boardgamestats.database;

import java.util.Objects;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Backports of collection and string helpers from newer Java versions.
 */

public final class JavaBackports {

    /**
     * A null delimiter is rejected at once. An empty iterable gives an empty string, and
     * StringBuilder appends a null element as 'null'.
     */
    public static String join(CharSequence delimiter,
                              Iterable<? extends CharSequence> elements) {
        if (delimiter == null) {
            throw new NullPointerException("delimiter");
        }
        StringBuilder sb = new StringBuilder();
        Iterator<? extends CharSequence> it = elements.iterator();
        if (it.hasNext()) {
            sb.append(it.next());
        }
        while (it.hasNext()) {
            sb.append(delimiter);
            sb.append(it.next());
        }
        return sb.toString();
    }

    public static List listOf(Object e1, Object e2) {
        return listOf(new Object[] { e1, e2 });
    }

    public static List listOf(Object e1, Object e2, Object e3, Object e4, Object e5) {
        return listOf(new Object[] { e1, e2, e3, e4, e5 });
    }

    /**
     * Every element must be non-null, or requireNonNull throws. The returned list cannot be
     * modified.
     */
    public static List listOf(Object[] elements) {
        List<Object> out = new ArrayList<Object>(elements.length);
        for (Object element : elements) {
            out.add(Objects.requireNonNull(element));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Both key and value must be non-null, and the entry cannot be changed.
     */
    public static Map.Entry<?, ?> entryOf(Object key, Object value) {
        return new AbstractMap.SimpleImmutableEntry<>(
                Objects.requireNonNull(key),
                Objects.requireNonNull(value));
    }

    public static Map mapOf(Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4, Object k5, Object v5) {
        return mapOf(new Map.Entry[] { new AbstractMap.SimpleEntry(k1, v1), new AbstractMap.SimpleEntry(k2, v2), new AbstractMap.SimpleEntry(k3, v3), new AbstractMap.SimpleEntry(k4, v4), new AbstractMap.SimpleEntry(k5, v5) });
    }

    /**
     * Keys and values must be non-null, and a repeated key throws IllegalArgumentException naming
     * that key. The five-pair overload builds entries that are checked here.
     */
    public static Map mapOf(Map.Entry[] entries) {
        Map<Object, Object> out = new HashMap<>(entries.length);
        for (Map.Entry entry : entries) {
            Object key = Objects.requireNonNull(entry.getKey());
            Object value = Objects.requireNonNull(entry.getValue());
            Object previousValue = out.put(key, value);
            if (previousValue != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Steps by code point, so a surrogate pair is tested as one character. An empty string counts
     * as blank, and a null string throws.
     */
    public static boolean isBlank(String in) {
        int length = in.length();
        for (int offset = 0; offset < length; ) {
            int codePoint = in.codePointAt(offset);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }
}
