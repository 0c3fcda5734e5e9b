/*
 * Extracts single-value Elasticsearch aggregation results from a response stored in the context.
 * initialize reads the input result name, the totalCount and additiveOutput destination names, and
 * an aggregation-to-output name map. All four are required. invoke writes the hit total. Then, for
 * every aggregation named in the map, it copies the value field both into the additiveOutput map
 * and directly into the context under the mapped name.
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
 * additiveOutput： 每个指定关注的聚合值
 * esAggsName2OutputMapName： 把每个指定关注的聚合值输出
 */
public class EsAggsMaterialUploadResultExtractor extends Operator {

  private static final Logger log = LoggerFactory.getLogger(EsAggsMaterialUploadResultExtractor.class);

  @NonNull
  private static final ContextPath cp4InputEsResultName = ContextPath.compile("$['input']['esResultName']").get();
  @NonNull
  private static final ContextPath cp4OutputTotalCount = ContextPath.compile("$['output']['totalCount']").get();
  @NonNull
  private static final ContextPath cp4OutputEsAggsName2OutputMapName = ContextPath.compile("$['output']['esAggsName2OutputMapName']").get();
  @NonNull
  private static final ContextPath cp4OutputAdditiveOutput = ContextPath.compile("$['output']['additiveOutput']").get();

  @NonNull
  private static final ContextPath cp4AggsFromES = ContextPath.compile("$['responses'][0]['aggregations']").get();
  @NonNull
  private static final ContextPath cp4TotalHitsFromES = ContextPath.compile("$['responses'][0]['hits']['total']['value']").get();

  private String inputEsResultName = null;
  private String outputTotalCount = null;
  private Optional<Map> outputEsAggsName2OutputMapName = Optional.empty();
  private String outputAdditiveOutput = null;
  private boolean hasInitialized = false;

  /**
   * Returns true at once when already initialized, so a second config passed in later is ignored.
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
    contextReader.readAsString(cp4OutputAdditiveOutput).ifPresent(x -> outputAdditiveOutput = x);

    if (StringUtils.isAnyEmpty(inputEsResultName, outputTotalCount, outputAdditiveOutput)) {
      log.error("EsAggsNastedResultExtractor.initialize: None of (esResultName, totalCount, additiveOutput) should be empty/null");
      return false;
    }

    // Only the name map is required here. There is no second config object as in the bucket
    // extractors.
    if (!outputEsAggsName2OutputMapName.isPresent()) {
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
    final ContextReader cr4EsResult = new ContextReader(inputEsResult.get(), false);
    final Optional<Long> totalCountValue = cr4EsResult.readAsLong(cp4TotalHitsFromES);
    // Written before the aggregation checks, so it is set even when invoke returns false. It is 0
    // when hits.total.value is absent.
    context.put(outputTotalCount, totalCountValue.isPresent() ? totalCountValue.get() : 0L);

    final Optional<JsonObject> aggsFromESJson = cr4EsResult.read(cp4AggsFromES, JsonObject.class);
    if (!aggsFromESJson.isPresent()) {
      log.info("EsAggsNestedResultExtractor: empty ES result");
      return false;
    }
    final Optional<Map> aggsFromESMap = JsonUtils.jsonToMap(aggsFromESJson.get(), true);
    // Missing aggregations, or an aggregations object that converts to an empty map, return false
    // without writing additiveOutput or any value.
    if (!aggsFromESMap.isPresent() || aggsFromESMap.get().isEmpty()) {
      log.info("EsAggsNestedResultExtractor: empty ES result");
      return false;
    }

    final Map<String, Object> searchInfo = new HashMap<>();
    // Put before the loop fills it. It is stored even when no configured aggregation appears in
    // the response.
    context.put(outputAdditiveOutput, searchInfo);

    aggsFromESMap.get().forEach(
      (k, v) -> {
        // Aggregations not in the config map are ignored. A non-String mapped name or a non-map
        // aggregation throws ClassCastException.
        if (outputEsAggsName2OutputMapName.get().containsKey(k)) {
          final String outputName = (String) outputEsAggsName2OutputMapName.get().get(k);
          // Example: with map {sumSize: totalSize} and aggregation sumSize {value: 1024},
          // searchInfo gets totalSize=1024 and the context gets totalSize=1024 too. A missing
          // value field stores null in both places.
          searchInfo.put(outputName, ((Map<?, ?>) v).get("value"));
          context.put(outputName, ((Map<?, ?>) v).get("value"));
        }
      });
    return true;
  }

}
