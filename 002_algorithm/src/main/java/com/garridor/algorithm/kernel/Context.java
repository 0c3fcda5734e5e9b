/*
 * Holds one request's named values in a map and gives two ways to read them. One is by top-level
 * key with an optional type check, the other is by path through a ContextReader constructed over
 * the same map.
 */
package com.garridor.algorithm.kernel;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class Context {

    private final Map<String, Object> data = Maps.newHashMap();
    private final ContextReader reader = new ContextReader(data);

    public void put(String key, Object value) {
        // Empty keys and null values are dropped silently, so a later read of that key returns
        // empty.
        if (StringUtils.isNotEmpty(key) && null != value) {
            data.put(key, value);
        }
    }

    // To read with JsonPath
    public <T> Optional<T> read(ContextPath path, @NonNull Class<T> type) {
        return reader.read(path, type);
    }

    public Optional read(ContextPath path) {
        return reader.read(path);
    }

    public <T> Optional<T> read(String key, @NonNull Class<T> type) {
        final Optional value = read(key);
        // No conversion is attempted, so an Integer stored under a key and read as Long.class
        // yields empty.
        final T result = (value.isPresent() && type.isInstance(value.get())) ? type.cast(value.get()) : null;
        return Optional.ofNullable(result);
    }

    public Optional read(String key) {
        return Optional.ofNullable(StringUtils.isNotEmpty(key) ? data.get(key) : null);
    }

    public ContextReader getReader() {
        return reader;
    }

    public int size() {
        return data.size();
    }

    public JsonElement toJsonTree() {
        return JsonUtils.toJsonTree(data);
    }
}
