/*
 * Extracts the first response of an Elasticsearch multi-search result stored in the shared context
 * and writes back two values: the total hit count as a long, and a JSON array of each hit's
 * _source object with the hit's _id and sort added. initialize reads three context key names from
 * the operator config and must succeed before invoke does any work. invoke reads the raw response
 * under the input key, writes the count first and then builds and writes the result array, so a
 * later failure can leave the count already written.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EsDamSegmentSearchResultExtractor extends Operator {
    /**
     * Config path whose string value names the context key holding the raw ES response object.
     */
    @NonNull
    private static final ContextPath cp4InputEsResultName =
            ContextPath.compile("$['input']['esResultName']").get();

    @NonNull
    private static final ContextPath cp4OutputTotalCountName =
            ContextPath.compile("$['output']['totalCount']").get();

    @NonNull
    private static final ContextPath cp4OutputSearchResultName =
            ContextPath.compile("$['output']['searchResult']").get();

    /**
     * Index 0 means only the first entry of the responses array is read; any further responses are
     * ignored.
     */
    @NonNull
    private static final ContextPath cp4EsResultTotalHits =
            ContextPath.compile("$['responses'][0]['hits']['total']['value']").get();

    @NonNull
    private static final ContextPath cp4EsResultHitsList =
            ContextPath.compile("$['responses'][0]['hits']['hits']").get();

    /**
     * Context key names copied from config by initialize; they stay null when the config lacks
     * them.
     */
    private String inputEsResultName = null;

    private String outputTotalCountName = null;

    private String outputSearchResultName = null;

    /**
     * Becomes true only after all three names are non-empty, and invoke refuses to run until then.
     */
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(
            JsonObject config, ContextReader globalVar,
            Map<String, GlobalResource.Resource> globalResources) {
        // Once initialized, later calls return at once without rereading config, so a second
        // config is ignored.
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputEsResultName)
                .ifPresent(x -> this.inputEsResultName = x);

        contextReader.readAsString(cp4OutputTotalCountName)
                .ifPresent(x -> this.outputTotalCountName = x);

        contextReader.readAsString(cp4OutputSearchResultName)
                .ifPresent(x -> this.outputSearchResultName = x);

        // isAnyEmpty rejects both null and "", so a missing config key fails here and leaves
        // hasInitialized false, which lets a later call retry with a fixed config.
        if (StringUtils.isAnyEmpty(
                inputEsResultName, outputTotalCountName, outputSearchResultName)) {
            log.error(
                    "EsDamSegmentSearchResultExtractor.initialize: None of "
                            + "(esResultName, totalCount, searchResultName, nestedName) should be empty/null");
            return false;
        }

        this.hasInitialized = true;

        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }


    /**
     * Writes into source in place; because Gson's getAsJsonObject returns the member itself, the
     * _source inside the context's ES response is changed too. JsonObject.add replaces any
     * existing _id or sort key in source.
     */
    private static void formatEsSourceResult(JsonObject hit, JsonObject source) {
        if (null == hit || null == source) {
            log.error("null hit or source for EsDamSegmentSearchResultExtractor");
            return;
        }
        if (hit.has("_id")) {
            source.add("_id", hit.get("_id"));
        }
        if (hit.has("sort")) {
            source.add("sort", hit.get("sort"));
        }
    }

    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("EsDamSegmentSearchResultExtractor has not been initialized");
            return false;
        }

        Optional<JsonObject> inputEsResult = context.read(
                inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) {
            log.error("EsDamSegmentSearchResultExtractor: inputEntities not found");
            return false;
        }

        ContextReader CR4EsResult = new ContextReader(inputEsResult.get(), false);
        // A missing or non-numeric total ends invoke before anything is written to the context.
        Optional totalCount = CR4EsResult.readAsLong(cp4EsResultTotalHits);
        if (!totalCount.isPresent()) {
            log.info("EsDamSegmentSearchResultExtractor: empty ES result");
            return false;
        } else {
            context.put(outputTotalCountName,
                    CR4EsResult.readAsLong(cp4EsResultTotalHits).get());
        }

        Optional<JsonArray> esResultHitsList = CR4EsResult
                .read(cp4EsResultHitsList, JsonArray.class);
        // Reaching here means the count is already in the context, so a false return still leaves
        // that value behind.
        if (!esResultHitsList.isPresent()) {
            log.info("EsDamSegmentSearchResultExtractor: empty ES result");
            return false;
        }

        JsonArray searchResult = new JsonArray();
        // Every hit is cast to JsonObject, and hits without a _source object are dropped. Example:
        // hits [{_id:"a",sort:[3],_source:{x:1}}, {_id:"b"}] give [{x:1,_id:"a",sort:[3]}].
        esResultHitsList.get().forEach(hit -> {
            JsonObject source = ((JsonObject) hit).getAsJsonObject("_source");
            if (null != source) {
                // 添加 id 和 sort
                formatEsSourceResult((JsonObject) hit, source);
                searchResult.add(source);

            }
        });

        // An empty hits array still writes an empty result array and returns true.
        context.put(outputSearchResultName, searchResult);

        return true;
    }
}
