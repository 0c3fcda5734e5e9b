/*
 * Turns one request map from the context into a query-parameter map and writes it back under the
 * configured output name. initialize reads the input, output and option names from the config
 * once, and invoke needs that to have succeeded first. invoke picks a nested scope from orderId,
 * projectId or workspaceId and copies the request fields with presence flags. It also attaches the
 * aggregation field names chosen by the request and flags nested aggregations. When the configured
 * iterative field holds a non-empty list, the output is a list with one copy of the map per
 * element, each carrying that element under the output field name.
 */
package com.garridor.algorithm.portal.operator;

import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDecorator4Aggregation extends Operator {

  private static final Logger log = LoggerFactory.getLogger(EntityDecorator4Aggregation.class);

  @NonNull
  private final static ContextPath cp4InputEntities =
      ContextPath.compile("$['input']['oldEntitiesName']").get();
  @NonNull
  private final static ContextPath cp4OptionAggsTargetName =
      ContextPath.compile("$['option']['aggsTargetName']").get();
  @NonNull
  private final static ContextPath cp4OptionIterativeFieldNameIn =
      ContextPath.compile("$['option']['iterativeFieldNameIn']").get();
  @NonNull
  private final static ContextPath cp4OptionIterativeFieldNameOut =
      ContextPath.compile("$['option']['iterativeFieldNameOut']").get();
  @NonNull
  private final static ContextPath cp4OptionNestedAggsFieldName =
      ContextPath.compile("$['option']['nestedAggsFieldName']").get();
  @NonNull
  private final static ContextPath cp4OutputEntitiesName =
      ContextPath.compile("$['output']['newEntitiesName']").get();

  /**
   * Only the input, output and both iterative names are required. aggsTargetName and
   * nestedAggsFieldName may stay null.
   */
  private String inputOldEntitiesName = null;
  private String optionIterativeFieldNameIn = null;
  private String optionIterativeFieldNameOut = null;
  private String optionAggsTargetName = null;
  private String optionNestedAggsFieldName = null;
  private String outputEntitiesName = null;
  private boolean hasInitialized = false;
  //aggs映射
  private Map<String, Object> aggsFieldNameMap = new HashMap<String, Object>() {
    {
      put("fileSubType", new HashMap() {
        {
          put("name", "file_sub_type");
        }
      });

      put("createId", new HashMap() {
        {
          put("name", "create_id");
        }
      });

      put("customTags", new ArrayList<Map>() {
        {
          add(new HashMap() {
            {
              put("name", "custom_tags_path");
            }
          });
          add(new HashMap() {
            {
              put("name", "custom_tags_ancestor");
            }
          });
          add(new HashMap() {
            {
              put("name", "custom_tags");
            }
          });
        }
      });

      put("tags", new ArrayList<Map>() {
        {
          add(new HashMap() {
            {
              put("name", "tags");
            }
          });
          add(new HashMap() {
            {
              put("name", "tags_key");
            }
          });
        }
      });

      put("resourceGroup", new ArrayList<Map>() {
        {
          add(new HashMap() {
            {
              put("name", "resource_group_ids");
            }
          });
          add(new HashMap() {
            {
              put("name", "resource_group_path_ids");
            }
          });
        }
      });

    }
  };
  @Override
  public boolean initialize(
      JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
    // After one successful call, later calls return true without rereading the config, so a
    // different config has no effect.
    if (hasInitialized) {
      return true;
    }
    final ContextReader contextReader = new ContextReader(config, true);

    contextReader.readAsString(cp4InputEntities)
        .ifPresent(x -> inputOldEntitiesName = x);

    contextReader.readAsString(cp4OptionIterativeFieldNameIn)
        .ifPresent(x -> optionIterativeFieldNameIn = x);

    contextReader.readAsString(cp4OptionIterativeFieldNameOut)
        .ifPresent(x -> optionIterativeFieldNameOut = x);

    contextReader.readAsString(cp4OptionAggsTargetName)
        .ifPresent(x -> optionAggsTargetName = x);

    contextReader.readAsString(cp4OptionNestedAggsFieldName)
        .ifPresent(x -> optionNestedAggsFieldName = x);

    contextReader.readAsString(cp4OutputEntitiesName)
        .ifPresent(x -> outputEntitiesName = x);

    // Any of the four required names missing or empty fails initialization, and hasInitialized
    // stays false, so invoke refuses to run.
    if (StringUtils.isEmpty(inputOldEntitiesName) || StringUtils.isEmpty(outputEntitiesName) || StringUtils.isEmpty(optionIterativeFieldNameIn) || StringUtils.isEmpty(optionIterativeFieldNameOut)) {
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
  public boolean invoke(Context context) {
    if (!isInitialized()) {
      return false;
    }

    // 入参解析
    final Optional<Map> inputEntitiesOpt = context.read(inputOldEntitiesName, Map.class);
    if (!inputEntitiesOpt.isPresent()) {
      log.error("inputEntities not found");
      return false;
    }

    Map<String, Object> inputEntities = inputEntitiesOpt.get();

    // Drops a keyword that is null or the empty string, so a blank keyword is not passed on as a
    // field.
    if (inputEntities.containsKey("keyword") && (null == inputEntities.get("keyword") || StringUtils.isEmpty(String.valueOf(inputEntities.get("keyword"))))){
      inputEntities.remove("keyword");
    }

    Map<String, Object> result = Maps.newHashMap();
    // Order of the checks sets precedence: orderId wins over projectId, and workspaceId is the
    // fallback. containsKey means a key present with a null value still selects its branch.
    // delStatus "0" is added only for the project and workspace scopes.
    if (inputEntities.containsKey("orderId")){
      result.put("nestedName", "order_msg");
      result.put("nestedIdName","order_id");
      result.put("nestedIdValue", inputEntities.get("orderId"));
    }else if (inputEntities.containsKey("projectId")){
      result.put("nestedName", "project_msg");
      result.put("nestedIdName","project_id");
      result.put("nestedIdValue", inputEntities.get("projectId"));
      result.put("delStatus", "0");
    }else{
      result.put("nestedName", "space_msg");
      result.put("nestedIdName","space_id");
      result.put("nestedIdValue", inputEntities.get("workspaceId"));
      result.put("delStatus", "0");
    }

    // Copies every field except the iterative one, after the scope defaults, so an input key such
    // as nestedName overwrites the default. A non-empty list also adds k_EXISTS=true; for example,
    // tags=[x] gives tags_EXISTS=true.
    inputEntities.forEach((k,v) ->{
      if (!optionIterativeFieldNameIn.equals(k)){
        result.put(k, v);

        if (v != null && List.class.isInstance(v) && !((List) v).isEmpty()){
          result.put(k + "_EXISTS", true);
        }
      }
    });
    // aggs字段添加
    result.put("aggsFieldsName", aggsFieldNameMap.get(inputEntities.get(optionAggsTargetName)));

    // 是否有nested_aggs字段判断
    if (optionNestedAggsFieldName != null && Arrays.asList(optionNestedAggsFieldName.split(",")).contains(inputEntities.get(optionAggsTargetName))){
      result.put("NESTED_AGGS_EXISTS", true);
    }else{
      result.put("NESTED_AGGS_EXISTS", false);
    }
    // 出参是按照optionIterativeFieldNameOut进行扁平化
    if (inputEntities.containsKey(optionIterativeFieldNameIn) && inputEntities.get(optionIterativeFieldNameIn) != null && !((List) inputEntities.get(optionIterativeFieldNameIn)).isEmpty()){
      List<Map> resultList = new ArrayList<>();
      ((List) inputEntities.get(optionIterativeFieldNameIn) ).forEach(x ->{
        Map<String, Object> oneResult = Maps.newHashMap();
        oneResult.putAll(result);
        oneResult.put(optionIterativeFieldNameOut, x);
        resultList.add(oneResult);
      });
      context.put(outputEntitiesName, resultList);
    }else{
      // With the iterative field absent, null or empty, the single map is written instead of a
      // list.
      context.put(outputEntitiesName, result);
    }

    return true;
  }
}
