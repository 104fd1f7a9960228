/*
 * Callers wrap one configuration map, read every key they understand through the typed accessors,
 * and then call rejectUnknownKeys so that any leftover key fails. That order matters because a key
 * counts as known only once it has been read, even when its value turned out to be absent. A null
 * map behaves like an empty one. The nullable accessors return null for absent or null values,
 * while the bounded integer accessor treats absence as an error.
 */
package com.norsavia.models.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Typed accessor over a loosely typed map of configuration values. The accessors convert and
 * validate the values, throwing {@link IllegalArgumentException} on the first bad value. Every
 * {@code raw} read records the key, which is what {@link #rejectUnknownKeys} and
 * {@link #unknownKeys} rely on.
 */
final class ConfigValues {
    private final Map<String, Object> values;
    /**
     * Insertion-ordered record of every key passed to raw, including keys missing from the map;
     * repeated reads collapse to one entry.
     */
    private final Set<String> consumed = new LinkedHashSet<>();

    ConfigValues(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * False for a null map, a missing key, or a key mapped to null; unlike the accessors, it does
     * not mark the key as consumed.
     */
    boolean has(String key) {
        return this.values != null && this.values.containsKey(key) && this.values.get(key) != null;
    }

    Object raw(String key) {
        // Recorded before the null check, so a read counts even when the map itself is null.
        this.consumed.add(key);
        return this.values == null ? null : this.values.get(key);
    }

    /**
     * Numbers must hold a whole value, so 3.0 yields 3 while 2.5 is rejected. Strings are trimmed
     * and parsed as decimal integers, so " 7 " gives 7 but "7.0" fails.
     */
    Integer integer(String key) {
        Object v = this.raw(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d != Math.rint(d)) {
                throw new IllegalArgumentException(key + " must be an integer");
            }
            return (int) d;
        }
        if (v instanceof String) {
            try {
                return Integer.valueOf(((String) v).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        throw new IllegalArgumentException(key + " must be an integer");
    }

    /**
     * Required, bounded integer: absence or null throws. Bounds are inclusive, so with min 1 and
     * max 10 both ends pass and 11 fails.
     */
    int integer(String key, int min, int max) {
        Integer v = this.integer(key);
        if (v == null) {
            throw new IllegalArgumentException(key + " is required");
        }
        if (v < min || v > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return v;
    }

    /**
     * Any Number converts via doubleValue. Trimmed strings go through Double.valueOf, which also
     * accepts forms such as "1e3" or "NaN".
     */
    Double number(String key) {
        Object v = this.raw(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.valueOf(((String) v).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        throw new IllegalArgumentException(key + " must be a number");
    }

    /**
     * Accepts a Boolean, or a trimmed, case-insensitive true/yes/false/no string; other types,
     * such as the number 1, are rejected.
     */
    Boolean bool(String key) {
        Object v = this.raw(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim().toLowerCase(Locale.ROOT);
            if ("true".equals(s) || "yes".equals(s)) {
                return Boolean.TRUE;
            }
            if ("false".equals(s) || "no".equals(s)) {
                return Boolean.FALSE;
            }
        }
        throw new IllegalArgumentException(key + " must be true or false");
    }

    /**
     * Never rejects: strings come back trimmed, and any other object comes back as its toString.
     */
    String string(String key) {
        Object v = this.raw(key);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return ((String) v).trim();
        }
        return v.toString();
    }

    /**
     * Accepts a List, an int[] (boxed into a list), or a single Number treated as a one-element
     * list. The count is checked before the entries, so an oversized list fails even when every
     * entry is valid. Entries must be whole Numbers within the inclusive bounds, and strings
     * inside the list are not parsed, unlike in integer.
     */
    int[] integers(String key, int min, int max, int maxCount) {
        Object v = this.raw(key);
        if (v == null) {
            return null;
        }
        List<?> list;
        if (v instanceof List) {
            list = (List<?>) v;
        } else if (v instanceof int[]) {
            List<Object> boxed = new ArrayList<>();
            for (int x : (int[]) v) {
                boxed.add(x);
            }
            list = boxed;
        } else if (v instanceof Number) {
            list = Arrays.asList(v);
        } else {
            throw new IllegalArgumentException(key + " must be an array of integers");
        }
        if (list.size() > maxCount) {
            throw new IllegalArgumentException(key + " can have at most " + maxCount + " entries");
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; ++i) {
            Object item = list.get(i);
            if (!(item instanceof Number) || ((Number) item).doubleValue() != Math.rint(((Number) item).doubleValue())) {
                throw new IllegalArgumentException(key + " must be an array of integers");
            }
            result[i] = ((Number) item).intValue();
            if (result[i] < min || result[i] > max) {
                throw new IllegalArgumentException(key + " entries must be between " + min + " and " + max);
            }
        }
        return result;
    }

    /**
     * Only a List is accepted, with no count limit and no string parsing; an empty list yields an
     * empty array rather than null.
     */
    double[] numbers(String key) {
        Object v = this.raw(key);
        if (v == null) {
            return null;
        }
        if (!(v instanceof List)) {
            throw new IllegalArgumentException(key + " must be an array of numbers");
        }
        List<?> list = (List<?>) v;
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; ++i) {
            Object item = list.get(i);
            if (!(item instanceof Number)) {
                throw new IllegalArgumentException(key + " must be an array of numbers");
            }
            result[i] = ((Number) item).doubleValue();
        }
        return result;
    }

    /** Resolves a string-or-index option against a fixed list; returns the matched index. */
    Integer option(String key, String[] options) {
        Object v = this.raw(key);
        if (v == null) {
            return null;
        }
        // Numeric values are truncated with intValue, so 1.9 selects index 1 before the range
        // check against options.length.
        if (v instanceof Number) {
            int idx = ((Number) v).intValue();
            if (idx < 0 || idx >= options.length) {
                throw new IllegalArgumentException(key + " must be one of " + Arrays.toString(options));
            }
            return idx;
        }
        // Other values match by normalized name, so "Two Words", "two-words" and "TWO_WORDS" all
        // match the same option; the first matching option wins.
        String want = ConfigValues.normalize(v.toString());
        for (int i = 0; i < options.length; ++i) {
            if (ConfigValues.normalize(options[i]).equals(want)) {
                return i;
            }
        }
        throw new IllegalArgumentException(key + " must be one of " + Arrays.toString(options));
    }

    /** Keys present in the value map that were never read through {@code raw}. */
    List<String> unknownKeys() {
        List<String> unknown = new ArrayList<>();
        if (this.values == null) {
            return unknown;
        }
        // The result follows the map's own key iteration order.
        for (String key : this.values.keySet()) {
            if (!this.consumed.contains(key)) {
                unknown.add(key);
            }
        }
        return unknown;
    }

    /**
     * Call this only after every accessor has run. The argument is used only in the message, so
     * "model" gives "Unknown model keys: [foo]".
     */
    void rejectUnknownKeys(String what) {
        List<String> unknown = this.unknownKeys();
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Unknown " + what + " keys: " + unknown);
        }
    }

    /**
     * Lowercases with the root locale and strips spaces, hyphens and underscores; option applies
     * it to both sides of the comparison.
     */
    static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "").replace("_", "");
    }
}
