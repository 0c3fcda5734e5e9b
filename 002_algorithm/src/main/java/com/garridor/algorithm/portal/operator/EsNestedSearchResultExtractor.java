/*
 * Turns the first response of an Elasticsearch result into a total-hit count and a list of
 * document sources. The nested field name is found indirectly: option.nestedName holds a context
 * path, compiled and read on every invoke to get the name, which is then spliced into an
 * inner_hits path. For each hit, fields of its first inner hit that appear in the configured
 * whitelist are copied into its '_source' before the source is collected. The count and the
 * JsonArray of sources go into the context under the configured output names; initialize must
 * succeed before invoke.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : extract search results from ES response, merging whitelisted nested inner-hit fields into each source.
 *
 */
public class EsNestedSearchResultExtractor extends Operator {
    private static final Logger log = LoggerFactory.getLogger(EsNestedSearchResultExtractor.class);

    @NonNull private static final ContextPath cp4InputEsResultName = ContextPath
        .compile("$['input']['esResultName']").get();

    @NonNull private static final ContextPath cp4OutputTotalCountName = ContextPath
        .compile("$['output']['totalCount']").get();
    @NonNull private static final ContextPath cp4OutputSearchResultName = ContextPath
        .compile("$['output']['searchResult']").get();

    /**
     * Holds a context path that resolves to the nested field name, not the name itself.
     */
    @NonNull private static final ContextPath cp4OptionNestedName = ContextPath
            .compile("$['option']['nestedName']").get();

    /**
     * Whitelist of inner-hit field names copied into each source; membership is tested with
     * List.contains, so entries must equal the field-name strings.
     */
    @NonNull private static final ContextPath cp4OptionNestedFieldWhitList = ContextPath
            .compile("$['option']['nestedFieldWhitList']").get();

    /**
     * Both result paths read only the first entry of 'responses'.
     */
    @NonNull private static final ContextPath cp4EsResultTotalHits = ContextPath
        .compile("$['responses'][0]['hits']['total']['value']").get();
    @NonNull private static final ContextPath cp4EsResultHitsList = ContextPath
        .compile("$['responses'][0]['hits']['hits']").get();


    private String inputEsResultName = null;

    private String outputTotalCountName = null;
    private String outputSearchResultName = null;

    private String optionNestedName = null;

    /**
     * Null means the whitelist key was absent and an empty Optional means the list conversion
     * failed; initialize rejects both.
     */
    private Optional<List> optionNestedFieldWhitList = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEsResultName).ifPresent(x -> inputEsResultName = x);
        contextReader.readAsString(cp4OutputTotalCountName).ifPresent(x -> outputTotalCountName = x);
        contextReader.readAsString(cp4OutputSearchResultName).ifPresent(x -> outputSearchResultName = x);
        contextReader.readAsString(cp4OptionNestedName).ifPresent(x -> optionNestedName = x);
        // The whitelist must be a JSON array in the config and is converted to a List once here.
        contextReader.read(cp4OptionNestedFieldWhitList, JsonArray.class)
                     .ifPresent(x -> optionNestedFieldWhitList = JsonUtils.jsonToList(x, false));

        if (StringUtils.isAnyEmpty(inputEsResultName, outputTotalCountName, outputSearchResultName, optionNestedName)) {
            log.error("EsNestedSearchResultExtractor.initialize: None of "
                      + "(esResultName, totalCount, searchResultName, nestedName) should be empty/null");
            return false;
        }

        if (optionNestedFieldWhitList == null || !optionNestedFieldWhitList.isPresent()) {
            log.error("EsNestedSearchResultExtractor.initialize: None of (optionNestedFieldWhistList) should be null");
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
            log.error("EsNestedSearchResultExtractor has not been initialized");
            return false;
        }

        Optional<JsonObject> inputEsResult = context.read(inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) { log.error("EsNestedSearchResultExtractor: inputEntities not found"); return false; }

        // The nested-name path is compiled on every invoke, so a bad path fails each call rather
        // than initialize.
        Optional<ContextPath> nestedNamePath = ContextPath.compile(optionNestedName);
        if (!nestedNamePath.isPresent()) { log.error("EsNestedSearchResultExtractor: nestedNamePath not found"); return false; }

        Optional<String> nestedName = context.read(nestedNamePath.get(), String.class);
        if (!nestedName.isPresent()) { log.error("EsNestedSearchResultExtractor: nestedName not found"); return false; }

        // Example: a nested name of "skus" gives
        // $['inner_hits']['skus']['hits']['hits'][0]['_source'], so only the first inner hit is
        // merged; a name containing a single quote breaks the path and get() then throws
        // NoSuchElementException.
        ContextPath cp4EsResultInnerHitsSource = ContextPath
            .compile("$['inner_hits']['" + nestedName.get() + "']['hits']['hits'][0]['_source']").get();

        ContextReader CR4EsResult = new ContextReader(inputEsResult.get(), false);
        Optional totalCount = CR4EsResult.readAsLong(cp4EsResultTotalHits);
        // A missing total-hit value returns false before anything is written to the context.
        if (!totalCount.isPresent()) {
            log.info("EsNestedSearchResultExtractor: empty ES result");
            return false;
        }
        // The count is stored before the hits are checked, so it stays in the context even when
        // the hits list is missing and invoke returns false.
        context.put(outputTotalCountName, CR4EsResult.readAsLong(cp4EsResultTotalHits).get());

        Optional<JsonArray> esResultHitsList = CR4EsResult.read(cp4EsResultHitsList, JsonArray.class);
        if (!esResultHitsList.isPresent()) {
            log.info("EsNestedSearchResultExtractor: empty ES result");
            return false;
        }
        JsonArray searchResult = new JsonArray();
        esResultHitsList.get().forEach(hit -> {
            // Each hit must be a JSON object; getAsJsonObject returns the '_source' object held
            // inside the response itself.
            JsonObject source = ((JsonObject) hit).getAsJsonObject("_source");

            Optional<JsonObject> innerSource = new ContextReader(hit).read(cp4EsResultInnerHitsSource, JsonObject.class);
            // Adding fields changes that '_source' object inside the response stored in the
            // context; a whitelisted key replaces a same-named source field. Example: source
            // {id:1,name:"a"}, inner {name:"b",color:"red"}, whitelist [color] gives
            // {id:1,name:"a",color:"red"}.
            if (null != source && innerSource.isPresent()) {
                innerSource.get().entrySet().forEach(ent -> {
                    if (optionNestedFieldWhitList.get().contains(ent.getKey()))
                        source.add(ent.getKey(), ent.getValue());
                });
                searchResult.add(source);
            } else if (null != source) {
                searchResult.add(source);
            }
        });

        // The output is a JsonArray whose order follows the hits order of the response.
        context.put(outputSearchResultName, searchResult);

        return true;
    }
}
