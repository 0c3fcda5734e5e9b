/*
 * Turns a Context produced by the pipeline into a JSON response, picking each field through a path
 * from the adapter's "mapping" config and naming it with its output key. initialize fills
 * fieldsMapping once from the config. transform then reads each mapped path from the context and
 * converts each value it finds to a JSON tree. It also copies the operator time cost entry when
 * the context holds one.
 */
package com.garridor.algorithm.portal.adapter;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.OutputAdapter;
import com.garridor.algorithm.util.CommonConstant;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextPathMapping;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonOutputAdapter extends OutputAdapter {
    private static final Logger log = LoggerFactory.getLogger(CommonOutputAdapter.class);
    @NonNull
    private static final ContextPath mappingPath = ContextPath.compile("$['mapping']").get();

    /**
     * Maps each output key to a compiled path. isInitialized reports whether this map is
     * non-empty, so a config without a usable "mapping" leaves the adapter uninitialized and a
     * later initialize call tries again.
     */
    private final Map<String, ContextPath> fieldsMapping = Maps.newHashMap();

    @Override
    public boolean initialize(JsonObject config, ContextReader globalContext) {
        if (isInitialized()) {
            return true;
        }
        ContextReader reader = new ContextReader(config);
        Optional<JsonObject> mappingOptions = reader.read(mappingPath, JsonObject.class);
        if (!mappingOptions.isPresent()) {
            log.error("Missing mapping");
        } else {
            fieldsMapping.putAll(ContextPathMapping.jsonObjectToMapping(mappingOptions.get()));
            if (fieldsMapping.isEmpty()) {
                log.error("Invalid mapping {}", mappingOptions.get());
            }
        }
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return fieldsMapping.size() > 0;
    }

    @Override
    public Optional<JsonObject> transform(Context context) {
        JsonObject result = null;
        if (context != null) {
            JsonObject response = new JsonObject();
            // A missing path is skipped, and so is a value whose JSON tree is JSON null, so no
            // mapped field is ever written as an explicit null.
            fieldsMapping.forEach((outKey, contextPath) ->
                    context.read(contextPath).ifPresent(value -> {
                        JsonElement element = JsonUtils.toJsonTree(value);
                        if (!element.isJsonNull()) {
                            response.add(outKey, element);
                        }
                    }));
            // This entry is read by plain key rather than by a mapped path, and it is added after
            // the mapped fields. If a mapping also uses this key, the time cost replaces that
            // field, because JsonObject.add overwrites an existing member.
            context.read(CommonConstant.OPERATOR_TIME_COST_KEY)
                    .ifPresent(value -> response.add(
                            CommonConstant.OPERATOR_TIME_COST_KEY, JsonUtils.toJsonTree(value)));
            result = response;
        }

        // A null context gives an empty Optional; otherwise the result is a JsonObject, which may
        // be empty.
        return Optional.ofNullable(result);
    }
}
