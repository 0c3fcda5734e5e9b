/*
 * Turns a raw input object into a flat context for the schedule. initialize loads a map from
 * output key to ContextPath out of config['context_mapping'] and a list of required keys out of
 * config['must_have'], and rejects the config if either ends up empty. transform then copies the
 * value at each path into a new object under its key. It returns that object only when every
 * required key was filled.
 */
package com.garridor.algorithm.schedule.portal.adapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.schedule.framework.InputAdapter;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextPathMapping;
import com.garridor.algorithm.util.ContextReader;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonInputAdapter extends InputAdapter {

    private static final Logger log = LoggerFactory.getLogger(CommonInputAdapter.class);

    @NonNull
    private final static ContextPath mappingPath = ContextPath.compile("$['context_mapping']").get();

    /**
     * Output keys that transform must fill. Only primitive elements of must_have are added, as
     * their string form.
     */
    @NonNull
    private final List<String> mustHaveFields = Lists.newArrayList();
    private final Map<String, ContextPath> fieldsMapping = Maps.newHashMap();

    private boolean hasInitialized = false;


    public CommonInputAdapter() {

    }

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar) {

        // A call after success returns at once, so the mapping and required lists are not appended
        // to a second time.
        if (isInitialized())
            return true;

        ContextReader configReader = new ContextReader(config);

        Optional<JsonObject> mappingOptions = configReader.read(mappingPath, JsonObject.class);
        if (!mappingOptions.isPresent()) {
            log.error("Missing mapping in configuration: {}", config);
            return false;
        }
        fieldsMapping.putAll(ContextPathMapping.jsonObjectToMapping(mappingOptions.get()));

        if (fieldsMapping.isEmpty()) {
            log.error("Invalid mapping in configuration: {}", config);
            return false;
        }

        configReader.readName("must_have", JsonArray.class).ifPresent(x ->
            x.forEach(i -> {
                // Objects, arrays and nulls inside must_have are skipped, so ["uid", {}] yields
                // just uid.
                if (i.isJsonPrimitive())
                    mustHaveFields.add(i.getAsString());
            }));

        if (mustHaveFields.isEmpty()) {
            log.error("Invalid must_have in configuration: {}", config);
            return false;
        }

        this.hasInitialized = true;
        return isInitialized();
    }


    @Override
    public boolean isInitialized() {
        return this.hasInitialized;
    }


    @Override
    public Optional<JsonObject> transform(JsonObject input) {

        JsonObject  result = null;

        JsonObject context = new JsonObject();
        ContextReader reader = new ContextReader(input, true);

        // A path that does not resolve leaves its key absent rather than null. For example,
        // mapping {"uid": "$['user']['id']"} applied to input without user.id gives no uid key.
        fieldsMapping.forEach((outKey, contextPath) ->
                reader.read(contextPath, JsonElement.class).ifPresent(value -> context.add(outKey, value)));

        // With must_have ["uid"], the example above fails this test and transform returns empty.
        // Mapped keys that are not required may still be missing from the result.
        if (mustHaveFields.stream().allMatch(context::has))            // check requires
            result = context;

        return Optional.ofNullable(result);
    }
}
