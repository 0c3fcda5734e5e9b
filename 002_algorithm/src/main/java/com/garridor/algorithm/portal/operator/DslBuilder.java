/*
 * Renders one DSL string per entity found in the context, using a Mustache-style template from the
 * config, and stores the list of results. initialize reads the entities key, the output key and
 * the template, and obtains a JsonMustacheRender for the template from GlobalResource; all four
 * steps must succeed. invoke accepts a list or JSON array of entities, or a single map or JSON
 * object treated as a list of one. Each entity is converted to a Map and rendered by entities2Dsl,
 * and the text is passed through JsonSanitizer.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.json.JsonSanitizer;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.JsonMustacheRender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DslBuilder extends Operator {
    private static final Logger log = LoggerFactory.getLogger(DslBuilder.class);
    @NonNull
    private static final ContextPath cp4OptionTemplate = ContextPath.compile("$['option']['template']").get();
    @NonNull
    private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['entities']").get();
    @NonNull
    private static final ContextPath cp4OutputDsl = ContextPath.compile("$['output']['dsl']").get();

    private String template = null;
    private JsonMustacheRender render = null;
    private String inputEntities = null;
    private String outputDsl = null;
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config, final ContextReader globalContext, final Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEntities).ifPresent(x -> inputEntities = x);
        // Each setting is checked right after it is read, so the log names the first missing one
        // and the later settings are not read.
        if (StringUtils.isEmpty(inputEntities)) {
            log.error("Invalid input.entities in {}", config);
            return false;
        }
        contextReader.readAsString(cp4OutputDsl).ifPresent(x -> outputDsl = x);
        if (StringUtils.isEmpty(outputDsl)) {
            log.error("Invalid output.dsl in {}", config);
            return false;
        }
        contextReader.readAsString(cp4OptionTemplate).ifPresent(x -> template = x);
        if (StringUtils.isEmpty(template)) {
            log.error("Invalid option.template in {}", config);
            return false;
        }
        // The template text is wrapped in a JsonPrimitive to act as the resource config. An empty
        // result from getOrCreate makes initialize fail.
        render = GlobalResource.getOrCreate(JsonMustacheRender.class, new JsonPrimitive(template)).orElse(null);
        if (render == null) {
            log.error("Failed to initialize JsonMustacheRender with {}", template);
            return false;
        }

        hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(final Context context) {
        if (!isInitialized()) {
            log.error("DslBuilder has not been initialized");
            return false;
        }

        // Extract entities to list
        Optional value = context != null ? context.read(inputEntities) : Optional.empty();
        // A null context also ends here, because its read is replaced by an empty Optional.
        if (!value.isPresent()) {
            log.error("Missing {} in context", inputEntities);
            return false;
        }
        List<Object> entitiesList = new ArrayList<>();
        // For example, a JsonArray of two objects yields two items and, later, two DSL strings in
        // the same order, while a single JsonObject yields one. Elements of a list or array are
        // not type-checked here; entities2Dsl rejects any that are not a Map or a JsonObject.
        if (value.get() instanceof List) {
            ((List) value.get()).forEach(entitiesList::add);
        } else if (value.get() instanceof JsonArray) {
            ((JsonArray) value.get()).forEach(entitiesList::add);
        } else if (value.get() instanceof Map || value.get() instanceof JsonObject) {
            entitiesList.add(value.get());
        } else {
            log.error("Invalid type of inputEntities {}", value.get());
            return false;
        }

        // Build dsl list
        List<String> dslList = new ArrayList<>();
        for (Object item : entitiesList) {
            Optional<String> dsl = entities2Dsl(item);
            if (!dsl.isPresent()) {
                // Stop dsl building if fail to render for one item of entitiesList
                log.error("Failed to render dsl with item {}", item);
                return false;
            }
            // JsonSanitizer turns the rendered text into well-formed JSON text, so a template that
            // produces JSON-like output still gives parseable strings.
            dslList.add(JsonSanitizer.sanitize(dsl.get()));
        }
        // The list is written only after every item has rendered, so any failure leaves the output
        // key unset.
        context.put(outputDsl, dslList);

        return true;
    }

    /**
     * Returns empty for any value that is not a Map or JsonObject, or when jsonToMap yields
     * nothing, and either case makes invoke fail.
     */
    private Optional<String> entities2Dsl(Object value) {
        Map parameters = null;
        if (value instanceof Map) {
            parameters = (Map) value;
        } else if (value instanceof JsonObject) {
            parameters = JsonUtils.jsonToMap((JsonObject) value, true).orElse(null);
        } else {
            log.error("Entities specified by {} should be instance of map or JsonObject", inputEntities);
        }
        
        return parameters != null ? render.execute(parameters) : Optional.empty();
    }
}
