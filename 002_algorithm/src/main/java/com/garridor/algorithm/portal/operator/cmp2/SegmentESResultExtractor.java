/*
 * Turns an Elasticsearch multi-search response into per-query result lists. `initialize` reads
 * four context key names from the operator config, and it must succeed before `invoke` will run.
 * `invoke` reads an entity list and the search response from the context, and requires exactly one
 * response per entity. For each response it collects the total hit count and the hit `_source`
 * objects, each tagged with its first sort value as "scoreString". It writes both lists to the
 * context in the same order as the responses.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.exception.BizException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从 ES 查询结果中提取物
 */
public class SegmentESResultExtractor extends Operator {

    private static final Logger log = LoggerFactory.getLogger(SegmentESResultExtractor.class);

    /**
     * The four input/output paths are read from the operator config, and each yields the name of a
     * context key rather than the data itself.
     */
    @NonNull
    private static final ContextPath cp4InputEsResultName = ContextPath.compile("$['input']['esResultName']").get();
    @NonNull
    private static final ContextPath cp4InputEntitiesName = ContextPath.compile("$['input']['entities']").get();
    @NonNull
    private static final ContextPath cp4OutputESHitsSegmentListList = ContextPath.compile("$['output']['esHitsSegmentListList']").get();
    @NonNull
    private static final ContextPath cp4OutputESHitsTotalCountList = ContextPath.compile("$['output']['esHitsTotalCountList']").get();
    /**
     * These three paths are applied to the search response JSON, not to the config: "responses" on
     * the whole body, and the hits paths on each entry.
     */
    @NonNull
    private static final ContextPath cp4EsMultiResultPath = ContextPath.compile("$['responses']").get();
    @NonNull
    private static final ContextPath cp4EsMultiResultInnerHitPath = ContextPath.compile("$['hits']['hits']").get();
    @NonNull
    private static final ContextPath cp4EsResultTotalHits = ContextPath.compile("$['hits']['total']['value']").get();

    private String inputEsResultName = null;
    private String inputEntitiesName = null;
    private String outputESHitsSegmentListList = null;
    private String outputESHitsTotalCountList = null;
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls are no-ops once initialization has succeeded, so a later call with a
        // different config does not change the stored key names.
        if (isInitialized()) return true;
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEsResultName).ifPresent(x -> this.inputEsResultName = x);
        contextReader.readAsString(cp4InputEntitiesName).ifPresent(x -> this.inputEntitiesName = x);
        contextReader.readAsString(cp4OutputESHitsSegmentListList).ifPresent(x -> this.outputESHitsSegmentListList = x);
        contextReader.readAsString(cp4OutputESHitsTotalCountList).ifPresent(x -> this.outputESHitsTotalCountList = x);

        // All four names are required; if any is missing or empty, `hasInitialized` stays false
        // and `invoke` refuses to run.
        if (StringUtils.isAnyEmpty(this.inputEsResultName, this.outputESHitsSegmentListList, this.inputEntitiesName, this.outputESHitsTotalCountList)) {
            log.error("SegmentESResultExtractor.initialize: None of (inputEsResultName, outputESHitsSegmentSetList, inputEntitiesName, outputESHitsTotalCountList) should be empty/null");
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
            log.error("SegmentESResultExtractor has not been initialized");
            return false;
        }

        // The entity list is used only to check the count against the responses and to label empty
        // results in the logs.
        Optional<List> inputEntity = context.read(this.inputEntitiesName, List.class);
        if (!inputEntity.isPresent()) {
            log.error("SegmentESResultExtractor: inputEntity not found");
            return false;
        }

        Optional<JsonObject> inputEsResult = context.read(this.inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) {
            log.error("SegmentESResultExtractor: inputEntities not found");
            return false;
        }

        log.info("cmp2 segmentsList recall: " + inputEsResult.get());

        ContextReader cr4EsResult = new ContextReader(inputEsResult.get(), false);
        Optional<JsonArray> multiResultList = cr4EsResult.read(cp4EsMultiResultPath, JsonArray.class);
        // A missing "responses" array is reported by throwing a business exception, not by
        // returning false as the other input checks do.
        if (!multiResultList.isPresent()) {
            log.info("SegmentESResultExtractor: multiResultList not found");
            throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY);
        }
        // Responses are matched to entities by position, so a count mismatch would attach results
        // to the wrong entity; it also throws.
        if (inputEntity.get().size() != (multiResultList.get().size())) {
            log.error("SegmentESResultExtractor: inputEntity.get().size() != multiResultList.get().size()");
            throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY);
        }

        List<List<Map>> resourceGroupSearchResult = new ArrayList<>();
        List<Long> resourceGroupResultCount = new ArrayList<>();
        for (int ind = 0; ind < multiResultList.get().size(); ind++) {
            JsonObject oneSearchResult = multiResultList.get().get(ind).getAsJsonObject();
            ContextReader cr4OneSearchResult = new ContextReader(oneSearchResult, false);

            //获取该pit对应query搜索到的物总数，不止返回的item个数
            Optional<Long> totalCount = cr4OneSearchResult.readAsLong(cp4EsResultTotalHits);
            // A single response without hits.total.value aborts the whole invocation with false,
            // and nothing is written to the context, not even the responses already processed.
            if (!totalCount.isPresent()) {
                log.info("EsNestedSearchResultExtractor: error ES result");
                return false;
            }
            // This is the total number of matches, which can exceed the hits actually returned;
            // for example, a total of 250 with a page of 20 hits.
            resourceGroupResultCount.add(totalCount.get());

            //获取该pit对应query搜索到的物
            Optional<JsonArray> oneResultHitsList = cr4OneSearchResult.read(cp4EsMultiResultInnerHitPath, JsonArray.class);
            // The list is created even when a response has no hits array, so each response still
            // contributes one (possibly empty) entry and both outputs stay index-aligned.
            List<Map> groupResourceList = new ArrayList<>();
            if (!oneResultHitsList.isPresent()) {
                log.info("SegmentESResultExtractor: one pit empty result:{}", inputEntity.get().get(ind).toString());
            } else {
                oneResultHitsList.get().forEach(hit -> {
                    JsonObject source = ((JsonObject) hit).getAsJsonObject("_source");
                    // The first sort value is used as the score and stored on the source object
                    // before conversion, so it ends up in the resulting map.
                    String scoreString = ((JsonObject) hit).getAsJsonArray("sort").get(0).getAsString();
                    if (null != source && null != scoreString) {
                        source.addProperty("scoreString", scoreString);
                        Map sourceMap = JsonUtils.jsonToMap(source, true).orElse(null);
                        // A hit whose source cannot be converted to a map is dropped, so this list
                        // can be shorter than the returned hits.
                        if (null != sourceMap) {
                            groupResourceList.add(sourceMap);
                        }
                    }
                });
            }
            resourceGroupSearchResult.add(groupResourceList);

            if (groupResourceList.isEmpty())
                log.info("SegmentESResultExtractor: one pit empty result:{}", inputEntity.get().get(ind).toString());
        }

        // Both output lists have one element per response, in response order; element i of each
        // refers to entity i.
        context.put(this.outputESHitsSegmentListList, resourceGroupSearchResult);
        context.put(this.outputESHitsTotalCountList, resourceGroupResultCount);
        return true;
    }

}
