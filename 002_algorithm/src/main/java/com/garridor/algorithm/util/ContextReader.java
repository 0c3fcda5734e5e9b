/*
 * Reads values out of a nested tree of Maps, Lists, Gson objects and arrays, either by compiled
 * path or by a single top-level key. Path reads walk one node at a time and stop at the first
 * missing step. With caching on, each prefix's result is stored, so paths sharing a prefix skip
 * the repeated walk. The typed readers build on read or readName and convert the value found,
 * returning an empty Optional instead of throwing when the value is absent or of the wrong type.
 */
package com.garridor.algorithm.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ContextReader {
    private Object context = null;
    /**
     * Maps prefix text to the value found there, null included; entries are never removed, and
     * context can't change after construction.
     */
    private Map<String, Object> cache = null;

    public ContextReader(Object context) {
        initialize(context, false);
    }

    public ContextReader(Object context, boolean withCache) {
        initialize(context, withCache);
    }

    /**
     * Any container other than a Map or JsonObject yields null, which ends a path walk.
     */
    private static Object readFromDict(Object container, String name) {
        Object result = null;
        if (container instanceof Map) {
            result = ((Map)container).getOrDefault(name, null);
        } else if (container instanceof JsonObject) {
            result = ((JsonObject)container).get(name);
        }
        return result;
    }

    /**
     * Negative or out-of-range indexes and non-list containers yield null rather than throwing.
     */
    private static Object readFromList(Object container, int index) {
        Object result = null;
        if (index >= 0) {
            if (container instanceof List) {
                List inst = (List)container;
                result = index < inst.size() ? inst.get(index) : null;
            } else if (container instanceof JsonArray) {
                JsonArray inst = (JsonArray)container;
                result = index < inst.size() ? inst.get(index) : null;
            }
        }
        return result;
    }

    /**
     * An uncompilable path and a missing value both yield empty text, so callers test the result
     * with isBlank.
     */
    public static String getOrBlank(@NonNull ContextReader config, @NonNull String path) {
        String result = "";
        Optional<ContextPath> contextPath = ContextPath.compile(path);
        if (contextPath.isPresent()) {
            result = config.readAsString(contextPath.get()).orElse("");
        }
        return result;
    }

    public static String getOrBlank(@NonNull JsonObject config, @NonNull String path) {
        return getOrBlank(new ContextReader(config), path);
    }

    private void initialize(Object context, boolean withCache) {
        this.context = context;
        this.cache = withCache ? new HashMap<>() : null;
    }

    /**
     * A value of another type gives an empty Optional, the same as a missing value.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> read(ContextPath path, @NonNull Class<T> type) {
        T result = null;
        Optional value = read(path);
        if (value.isPresent() && type.isInstance(value.get())) {
            result = type.cast(value.get());
        }
        return Optional.ofNullable(result);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> readName(String name, @NonNull Class<T> type) {
        T result = null;
        // readName looks up only one top-level key; the name is not parsed as a path, and the
        // cache is not used.
        Optional value = readName(name);
        if (value.isPresent() && type.isInstance(value.get())) {
            result = type.cast(value.get());
        }
        return Optional.ofNullable(result);
    }

    public Optional read(ContextPath path) {
        if (context == null || path == null) {
            return Optional.empty();
        }
        Object value = context;
        for (int i = 0; i < path.size() && value != null; ++i) {
            String prefix = path.getPath(i);
            // ObjectUtils.NULL marks a missing cache entry, so a cached null is reused rather than
            // looked up again.
            Object cacheValue = this.cache != null ? this.cache.getOrDefault(prefix, ObjectUtils.NULL) : ObjectUtils.NULL;
            if (cacheValue == ObjectUtils.NULL) {
                ContextPathNode node = path.getNode(i);
                // INDEX nodes read lists and arrays, and every other node reads maps and objects;
                // for example, $['a'][1] on {"a":[5,6]} reads a and then 6.
                switch (node.getType()) {
                    case INDEX:
                        value = readFromList(value, node.getIndex());
                        break;
                    default:
                        value = readFromDict(value, node.getName());
                        break;
                }
                if (this.cache != null) {
                    this.cache.put(prefix, value);
                }
            } else {
                value = cacheValue;
            }
        }
        // A null at any step stops the loop, so a path that only partly matches returns empty.
        return Optional.ofNullable(value);
    }

    public Optional readName(String name) {
        Object result = null;
        if (context != null && !StringUtils.isBlank(name)) {
            result = readFromDict(context, name);
        }
        return Optional.ofNullable(result);
    }

    public Optional<String> readAsString(ContextPath path) {
        if (context == null || path == null) {
            return Optional.empty();
        }
        String result = null;
        Optional value = read(path);
        if (value.isPresent()) {
            // Gson primitives give their raw text, so the number 200 becomes 200 and a string
            // loses its quotes; any other object, such as a JsonObject, gives its toString text.
            if (value.get() instanceof JsonPrimitive) {
                JsonPrimitive primitive = (JsonPrimitive)value.get();
                result = primitive.getAsString();
            } else if (value.get() instanceof String) {
                result = (String)value.get();
            } else {
                result = value.get().toString();
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Same conversion as the path variant, applied to one top-level key.
     */
    public Optional<String> readAsString(String name) {
        if (context == null || StringUtils.isBlank(name)) {
            return Optional.empty();
        }
        String result = null;
        Optional value = readName(name);
        if (value.isPresent()) {
            if (value.get() instanceof JsonPrimitive) {
                JsonPrimitive primitive = (JsonPrimitive)value.get();
                result = primitive.getAsString();
            } else if (value.get() instanceof String) {
                result = (String)value.get();
            } else {
                result = value.get().toString();
            }
        }
        return Optional.ofNullable(result);
    }

    public Optional<Long> readAsLong(ContextPath path) {
        if (context == null || path == null) {
            return Optional.empty();
        }
        Long result = null;
        Optional value = read(path);
        if (value.isPresent()) {
            // Numeric primitives convert directly, while string primitives and Strings go through
            // StringUtilities.strToLong, whose empty result passes through; other values, such as
            // objects and arrays, give empty.
            if (value.get() instanceof JsonPrimitive) {
                JsonPrimitive primitive = (JsonPrimitive) value.get();
                if (primitive.isNumber()) {
                    result = primitive.getAsLong();
                } else {
                    result = StringUtilities.strToLong(primitive.getAsString()).orElse(null);
                }
            } else if (value.get() instanceof Number) {
                result = ((Number) value.get()).longValue();
            } else if (value.get() instanceof String) {
                result = StringUtilities.strToLong((String) value.get()).orElse(null);
            }
        }
        return Optional.ofNullable(result);
    }
}
