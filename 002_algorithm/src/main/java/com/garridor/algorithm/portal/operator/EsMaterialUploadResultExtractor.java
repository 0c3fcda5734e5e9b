/*
 * Checks that an Elasticsearch result object is present in the context. initialize requires three
 * non-empty config strings: the context key of the result and two output names. invoke reads the
 * result under that key as a JsonObject and returns true when it is there; it puts nothing into
 * the context. initialize must succeed first, otherwise invoke logs an error and returns false.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : checks that the ES response for material upload is present in the context.
 */
public class EsMaterialUploadResultExtractor extends Operator {
    /**
     * Log lines from this operator appear under the EsFlattenedSearchResultExtractor logger name,
     * so filter logs by that name.
     */
    private static final Logger log = LoggerFactory.getLogger(EsFlattenedSearchResultExtractor.class);

    /**
     * Config entry naming the context key that holds the ES response object.
     */
    @NonNull private static final ContextPath cp4InputEsResultName = ContextPath
        .compile("$['input']['esResultName']").get();

    /**
     * Both output names must be configured and non-empty for initialize to succeed.
     */
    @NonNull private static final ContextPath cp4OutputTotalCountName = ContextPath
        .compile("$['output']['totalCount']").get();
    @NonNull private static final ContextPath cp4OutputSearchResultName = ContextPath
        .compile("$['output']['searchResult']").get();

    @NonNull private static final ContextPath cp4EsResultTotalHits = ContextPath
        .compile("$['responses'][0]['hits']['total']['value']").get();
    @NonNull private static final ContextPath cp4EsResultHitsList = ContextPath
        .compile("$['responses'][0]['hits']['hits']").get();


    private String inputEsResultName = null;

    private String outputTotalCountName = null;
    private String outputSearchResultName = null;

    /**
     * Becomes true only after all three config strings pass the emptiness check.
     */
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls return true without rereading the config.
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);
        // Absent config values leave the fields null, which the check below rejects.
        contextReader.readAsString(cp4InputEsResultName).ifPresent(x -> inputEsResultName = x);
        contextReader.readAsString(cp4OutputTotalCountName).ifPresent(x -> outputTotalCountName = x);
        contextReader.readAsString(cp4OutputSearchResultName).ifPresent(x -> outputSearchResultName = x);

        if (StringUtils.isAnyEmpty(inputEsResultName, outputTotalCountName, outputSearchResultName)) {
            // Messages in this class are prefixed with EsNestedSearchResultExtractor, so search
            // logs by that text.
            log.error("EsNestedSearchResultExtractor.initialize: None of "
                      + "(esResultName, totalCount, searchResultName, nestedName) should be empty/null");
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

        // The value must be readable as a JsonObject under the configured key; a missing value
        // makes invoke return false.
        Optional<JsonObject> inputEsResult = context.read(inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) { log.error("EsNestedSearchResultExtractor: inputEntities not found"); return false; }

        // Success only means the result exists; its content is not inspected.
        return true;
    }
}
