/*
 * Turns the aggregations of the first response of an Elasticsearch multi-search result into
 * per-term maps in the shared context. initialize reads the input key, the total-count key and a
 * list of aggregation names from config, and requires the count key and a non-empty name list.
 * invoke writes the total hit count, converts the aggregations object to a Java Map, then for each
 * configured name writes a "<name>_terms_count" map of bucket key to doc_count and a
 * "<name>_meta_info" map. Two named terms keep string bucket keys, while every other term has its
 * keys parsed as Long.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EsDamSegmentStatisticResultExtractor extends Operator {
    @NonNull
    private static final ContextPath cp4InputEsResultName =
            ContextPath.compile("$['input']['esResultName']").get();

    @NonNull
    private static final ContextPath cp4OutputTotalCountName =
            ContextPath.compile("$['output']['totalCount']").get();

    /**
     * Config array of aggregation names; each element is later cast to String, so the entries must
     * be JSON strings.
     */
    @NonNull
    private static final ContextPath cp4OptionAggTermListName =
            ContextPath.compile("$['option']['aggTermList']").get();

    @NonNull
    private static final ContextPath cp4EsResultTotalHits =
            ContextPath.compile("$['responses'][0]['hits']['total']['value']").get();

    @NonNull
    private static final ContextPath cp4EsResultHitsList =
            ContextPath.compile("$['responses'][0]['hits']['hits']").get();

    /**
     * The aggregations object of the first response, keyed by aggregation name.
     */
    @NonNull
    private static final ContextPath cp4AggsFromES =
            ContextPath.compile("$['responses'][0]['aggregations']").get();

    private String inputEsResultName = null;

    private String outputTotalCountName = null;

    private String outputSearchResultName = null;

    /**
     * Stays null when config has no aggTermList array; otherwise holds the Optional returned by
     * jsonToList.
     */
    private Optional<List> optionAggTermList = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(
            JsonObject config, ContextReader globalVar,
            Map<String, GlobalResource.Resource> globalResources) {
        // Repeat calls after success return at once and do not reread config.
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputEsResultName)
                .ifPresent(x -> this.inputEsResultName = x);

        contextReader.readAsString(cp4OutputTotalCountName)
                .ifPresent(x -> this.outputTotalCountName = x);

        contextReader.read(cp4OptionAggTermListName, JsonArray.class)
                .ifPresent(x -> this.optionAggTermList =
                        JsonUtils.jsonToList(x, false));

        if (StringUtils.isAnyEmpty(outputTotalCountName)) {
            log.error("EsDamSegmentStatisticResultExtractor.initialize: None of "
                    + "(outputTotalCountName) should be empty/null");
            return false;
        }

        // Three separate failure cases: no array in config (null), a failed conversion (empty
        // Optional), or an empty list.
        if (this.optionAggTermList == null || !this.optionAggTermList.isPresent()
                || this.optionAggTermList.get().size() == 0) {
            log.error(
                    "EsDamSegmentStatisticResultExtractor.initialize: None of (optionAggTermList) "
                            + "should be empty/null");
            return false;
        }
        this.hasInitialized = true;

        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("EsDamSegmentStatisticResultExtractor has not been initialized");
            return false;
        }

        Optional<JsonObject> inputEsResult = context.read(
                inputEsResultName, JsonObject.class);
        if (!inputEsResult.isPresent()) {
            log.error("EsDamSegmentStatisticResultExtractor: inputEntities not found");
            return false;
        }

        ContextReader CR4EsResult = new ContextReader(inputEsResult.get(), false);
        // An absent total ends invoke before any write; a present one is written before the
        // aggregations are checked.
        Optional totalCount = CR4EsResult.readAsLong(cp4EsResultTotalHits);
        if (!totalCount.isPresent()) {
            log.info("EsDamSegmentStatisticResultExtractor: empty ES result");
            return false;
        } else {
            context.put(outputTotalCountName,
                    CR4EsResult.readAsLong(cp4EsResultTotalHits).get());
        }

        Optional<JsonObject> aggsFromESJson = CR4EsResult
                .read(cp4AggsFromES, JsonObject.class);
        if (!aggsFromESJson.isPresent()) {
            log.error("EsDamSegmentStatisticResultExtractor: empty ES agg result");
            return false;
        }
        Optional<Map> aggsFromESMap = JsonUtils
                .jsonToMap(aggsFromESJson.get(), true);

        // A missing or empty aggregation map returns false, but the total count written above
        // stays in the context.
        if (!aggsFromESMap.isPresent() || aggsFromESMap.get().isEmpty()) {
            log.error("EsDamSegmentStatisticResultExtractor: empty ES agg result");
            return false;
        }
        // Output keys are derived from each name, e.g. "brand_id" becomes "brand_id_terms_count"
        // and "brand_id_meta_info"; both maps are written on every pass, so a later exception
        // leaves earlier terms' maps in place.
        for (int i = 0; i < optionAggTermList.get().size(); i++) {
            String aggTermName = (String) optionAggTermList.get().get(i);
            String termsCountName = aggTermName + "_terms_count";
            String metaInfoName = aggTermName + "_meta_info";

            // 这两个字段的 key 按照 string 来处理，其余按照 long 来处理
            if (aggTermName.equals("resource_md5") || aggTermName
                    .equals("goods_attrs_real_strs")) {
                Map<String, Long> termsCount = new HashMap<>();
                Map<String, Object> metaInfo = new HashMap<>();
                log.info("agg term: {} for string long", aggTermName);
                // When the response has no aggregation under this name, empty maps are still
                // written, so later readers always find both keys.
                if (aggsFromESMap.get().containsKey(aggTermName)) {
                    Object v = aggsFromESMap.get().get(aggTermName);
                    // Assumes the aggregation value is a Map and that "buckets", when present, is
                    // a List of Maps.
                    List buckets = (List) ((Map) v).get("buckets");
                    if (null != buckets && !buckets.isEmpty()) {
                        Map tmpMap = new HashMap<>();
                        buckets.forEach(bucket -> {
                            // doc_count goes through String.valueOf and Long.valueOf, so it must
                            // print as an integer: "12" gives 12L, while "12.0" throws
                            // NumberFormatException. A repeated bucket key keeps the last count.
                            termsCount.put(
                                    String.valueOf(((Map) bucket).get("key")),
                                    Long.valueOf(String.valueOf(((Map) bucket).get("doc_count"))));
                        });
                    }
                    // The two fields are copied unchanged; a field missing from the aggregation is
                    // stored as null.
                    metaInfo.put("sum_other_doc_count", ((Map) v).get("sum_other_doc_count"));
                    metaInfo.put("doc_count_error_upper_bound", ((Map) v).get("doc_count_error_upper_bound"));

                }
                context.put(termsCountName, termsCount);
                context.put(metaInfoName, metaInfo);
            } else {
                log.info("agg term: {} for long long", aggTermName);
                Map<Long, Long> termsCount = new HashMap<>();
                Map<String, Object> metaInfo = new HashMap<>();
                if (aggsFromESMap.get().containsKey(aggTermName)) {
                    Object v = aggsFromESMap.get().get(aggTermName);
                    List buckets = (List) ((Map) v).get("buckets");
                    if (null != buckets && !buckets.isEmpty()) {
                        Map tmpMap = new HashMap<>();
                        buckets.forEach(bucket -> {
                            // Bucket keys must print as integers here; a key such as "abc" throws
                            // NumberFormatException and ends invoke with an exception.
                            termsCount.put(
                                    Long.valueOf(String.valueOf(((Map) bucket).get("key"))),
                                    Long.valueOf(String.valueOf(((Map) bucket).get("doc_count"))));
                        });
                    }
                    metaInfo.put("sum_other_doc_count", ((Map) v).get("sum_other_doc_count"));
                    metaInfo.put("doc_count_error_upper_bound", ((Map) v).get("doc_count_error_upper_bound"));

                }
                context.put(termsCountName, termsCount);
                context.put(metaInfoName, metaInfo);

            }
        }
        return true;
    }
}
