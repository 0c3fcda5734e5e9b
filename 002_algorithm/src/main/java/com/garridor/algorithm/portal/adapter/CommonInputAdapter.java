/*
 * Copies selected fields of an incoming JSON request into a new Context, using a mapping of output
 * key to context path taken from the adapter config. initialize fills the shared fieldsMapping
 * once. transform then reads each mapped path from the input and stores any value it finds under
 * that path's key.
 */
package com.garridor.algorithm.portal.adapter;

import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.InputAdapter;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextPathMapping;
import com.garridor.algorithm.util.ContextReader;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonInputAdapter extends InputAdapter {
    private static final Logger log = LoggerFactory.getLogger(CommonInputAdapter.class);
    @NonNull
    private static final ContextPath mappingPath = ContextPath.compile("$['mapping']").get();

    /**
     * Maps each output key to a compiled path. A non-empty map is the only thing that marks the
     * adapter as initialized, so a missing or empty "mapping" leaves it uninitialized and a later
     * initialize call tries again.
     */
    private final Map<String, ContextPath> fieldsMapping = Maps.newHashMap();

    @Override
    public boolean initialize(JsonObject config, ContextReader globalContext) {
        // After a mapping has been loaded, later calls return true at once and keep that first
        // mapping, whatever config they pass.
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
    public Optional<Context> transform(JsonObject input) {
        Context result = null;
        if (input != null) {
            Context context = new Context();
            ContextReader reader = new ContextReader(input, true);
            // Paths that are absent in the input are skipped, so the Context holds only the keys
            // whose path matched.
            fieldsMapping.forEach((outKey, contextPath) ->
                    reader.read(contextPath).ifPresent(value -> context.put(outKey, value)));
            result = context;
        }

        // A null input gives an empty Optional; any non-null input gives a Context, which may have
        // no entries.
        return Optional.ofNullable(result);
    }
}
