/*
 * Extracts bucket counts from a nested, filtered Elasticsearch aggregation stored in the context.
 * It reads only the object at aggregations.nestedSubFilesAggs.filterAggs of the first response and
 * takes totalCount from that object's own doc_count. For each sub-aggregation named in the config
 * map, it writes a map of numeric bucket key to doc count under the mapped name. The error bound
 * and other-doc count go into the additiveOutput map. initialize must succeed first, with every
 * config entry present.
 */
package com.garridor.algorithm.portal.operator;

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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提取ES聚合分析的结果。
 * 输出：
 * totalCount: ES返回的doc数量
 * additiveOutput： ES返回的非指定关注的信息， (e.g. error 信息)
 * esAggsName2OutputMapName： 把每个指定关注的桶输出
 */
public class EsAggsNestedResultExtractor extends Operator {

  private static final Logger log = LoggerFactory.getLogger(EsAggsNestedResultExtractor.class);

  @NonNull
  private static final ContextPath cp4InputEsResultName = ContextPath.compile("$['input']['esResultName']").get();
  @NonNull
  private static final ContextPath cp4OutputTotalCount = ContextPath.compile("$['output']['totalCount']").get();
  @NonNull
  private static final ContextPath cp4OutputEsAggsName2OutputMapName = ContextPath.compile("$['output']['esAggsName2OutputMapName']").get();
  @NonNull
  private static final ContextPath cp4OutputOptionalOutput = ContextPath.compile("$['output']['optionalOutput']").get();
  @NonNull
  private static final ContextPath cp4OutputAdditiveOutput = ContextPath.compile("$['output']['additiveOutput']").get();

  @NonNull
  private static final ContextPath cp4AggsFromES = ContextPath.compile("$['responses'][0]['aggregations']['nestedSubFilesAggs']['filterAggs']").get();

  private String inputEsResultName = null;
  private String outputTotalCount = null;
  private Optional<Map> outputEsAggsName2OutputMapName = Optional.empty();
  private Optional<Map> outputOptionalOutput = Optional.empty();
  private String outputAdditiveOutput = null;
  private boolean hasInitialized = false;

  /**
   * Returns true at once when already initialized, so only the first successful config is applied.
   */
  @Override
  public boolean initialize(final JsonObject config, final ContextReader globalVar, final Map<String, GlobalResource.Resource> globalResources) {
    if (isInitialized()) {
      // already initialized
      return true;
    }

    final ContextReader contextReader = new ContextReader(config, true);
    contextReader.readAsString(cp4InputEsResultName).ifPresent(x -> inputEsResultName = x);
    contextReader.readAsString(cp4OutputTotalCount).ifPresent(x -> outputTotalCount = x);
    contextReader.read(cp4OutputEsAggsName2OutputMapName, JsonObject.class).ifPresent(x -> outputEsAggsName2OutputMapName = JsonUtils.jsonToMap(x, true));
    contextReader.read(cp4OutputOptionalOutput, JsonObject.class).ifPresent(x -> outputOptionalOutput = JsonUtils.jsonToMap(x, true));
    contextReader.readAsString(cp4OutputAdditiveOutput).ifPresent(x -> outputAdditiveOutput = x);

    if (StringUtils.isAnyEmpty(inputEsResultName, outputTotalCount, outputAdditiveOutput)) {
      log.error("EsAggsNastedResultExtractor.initialize: None of (esResultName, totalCount, additiveOutput) should be empty/null");
      return false;
    }

    // Both config objects must be present. Empty or missing strings were already rejected by the
    // check above.
    if (!outputEsAggsName2OutputMapName.isPresent()
      || !outputOptionalOutput.isPresent()
    ) {
      log.error("EsAggsNastedResultExtractor.initialize: None of (esAggsName2OutputMapName, optionalOutput) should be empty/null");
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
      log.error("EsAggsNestedResultExtractor has not been initialized");
      return false;
    }

    final Optional<JsonObject> inputEsResult = context.read(inputEsResultName, JsonObject.class);
    if (!inputEsResult.isPresent()) {
      log.error("EsAggsNestedResultExtractor: inputEntities not found");
      return false;
    }
    final ContextReader cp4EsResult = new ContextReader(inputEsResult.get(), false);
    // The path is fixed. A response without that exact nesting ends the call with false and writes
    // nothing, not even totalCount.
    final Optional<JsonObject> aggsFromESJson = cp4EsResult.read(cp4AggsFromES, JsonObject.class);
    if (!aggsFromESJson.isPresent()) {
      log.info("EsAggsNestedResultExtractor: empty ES result");
      return false;
    }
    final Optional<Map> aggsFromESMap = JsonUtils.jsonToMap(aggsFromESJson.get(), true);
    if (!aggsFromESMap.isPresent() || aggsFromESMap.get().isEmpty()) {
      log.info("EsAggsNestedResultExtractor: empty ES result");
      return false;
    }

    // The total here is the filtered doc_count, not the hit total. A missing doc_count turns into
    // the text "null", and Long.valueOf then throws NumberFormatException.
    final Long totalCountValue = Long.valueOf(String.valueOf(aggsFromESMap.get().get("doc_count")));
    context.put(outputTotalCount, totalCountValue);

    final Map<String, Object> searchInfo = new HashMap<>();
    // Put before the loop fills it. It is stored even when no sub-aggregation matches the map.
    context.put(outputAdditiveOutput, searchInfo);

    aggsFromESMap.get().forEach((k, v) -> {
      // Entries not named in the config map are skipped. A non-String mapped name or a non-map
      // value throws ClassCastException.
      if (outputEsAggsName2OutputMapName.get().containsKey(k)) {
        final String outputName = (String) outputEsAggsName2OutputMapName.get().get(k);
        searchInfo.put(outputName + "DocCountError", ((Map<?, ?>) v).get("doc_count_error_upper_bound"));
        searchInfo.put(outputName + "SumOfOtherDocCounts", ((Map<?, ?>) v).get("sum_other_doc_count"));
        final List bucketInFlat = (List) ((Map<?, ?>) v).get("buckets");
        // A missing or empty bucket list writes nothing under outputName. Only the two searchInfo
        // entries above remain for it.
        if (null != bucketInFlat && !bucketInFlat.isEmpty()) {
          final Map<Long, Long> itemSlugs2DocCnt = new HashMap<>();
          bucketInFlat.forEach(
            bucket -> {
              // Both key and doc_count are parsed as longs from their text. For example, buckets
              // [{key:17,doc_count:2},{key:42,doc_count:5}] give {17=2, 42=5}. A key whose text is
              // not an integer throws NumberFormatException.
              itemSlugs2DocCnt.put(Long.valueOf(String.valueOf(((Map<?, ?>) bucket).get("key"))), Long.valueOf(String.valueOf(((Map<?, ?>) bucket).get("doc_count"))));
            }
          );
          context.put(outputName, itemSlugs2DocCnt);
        }
      }
    });
    return true;
  }

}
