/*
 * Reads an Elasticsearch multi-search response from the context and turns its first response into
 * two outputs: the total hit count and a list of hit sources. initialize must succeed before
 * invoke. It reads three context key names from the config into fields, and invoke uses those
 * names to find the input and to place both outputs. The count is written before the hits are
 * checked, so a run that returns false for missing hits still leaves a count in the context.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.AssertsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TemplateESResultExtractor extends Operator {

    private static final Logger log = LoggerFactory.getLogger(TemplateESResultExtractor.class);

    /**
     * These config paths hold context key names, not data. All three must be non-empty for
     * initialize to succeed.
     */
    @NonNull
    private static final ContextPath cp4InputEsResultName = ContextPath.compile("$['input']['esResultName']").get();
    @NonNull
    private static final ContextPath cp4OutputESHitsTemplateCount = ContextPath.compile("$['output']['esHitsTemplateCount']").get();
    @NonNull
    private static final ContextPath cp4OutputESTemplateEntryList = ContextPath.compile("$['output']['esTemplateEntryList']").get();


    @NonNull
    private static final ContextPath cp4TemplateHitsFromES = ContextPath.compile("$['responses'][0]['hits']['hits']").get();

    @NonNull
    private static final ContextPath cp4TotalHitsFromES = ContextPath.compile("$['responses'][0]['hits']['total']['value']").get();

    private String inputEsResultName = null;
    private String outputESHitsTemplateCount = null;
    private String outputESTemplateEntryList = null;
    private Boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // After a success, repeat calls return at once and keep the first configuration. After a
        // failure, the keys are read again from the new config.
        if (isInitialized()) {
            return true;
        }
        // read context paths from config
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEsResultName).ifPresent(x -> this.inputEsResultName = x);
        contextReader.readAsString(cp4OutputESHitsTemplateCount).ifPresent(x -> this.outputESHitsTemplateCount = x);
        contextReader.readAsString(cp4OutputESTemplateEntryList).ifPresent(x -> this.outputESTemplateEntryList = x);



        // isAnyEmpty treats null and "" alike, so a key missing from the config and one set to an
        // empty string both fail here.
        if (StringUtils.isAnyEmpty(inputEsResultName, outputESHitsTemplateCount, outputESTemplateEntryList)) {
            log.error("TemplateESResultExtractor.initialize: None of " +
                    "(esResultName, outputESHitsTemplateCount, outputESTemplateEntryList) should be empty/null");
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
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("EsAggsNestedResultExtractor has not been initialized");
            return false;
        }
        Optional<JsonObject> inputEsResult = context.read(this.inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) {
            log.error("EsAggsNestedResultExtractor: inputEntities not found");
            return false;
        }
        ContextReader cr4EsResult = new ContextReader(inputEsResult.get(), false);
        Optional<Long> totalCountValue = cr4EsResult.readAsLong(cp4TotalHitsFromES);
        // A missing or unreadable total becomes 0L. For example, a response without
        // hits.total.value yields a count of 0.
        context.put(outputESHitsTemplateCount, totalCountValue.isPresent() ? totalCountValue.get() : 0L);

        Optional<JsonArray> templateHits = cr4EsResult.read(cp4TemplateHitsFromES, JsonArray.class);
        // Returns false without writing the entry list, though the count above is already stored.
        if (!templateHits.isPresent()){
            log.info("EsAggsNestedResultExtractor: empty ES result");
            return false;
        }
        final List<JsonObject> templateEntryList = new ArrayList<>();
        // copy each hit's _score into its _source entry
        templateHits.ifPresent(x-> x.forEach((e)->{
            // entry is the _source object inside the input result itself, so adding _score also
            // changes the input JSON held in the context. A hit without _source makes the next
            // line throw NullPointerException out of invoke.
            JsonObject entry = e.getAsJsonObject().getAsJsonObject("_source");
            entry.add("_score",e.getAsJsonObject().getAsJsonPrimitive("_score"));
            templateEntryList.add(entry);

        }));
        context.put(this.outputESTemplateEntryList, templateEntryList);
        // Runs after the list is stored, so the output key already holds the list whatever this
        // check does on an empty one.
        AssertsUtil.isEmpty(templateEntryList, ResultStatusEnum.NO_SUITABLE_TEMPLATE);
        return true;
    }
}
