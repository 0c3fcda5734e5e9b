/*
 * Splits an Elasticsearch multi-search response into one result entry per query id. initialize
 * reads the context key of the response, a context path locating the list of query ids and three
 * output names. invoke reads the id list and the response's 'responses' array, pairs id i with
 * response i, and turns each response's hits into a JsonArray of their '_source' objects. Each
 * pair becomes a map from the configured key name to the id as a Long and from the value name to
 * that array; the list of maps is stored in the context. initialize must succeed before invoke.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : extract the results of multiple queries from an ES multi-search response, keyed by query id.
 */
public class EsMultiSearchResultExtractor extends Operator {
    private static final Logger log = LoggerFactory.getLogger(EsMultiSearchResultExtractor.class);

    @NonNull private static final ContextPath cp4InputEsResultName = ContextPath
        .compile("$['input']['esResultName']").get();

    /**
     * Config value is itself a path, compiled at initialize and evaluated against the context in
     * invoke to fetch the query ids.
     */
    @NonNull private static final ContextPath cp4OptionQueryKeyPath = ContextPath
        .compile("$['option']['queryKeyPath']").get();

    @NonNull private static final ContextPath cp4OutputResourceGroupSearchResultName = ContextPath
        .compile("$['output']['resourceGroupSearchResultName']").get();
    @NonNull private static final ContextPath cp4OutputInnerKeyName = ContextPath
        .compile("$['output']['innerKeyName']").get();
    @NonNull private static final ContextPath cp4OutputInnerValueName = ContextPath
        .compile("$['output']['innerValueName']").get();

    /**
     * Points at the array of per-query responses inside a multi-search response.
     */
    @NonNull private static final ContextPath cp4EsMultiResultPath = ContextPath
        .compile("$['responses']").get();
    /**
     * Relative path applied to each single response, not to the whole multi-search response.
     */
    @NonNull private static final ContextPath cp4EsMultiResultInnerHitPath = ContextPath
        .compile("$['hits']['hits']").get();


    private String inputEsResultName = null;

    /**
     * Null means the config key was absent and an empty Optional means the path failed to compile;
     * initialize rejects both.
     */
    private Optional<ContextPath> optionQueryKeyPath = null;

    private String outputResourceGroupSearchResultName = null;
    private String outputInnerKeyName = null;
    private String outputInnerValueName = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEsResultName).ifPresent(x -> inputEsResultName = x);
        // The compile result is kept as an Optional and checked after the string fields.
        contextReader.readAsString(cp4OptionQueryKeyPath).ifPresent(x -> optionQueryKeyPath = ContextPath.compile(x));
        contextReader.readAsString(cp4OutputResourceGroupSearchResultName).ifPresent(x -> outputResourceGroupSearchResultName = x);
        contextReader.readAsString(cp4OutputInnerKeyName).ifPresent(x -> outputInnerKeyName = x);
        contextReader.readAsString(cp4OutputInnerValueName).ifPresent(x -> outputInnerValueName = x);

        if (StringUtils.isAnyEmpty(inputEsResultName, outputResourceGroupSearchResultName, outputInnerKeyName, outputInnerValueName)) {
            log.error("EsMultiSearchResultExtractor.initialize: None of "
                      + "(esResultName, resourceGroupSearchResultName, innerKeyName, innerValueName) should be empty/null");
            return false;
        }

        if (optionQueryKeyPath == null || !optionQueryKeyPath.isPresent()) {
            log.error("EsMultiSearchResultExtractor.initialize: optionQueryKeyPath shouldn't be empty/null");
            return false;
        }

        hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() { return hasInitialized; }

    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("EsMultiSearchResultExtractor has not been initialized");
            return false;
        }

        // The ids must be in the same order as the queries, since entries are paired by position
        // only.
        Optional<List> resourceGroupIdList = context.read(optionQueryKeyPath.get(), List.class);
        if (!resourceGroupIdList.isPresent()) { log.error("EsMultiSearchResultExtractor: resourceGroupIdList not found"); return false; }

        Optional<JsonObject> inputEsResult = context.read(inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) { log.error("EsMultiSearchResultExtractor: inputEntities not found"); return false; }

        ContextReader cp4EsResult = new ContextReader(inputEsResult.get(), false);
        // Missing 'responses' ends the call with false and no output written, logged at info
        // level.
        Optional<JsonArray> multResultList = cp4EsResult.read(cp4EsMultiResultPath,  JsonArray.class);
        if (!multResultList.isPresent()) {
            log.info("EsMultiSearchResultExtractor: multResultList ES result");
            return false;
        }

        // Example: three ids and two responses returns false without writing any output.
        if (multResultList.get().size() != resourceGroupIdList.get().size()) {
            log.info("EsMultiSearchResultExtractor: multResultList.size() !=  resourceGroupIdList.size()");
            return false;
        }

        List<Map> resourceGroupSearchResult = new ArrayList<>();
        for (int ind = 0; ind < resourceGroupIdList.get().size(); ind++) {
            // The id goes through its string form, so 42 or "42" both give 42L; text such as
            // "42.0" or "abc" makes Long.valueOf throw NumberFormatException, which invoke does
            // not catch.
            Long key = Long.valueOf(String.valueOf(resourceGroupIdList.get().get(ind)));
            // getAsJsonObject throws if a response element is not a JSON object.
            JsonObject oneSearchResult = multResultList.get().get(ind).getAsJsonObject();
            ContextReader cr4OneSearchResult = new ContextReader(oneSearchResult, false);
            Optional<JsonArray> oneResultHitsList = cr4OneSearchResult.read(cp4EsMultiResultInnerHitPath, JsonArray.class);
            // A response without hits still yields an entry with an empty array, so the output
            // always has one entry per id.
            if (!oneResultHitsList.isPresent()) {
                resourceGroupSearchResult.add(
                    new HashMap<String, Object>() {
                        { put(outputInnerKeyName, key);
                          put(outputInnerValueName, new JsonArray());
                        }
                    }
                );
            } else {
                JsonArray groupResourceList = new JsonArray();
                // Each hit must be a JSON object; hits lacking '_source' are skipped, so the array
                // can be shorter than the hit list.
                oneResultHitsList.get().forEach(hit -> {
                    JsonObject source = ((JsonObject) hit).getAsJsonObject("_source");
                    if (null != source) groupResourceList.add(source);
                });
                resourceGroupSearchResult.add(new HashMap<String, Object>() {
                    {
                        put(outputInnerKeyName, key);
                        put(outputInnerValueName, groupResourceList);
                    }
                });
            }
        }

        // Output order follows the id list; this is the only write to the context.
        context.put(outputResourceGroupSearchResultName, resourceGroupSearchResult);

        return true;
    }
}
