/*
 * Turns a JSON object of key-to-path-string entries into compiled paths, all or nothing. An empty
 * key, or a value that gives no string or fails to compile, clears the map and stops the loop, so
 * an empty result means either failure or empty input.
 */
package com.garridor.algorithm.util;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ContextPathMapping {

    public static Map<String, ContextPath> jsonObjectToMapping(JsonObject mappingOptions) {
        Map<String, ContextPath> mapping = Maps.newHashMap();
        for (Map.Entry<String, JsonElement> kv : mappingOptions.entrySet()) {
            final Optional<String> str = JsonUtils.getAsString(kv.getValue());
            final Optional<ContextPath> contextPath = str.isPresent() ? ContextPath.compile(str.get()) : Optional.empty();

            if (StringUtils.isEmpty(kv.getKey()) || !contextPath.isPresent()) {
                mapping.clear();
                break;
            }
            mapping.put(kv.getKey(), contextPath.get());
        }
        return mapping;
    }
}
