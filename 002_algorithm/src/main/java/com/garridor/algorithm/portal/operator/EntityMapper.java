/*
 * Copies selected context values into one map and stores that map back into the context.
 * initialize reads a name-to-path mapping from the config's input object and a destination name
 * from output.entities, and it must succeed before invoke does anything. invoke resolves each path
 * and keeps only container, boolean, number, string or non-null JSON values. It converts the JSON
 * values to map form and puts the merged map under the destination name.
 */
package com.garridor.algorithm.portal.operator;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextPathMapping;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把多个上下文的值写入一个map， 同时写值的类型有限制。
 */
public class EntityMapper extends Operator {

  private static final Logger log = LoggerFactory.getLogger(DslBuilder.class);

  @NonNull
  private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']").get();
  @NonNull
  private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['entities']").get();

  private Map<String, ContextPath> inputEntities = null;
  private String outputEntities = null;
  private boolean hasInitialized = false;

  /**
   * Once a call has succeeded, later calls return true without reading the new config, so a
   * changed config has no effect.
   */
  @Override
  public boolean initialize(final JsonObject config, final ContextReader globalVar, final Map<String, GlobalResource.Resource> globalResources) {
    if (hasInitialized) {
      return true;
    }

    final ContextReader contextReader = new ContextReader(config, true);

    contextReader.read(cp4InputEntities, JsonObject.class)
        .ifPresent(x -> inputEntities = ContextPathMapping.jsonObjectToMapping(x));
    contextReader.readAsString(cp4OutputEntities).ifPresent(x -> outputEntities = x);

    // Both a non-empty mapping and a non-empty destination name are required. On failure the flag
    // stays false, so invoke keeps returning false.
    if (inputEntities == null || inputEntities.isEmpty() || StringUtils.isEmpty(outputEntities)) {
      log.error("Invalid output.entities/input in {}", config);
      return false;
    }
    hasInitialized = true;

    return true;
  }

  @Override
  public boolean isInitialized() {
    return hasInitialized;
  }

  @Override
  public boolean invoke(final Context context) {
    if (!isInitialized()) {
      return false;
    }
    JsonObject part = new JsonObject();
    Map<String, Object> result = Maps.newHashMap();

    // A path that resolves to nothing leaves its key out of the result, as does a value of any
    // other type or JSON null.
    inputEntities.forEach((k, v) -> {
      context.read(v).ifPresent(x -> {
        if (x instanceof Map || x instanceof List) {
          // 由上游保证值的类型
          result.put(k, x);
        } else if (x instanceof Boolean || x instanceof Number || x instanceof String) {
          // 由上游保证值的类型
          result.put(k, x);
        } else if (x instanceof JsonElement && !((JsonElement) x).isJsonNull()) {
          // Non-null JSON elements are gathered here and converted in one batch below. Each key
          // goes into only one branch, so the later putAll cannot replace a value that was put
          // directly.
          part.add(k, (JsonElement) x);
        }
      });
    });
    JsonUtils.jsonToMap(part, true).ifPresent(result::putAll);

    context.put(outputEntities, result);

    return true;
  }
}
