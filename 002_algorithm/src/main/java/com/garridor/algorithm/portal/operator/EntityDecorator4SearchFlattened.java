/*
 * Turns a search request map from the shared context into the condition map for a flattened
 * search, optionally fanned out into one map per element of a configured list field. initialize
 * must read all four names from the config before invoke does anything. invoke normalises keyword
 * and id keys in the input map and fills a default scopeType. It then copies entries with _EXISTS
 * markers and adds risk, deletion, banned and sort conditions. Finally it stores either a single
 * map or a list of copies under the output name.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EntityDecorator4SearchFlattened extends Operator {
  @NonNull
  private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['oldEntitiesName']").get();
  @NonNull
  private static final ContextPath cp4OptionIterativeFieldNameIn = ContextPath.compile("$['option']['iterativeFieldNameIn']").get();
  @NonNull
  private static final ContextPath cp4OptionIterativeFieldNameOut = ContextPath.compile("$['option']['iterativeFieldNameOut']").get();
  @NonNull
  private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['newEntitiesName']").get();

  private String inputOldEntitiesName = null;
  private String optionIterativeFieldNameIn = null;
  private String optionIterativeFieldNameOut = null;
  private String outputEntitiesName = null;

  private boolean hasInitialized = false;

  @Override
  public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
    if (hasInitialized) {
      return true;
    }
    final ContextReader contextReader = new ContextReader(config, true);
    contextReader.readAsString(cp4InputEntities).ifPresent(x -> {
      inputOldEntitiesName = x;
    });
    contextReader.readAsString(cp4OutputEntities).ifPresent(x -> {
      outputEntitiesName = x;
    });
    contextReader.readAsString(cp4OptionIterativeFieldNameIn).ifPresent(x -> {
      optionIterativeFieldNameIn = x;
    });
    contextReader.readAsString(cp4OptionIterativeFieldNameOut).ifPresent(x ->{
      optionIterativeFieldNameOut = x;
    });
    // All four names are required, because invoke uses the iterative field names without checking
    // them.
    if (StringUtils.isEmpty(inputOldEntitiesName) || StringUtils.isEmpty(outputEntitiesName)
        || StringUtils.isEmpty(optionIterativeFieldNameIn)|| StringUtils.isEmpty(optionIterativeFieldNameOut)) {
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

    final Optional<Map> inputEntitiesOpt = context.read(inputOldEntitiesName, Map.class);
    if (!inputEntitiesOpt.isPresent()) {
      log.error("inputEntities not found");
      return false;
    }
    Map<String, Object> inputEntities = inputEntitiesOpt.get();
    // An empty or null keyword is removed before materialIdNameQuery may replace it, because later
    // the mere presence of keyword selects relevance sorting over sortType.
    if (inputEntities.containsKey("keyword") && (null == inputEntities.get("keyword") || StringUtils.isEmpty(String.valueOf(inputEntities.get("keyword")))) ) {
      inputEntities.remove("keyword");
    }
    if (inputEntities.containsKey("materialIdNameQuery")
        && null != inputEntities.get("materialIdNameQuery")
        && StringUtils.isNotEmpty(String.valueOf(inputEntities.get("materialIdNameQuery")))) {
      inputEntities.put("keyword", String.valueOf(inputEntities.get("materialIdNameQuery")));
      // A non-empty materialIdNameQuery always overwrites keyword and, when all digits, also sets
      // idQuery: "42" gives keyword "42" and idQuery "42".
      if (StringUtils.isNumeric(String.valueOf(inputEntities.get("materialIdNameQuery")))) {
        inputEntities.put("idQuery", String.valueOf(inputEntities.get("materialIdNameQuery")));
      }
    }
    Map<String, Object> result = Maps.newHashMap();
    // The default scopeType is chosen by key presence alone, so an orderId key with a null value
    // still yields "2"; orderId wins over projectId.
    if (!inputEntities.containsKey("scopeType") || null == inputEntities.get("scopeType")) {
      if (inputEntities.containsKey("orderId")) {
        result.put("scopeType", "2");
      } else if (inputEntities.containsKey("projectId")) {
        result.put("scopeType", "1");
      } else {
        result.put("scopeType","0");
      }
    }
    inputEntities.forEach((k, v) -> {
      // The iterative input field is never copied, since it is fanned out below. A null scopeType
      // is skipped so that it cannot overwrite the default set above.
      if (!optionIterativeFieldNameIn.equals(k) && !("scopeType".equals(k) && v == null)) {
        result.put(k, v);
        if (v != null) {
          // _EXISTS is added only for non-empty lists and Boolean values, so a string or number is
          // copied without one.
          if (List.class.isInstance(v)) {
            if (!((List) v).isEmpty()) {
              result.put(k + "_EXISTS", true );
            }
          } else if (Boolean.class.isInstance(v)) {
            result.put(k + "_EXISTS", true);
          }
        }
      }
    });
    // Either risk key, even with a null value, sets risk_PERHAPS_EXISTS. A non-empty riskLabel
    // list also replaces the copied labels with quoted ones, e.g. [high] becomes ['high'].
    if (inputEntities.containsKey("riskStatus") || inputEntities.containsKey("riskLabel")) {
      if (inputEntities.containsKey("riskLabel")) {
        List<String> riskLabels = (List<String>) inputEntities.get("riskLabel");
        if (CollectionUtils.isNotEmpty(riskLabels)) {
          List<String> newRiskLabel = new ArrayList<>();
          for (String label : riskLabels) {
            newRiskLabel.add("'" + label + "'");
          }
          result.put("riskLabel", newRiskLabel);
        }
      }
      result.put("risk_PERHAPS_EXISTS", true);
    }
    // delStatus "0" is set after the copy loop, so it overrides any delStatus from the input.
    // Because of String.valueOf, both Boolean true and the string "TRUE" remove it.
    result.put("delStatus", "0");
    if (inputEntities.containsKey("delStatusNotNeed") && StringUtils.isNotBlank(String.valueOf(inputEntities.get("delStatusNotNeed"))) &&
            "true".equalsIgnoreCase(String.valueOf(inputEntities.get("delStatusNotNeed")))) {
      result.remove("delStatus");
    }
    if (inputEntities.containsKey("banned") && Boolean.TRUE.equals((Boolean) inputEntities.get("banned"))) {
      result.put("banned_true_EXISTE", true);
    } else if (inputEntities.containsKey("banned") && Boolean.FALSE.equals((Boolean) inputEntities.get("banned"))) {
      result.put("banned_false_EXISTE", true);
    }
    // keyword takes precedence, so fieldSorters is added only when no keyword remains. sortType
    // goes through String.valueOf, so Integer 0 and "0" both match, while 0.0 or an unknown value
    // adds no sorter.
    if (inputEntities.containsKey("keyword")) {
      result.put("searchRelevancySort_EXISTS", true);
    } else if ((inputEntities.containsKey("sortType") && "0".equals(String.valueOf(inputEntities.get("sortType"))))) {
      //需要创建时间降序
      result.put("fieldSorters",  new ArrayList<Map>() {{
        add(new HashMap<String, String>() {{
          put("fieldName", "gmt_create");
          put("order", "desc");
        }});
      }});
    } else if ((inputEntities.containsKey("sortType") && "1".equals(String.valueOf(inputEntities.get("sortType"))))) {
      //需要创建时间升序排
      result.put("fieldSorters", new ArrayList<Map>() {{
        add(new HashMap<String, String>() {{
          put("fieldName", "gmt_create");
          put("order", "asc");
        }});
      }});
    } else if ((inputEntities.containsKey("sortType") && "2".equals(String.valueOf(inputEntities.get("sortType"))))) {
      //需要修改时间降序排
      result.put("fieldSorters", new ArrayList<Map>() {{
        add(new HashMap<String, String>() {{
          put("fieldName", "gmt_modify");
          put("order", "desc");
        }});
      }});
    }
    else if ((inputEntities.containsKey("sortType") && "3".equals(String.valueOf(inputEntities.get("sortType"))))) {
      //需要名称升序排
      result.put("fieldSorters", new ArrayList<Map>() {{
        add(new HashMap<String, String>() {{
          put("fieldName", "name_prefix.pinyin");
          put("order", "asc");
        }});
        add(new HashMap<String, String>() {{
          put("fieldName", "name_suffix");
          put("order", "asc");
        }});
      }});
    }
    // When present and non-null, the iterative field must be a List. Each element yields one map:
    // with in "ids", out "id" and ids [7, 8], two maps carry id 7 and id 8. The output entry is
    // then a List, and a Map otherwise.
    if (inputEntities.containsKey(optionIterativeFieldNameIn) && inputEntities.get(optionIterativeFieldNameIn) != null &&
      !((List) inputEntities.get(optionIterativeFieldNameIn)).isEmpty()) {
      List<Map> resultList = new ArrayList<>();
      ((List) inputEntities.get(optionIterativeFieldNameIn)).forEach(x -> {
        Map<String, Object> oneResult = Maps.newHashMap();
        // putAll is shallow, so the copies share value objects such as the riskLabel list; only
        // the added element differs.
        oneResult.putAll(result);
        oneResult.put(optionIterativeFieldNameOut, x);
        resultList.add(oneResult);
      });
      context.put(outputEntitiesName, resultList);
    } else {
      context.put(outputEntitiesName, result);
    }
    return true;
  }
}
