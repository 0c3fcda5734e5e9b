/*
 * Fills missing context entries from a configured map of defaults. initialize turns
 * option.default_values into a map and fails if it is absent. invoke then writes each default
 * whose key the context cannot read, and leaves present values unchanged.
 */
package com.garridor.algorithm.portal.operator;

import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetDefaultParameter extends Operator {
    private static final Logger log = LoggerFactory.getLogger(DslBuilder.class);

    @NonNull
    private static final ContextPath cp4OptionDefaultValues = ContextPath.compile("$['option']['default_values']").get();

    /**
     * Null until initialize reads the option; initialize fails unless it holds a map.
     */
    private Optional<Map> defaultValues = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config,
                              final ContextReader globalVar,
                              final Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls return at once after the first success.
        if (hasInitialized) return true;

        ContextReader contextReader = new ContextReader(config, true);

        // JsonUtils.jsonToMap gives the Optional checked next.
        contextReader.read(cp4OptionDefaultValues, JsonObject.class).ifPresent(x -> this.defaultValues = JsonUtils.jsonToMap(x, true));

        if (this.defaultValues == null || !this.defaultValues.isPresent()) {
            log.error("Invalid default values map {}", config);
            return false;
        }
        hasInitialized = true;
        return true;
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(final Context context) {
        if (!isInitialized()) {
            return false;
        }

        JsonObject resultJsonObject = new JsonObject();
        Map<String, Object> resultMap = Maps.newHashMap();
        // The only step with an effect; invoke returns true whether or not any default was
        // written.
        this.defaultValues.ifPresent(x -> add2ContextIfAbsence(x, context));

        return true;
    }

    private void add2ContextIfAbsence(final Map defaultValues,
                                      final Context context) {
        // A null or empty map leaves the context untouched.
        if (defaultValues == null || defaultValues.size() == 0) {
            return;
        }
        // Example: defaults {size:10, page:1}, with size already 20 in the context, write only
        // page=1. Each key serves both as the read key and as the write key.
        defaultValues.keySet().forEach(key -> {
            if (!context.read(key.toString()).isPresent()) {
                context.put(key.toString(), defaultValues.get(key));
            }
        });
    }
}
