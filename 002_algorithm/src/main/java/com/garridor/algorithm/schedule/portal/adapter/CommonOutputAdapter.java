/*
 * Builds the response object from the finished context. Keys and ContextPaths come from
 * config['mapping'], and transform copies each resolved value under its key. The operators' cost
 * record is appended when one exists. Readiness is derived from the mapping being non-empty, not
 * from a separate flag.
 */
package com.garridor.algorithm.schedule.portal.adapter;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.schedule.framework.ContextListener;
import com.garridor.algorithm.schedule.framework.OutputAdapter;
import com.garridor.algorithm.util.CommonConstant;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextPathMapping;
import com.garridor.algorithm.util.ContextReader;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonOutputAdapter extends OutputAdapter {

    private static final Logger log = LoggerFactory.getLogger(CommonOutputAdapter.class);

    @NonNull
    private final static ContextPath mappingPath = ContextPath.compile("$['mapping']").get();

    private final Map<String, ContextPath> fieldsMapping = Maps.newHashMap();


    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar) {

        if (isInitialized())
            return true;

        ContextReader reader = new ContextReader(config);

        Optional<JsonObject> mappingOptions = reader.read(mappingPath, JsonObject.class);
        if (!mappingOptions.isPresent()) {
            log.error("Missing mapping");
        }
        else {
            fieldsMapping.putAll(ContextPathMapping.jsonObjectToMapping(mappingOptions.get()));
            if (fieldsMapping.isEmpty())
                log.error("Invalid mapping {}", mappingOptions.get());
        }

        // False whenever the mapping is missing or empty. Because isInitialized depends on the map
        // itself, a later call reads the config again.
        return isInitialized();
    }


    @Override
    public boolean isInitialized() {
        return fieldsMapping.size() > 0;
    }


    @Override
    public Optional<JsonObject> transform(ContextReader contextReader) {

        JsonObject response = new JsonObject();
        // Every mapped value must resolve. With three mappings and only two found, the sizes
        // differ and the method returns empty.
        fieldsMapping.forEach((outKey, contextPath) ->
                contextReader.read(contextPath, JsonElement.class).ifPresent(y -> response.add(outKey, y)));

        // must map successfully, or the result is null
        if (response.size() != fieldsMapping.size())
            return Optional.empty();

        // add operators' cost time, which the schedule keeps under context.__cost__
        contextReader.read(ContextListener.path4Cost, JsonElement.class).ifPresent(costTime ->
                response.add(CommonConstant.OPERATOR_TIME_COST_KEY, costTime));

        // response is never null at this point, so a present Optional is always returned here.
        return Optional.ofNullable(response);
    }
}
