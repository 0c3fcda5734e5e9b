/*
 * Splits an Elasticsearch multi-search response into one result per group id, where the ids come
 * from a list in the shared context. initialize reads the input key, a path expression for the id
 * list and three output names, and requires all of them. invoke reads the id list through the
 * compiled path and the responses array, then requires both to have the same length. It pairs the
 * i-th id with the i-th response and writes a list of maps {innerKeyName: id as Long,
 * innerValueName: array of hit _source objects} under the output name.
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
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EsFlattenedMultiSearchResultExtractor extends Operator {
    @NonNull
    private static final ContextPath cp4InputEsResultName =
            ContextPath.compile("$['input']['esResultName']").get();

    /**
     * Config string that is itself a path expression; it is compiled once and then used to read
     * the id list from the context, not from config.
     */
    @NonNull
    private static final ContextPath cp4OptionQueryKeyPath =
            ContextPath.compile("$['option']['queryKeyPath']").get();

    @NonNull
    private static final ContextPath cp4OutputResourceGroupSearchResultName =
            ContextPath.compile("$['output']['resourceGroupSearchResultName']").get();
    @NonNull
    private static final ContextPath cp4OutputInnerKeyName =
            ContextPath.compile("$['output']['innerKeyName']").get();
    @NonNull
    private static final ContextPath cp4OutputInnerValueName =
            ContextPath.compile("$['output']['innerValueName']").get();
    @NonNull
    private static final ContextPath cp4EsMultiResultPath =
            ContextPath.compile("$['responses']").get();

    /**
     * Relative to one element of the responses array, not to the root of the response.
     */
    @NonNull
    private static final ContextPath cp4EsMultiResultInnerHitPath =
            ContextPath.compile("$['hits']['hits']").get();

    private String inputEsResultName = null;

    /**
     * Null when config has no queryKeyPath; otherwise holds the Optional from ContextPath.compile,
     * which is empty when compilation fails.
     */
    private Optional<ContextPath> optionQueryKeyPath = null;

    private String outputResourceGroupSearchResultName = null;

    private String outputInnerKeyName = null;

    private String outputInnerValueName = null;

    private boolean hasInitialized = false;


    @Override
    public boolean initialize(
            JsonObject config, ContextReader globalVar,
            Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputEsResultName)
                .ifPresent(x -> this.inputEsResultName = x);

        contextReader.readAsString(cp4OptionQueryKeyPath)
                .ifPresent(x -> this.optionQueryKeyPath = ContextPath.compile(x));

        contextReader.readAsString(cp4OutputResourceGroupSearchResultName)
                .ifPresent(x -> this.outputResourceGroupSearchResultName = x);

        contextReader.readAsString(cp4OutputInnerKeyName)
                .ifPresent(x -> this.outputInnerKeyName = x);

        contextReader.readAsString(cp4OutputInnerValueName)
                .ifPresent(x -> this.outputInnerValueName = x);

        if (StringUtils.isAnyEmpty(inputEsResultName, outputResourceGroupSearchResultName,
                outputInnerKeyName, outputInnerValueName)) {
            log.error("EsMultiSearchResultExtractor.initialize: None of "
                    + "(esResultName, resourceGroupSearchResultName, innerKeyName, "
                    + "innerValueName) should be empty/null");
            return false;
        }

        // Catches both a missing config string (null) and a path that failed to compile (empty
        // Optional).
        if (optionQueryKeyPath == null || !optionQueryKeyPath.isPresent()) {
            log.error(
                    "EsMultiSearchResultExtractor.initialize: optionQueryKeyPath shouldn't be "
                            + "empty/null");
            return false;
        }

        this.hasInitialized = true;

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

        // A missing id list fails before the ES response is even read.
        Optional<List> resourceGroupIdList = context.read(optionQueryKeyPath.get(), List.class);
        if (!resourceGroupIdList.isPresent()) {
            log.error("EsMultiSearchResultExtractor: resourceGroupIdList not found");
            return false;
        }

        Optional<JsonObject> inputEsResult = context.read(
                inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) {
            log.error("EsMultiSearchResultExtractor: inputEntities not found");
            return false;
        }
        ContextReader cp4EsResult = new ContextReader(inputEsResult.get(), false);
        Optional<JsonArray> multResultList = cp4EsResult.read(cp4EsMultiResultPath, JsonArray.class);
        if (!multResultList.isPresent()) {
            log.info("EsMultiSearchResultExtractor: multResultList ES result");
            return false;
        }

        // Pairing is by position, so the sizes must match; e.g. ids [7, 9] with three responses
        // returns false and writes nothing.
        if (multResultList.get().size() != resourceGroupIdList.get().size()) {
            log.info("EsMultiSearchResultExtractor: multResultList.size() !=  resourceGroupIdList.size()");
            return false;
        }

        // 给每个组资源赋值
        List<Map> resourceGroupSearchResult = new ArrayList<>();
        for (int ind = 0; ind < resourceGroupIdList.get().size(); ind++) {
            // Accepts numbers or numeric strings: 7 or "7" both give 7L, while text such as "7.0"
            // throws NumberFormatException.
            Long key = Long.valueOf(String.valueOf(resourceGroupIdList.get().get(ind)));
            // getAsJsonObject throws if a responses element is not a JSON object.
            JsonObject oneSearchResult = multResultList.get().get(ind).getAsJsonObject();
            ContextReader cr4OneSearchResult = new ContextReader(oneSearchResult, false);
            Optional<JsonArray> oneResultHitsList =
                    cr4OneSearchResult.read(cp4EsMultiResultInnerHitPath, JsonArray.class);
            // A response without hits.hits still gets an entry with an empty array, so the output
            // list always has one entry per id, in id-list order.
            if (!oneResultHitsList.isPresent()) {
                // 该 resourceGroupId 没有对应的 ES 命中结果
                resourceGroupSearchResult.add(new HashMap() {{
                    put(outputInnerKeyName, key);
                    put(outputInnerValueName, new JsonArray());
                }});
            } else {
                JsonArray groupResourceList = new JsonArray();
                // Hits without a _source object are skipped, so a group's array can be shorter
                // than its hit list.
                oneResultHitsList.get().forEach(hit -> {
                    JsonObject source = ((JsonObject) hit).getAsJsonObject("_source");
                    if (null != source) {
                        groupResourceList.add(source);
                    }
                });
                resourceGroupSearchResult.add(new HashMap() {{
                    put(outputInnerKeyName, key);
                    put(outputInnerValueName, groupResourceList);
                }});
            }
        }

        // Written only after every id has been processed, so a failure partway through writes
        // nothing.
        context.put(outputResourceGroupSearchResultName, resourceGroupSearchResult);
        return true;
    }
}
