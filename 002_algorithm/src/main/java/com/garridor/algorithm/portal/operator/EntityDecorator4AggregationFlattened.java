/*
 * Builds a flat query-parameter map from one request map in the context and stores it under the
 * configured output name. Unlike the non-flattened variant, the output is always a single map and
 * has no nested scope. initialize must succeed first: it reads the input and output names and the
 * aggregation target key. It also merges a required config object of extra aggregation names into
 * aggsFieldNameMap. invoke normalises keyword search fields, infers scopeType, adds presence
 * flags, rewrites risk labels and attaches the aggregation field names for the requested target.
 */
package com.garridor.algorithm.portal.operator;

import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDecorator4AggregationFlattened extends Operator {

  private static final Logger log = LoggerFactory.getLogger(EntityDecorator4AggregationFlattened.class);

  @NonNull
  private final static ContextPath cp4InputEntities =
      ContextPath.compile("$['input']['oldEntitiesName']").get();
  @NonNull
  private final static ContextPath cp4OptionAggsTargetName =
      ContextPath.compile("$['option']['aggsTargetName']").get();
  @NonNull
  private final static ContextPath cp4OptionOutPutType2ESAggsName =
          ContextPath.compile("$['option']['outPutType2ESAggsName']").get();
  @NonNull
  private final static ContextPath cp4OutputEntitiesName =
      ContextPath.compile("$['output']['newEntitiesName']").get();

  /**
   * Every value here is a list of {name} maps. initialize adds entries to this instance's map or
   * replaces existing ones, so a config key such as fileSubType replaces its default.
   */
  private final Map<String, Object> aggsFieldNameMap = new HashMap<String, Object>() {
    {
      put("fileSubType",new ArrayList<Map>() {{add(new HashMap() {
        {
          put("name", "file_sub_type");
        }
      }); }});

      put("createId",new ArrayList<Map>() {{add(new HashMap() {
        {
          put("name", "create_id");
        }
      }); }});

      put("riskStatus",new ArrayList<Map>() {{add(new HashMap() {
        {
          put("name", "risk_status");
        }
      }); }});

      put("riskLabel",new ArrayList<Map>() {{add(new HashMap() {
        {
          put("name", "risk_label");
        }
      }); }});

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

      put("sysCustomTagValueIds", new ArrayList<Map>() {
        {
          add(new HashMap() {
            {
              put("name", "sys_custom_tag_value_ids");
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

      put("fileSubType",new ArrayList<Map>() {{add(new HashMap() {
        {
          put("name", "file_sub_type");
        }
      }); }});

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


      put("project",new ArrayList<Map>() {{add(new HashMap() {
        {
          put("name", "project_id");
        }
      }); }});
        put("channelType",new ArrayList<Map>() {{add(new HashMap() {
            {
                put("name", "channel_type");
            }
        }); }});
        put("approvalStatus",new ArrayList<Map>() {{add(new HashMap() {
            {
                put("name", "approval_status");
            }
        }); }});
    }
  };

  private String inputOldEntitiesName = null;
  private String optionAggsTargetName = null;
  private String outputEntitiesName = null;
  /**
   * Stays null until the config supplies the outPutType2ESAggsName object. A null or empty
   * Optional fails initialization.
   */
  private Optional<Map> outPutType2ESAggsName = null;
  private boolean hasInitialized = false;

  @Override
  public boolean initialize(
      JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
    if (hasInitialized) {
      return true;
    }
    final ContextReader contextReader = new ContextReader(config, true);

    contextReader.readAsString(cp4InputEntities)
        .ifPresent(x -> inputOldEntitiesName = x);

    contextReader.readAsString(cp4OptionAggsTargetName)
        .ifPresent(x -> optionAggsTargetName = x);

    contextReader.read(cp4OptionOutPutType2ESAggsName, JsonObject.class)
            .ifPresent(x -> outPutType2ESAggsName = JsonUtils.jsonToMap(x, true));

    contextReader.readAsString(cp4OutputEntitiesName)
        .ifPresent(x -> outputEntitiesName = x);

    if (StringUtils.isEmpty(inputOldEntitiesName) || StringUtils.isEmpty(outputEntitiesName) || outPutType2ESAggsName == null || !outPutType2ESAggsName.isPresent()) {
      log.error("EntityDecorator4AggregationFlattened Invalid output.entities/input in {}", config);
      return false;
    }

    // Each config entry becomes a list of descriptors from its comma-split value; for example,
    // {"foo":"a,b"} gives foo → [{name:a},{name:b}]. Values go through String.valueOf, so a
    // non-string value is split as its text form.
    outPutType2ESAggsName.ifPresent(m -> m.keySet().forEach(k -> {String v = String.valueOf(m.get(k));
        String[] splitV = v.split(",");
    ArrayList<Map> t = new ArrayList<>();
    Arrays.stream(splitV).forEach(sv -> t.add(new HashMap(){{put("name" , sv);}}));
    aggsFieldNameMap.put((String) k, t);
    }));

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

    // A null or empty keyword is removed. The materialIdNameQuery step below may then set it
    // again.
    if (inputEntities.containsKey("keyword") && (null == inputEntities.get("keyword") || StringUtils.isEmpty(String.valueOf(inputEntities.get("keyword"))))){
      inputEntities.remove("keyword");
    }
    // A non-empty materialIdNameQuery becomes the keyword. If it is made only of digits, it also
    // becomes idQuery: "12345" sets both, while "abc1" or "-5" sets only keyword, because
    // isNumeric rejects signs and letters.
    if (inputEntities.containsKey("materialIdNameQuery") && (null != inputEntities.get("materialIdNameQuery") && StringUtils.isNotEmpty(String.valueOf(inputEntities.get("materialIdNameQuery"))))){
      inputEntities.put("keyword", String.valueOf(inputEntities.get("materialIdNameQuery")));
      if (StringUtils.isNumeric(String.valueOf(inputEntities.get("materialIdNameQuery")))){
        inputEntities.put("idQuery", String.valueOf(inputEntities.get("materialIdNameQuery")));
      }
    }

    Map<String, Object> result = Maps.newHashMap();
    // 未传scopeType时根据orderId/projectId推断
    if (!inputEntities.containsKey("scopeType") || null == inputEntities.get("scopeType")){
      if (inputEntities.containsKey("orderId")){
        result.put("scopeType", "2");
      }else if (inputEntities.containsKey("projectId")){
        result.put("scopeType", "1");
      }else{
        result.put("scopeType", "0");
      }
    }

    inputEntities.forEach((k,v) ->{
      // Flags are set for non-empty lists and for any Boolean, so banned=false still yields
      // banned_EXISTS=true.
      if (!("scopeType".equals(k) && v == null)) result.put(k,v);
      if (v != null){
        if (List.class.isInstance(v) && !((List) v).isEmpty()){
          result.put(k + "_EXISTS", true);
        } else if (Boolean.class.isInstance(v)){
          result.put(k + "_EXISTS", true);
        }}
    });

    // Either risk key sets risk_PERHAPS_EXISTS. Labels are wrapped in single quotes, for example
    // ["high"] → ["'high'"], replacing the copied list. An empty or null riskLabel is left as it
    // was copied.
    if (inputEntities.containsKey("riskStatus") || inputEntities.containsKey("riskLabel")){
        if (inputEntities.containsKey("riskLabel")){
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
    // Set after the copy loop, so it always overrides any delStatus sent in the request.
    result.put("delStatus", "0");
    // A banned key that is null or absent sets neither flag. Only a Boolean true or false picks
    // the matching flag.
    if (inputEntities.containsKey("banned") && Boolean.TRUE.equals((Boolean) inputEntities.get("banned"))){
      result.put("banned_true_EXISTE", true);
    }else if (inputEntities.containsKey("banned") && Boolean.FALSE.equals((Boolean) inputEntities.get("banned"))){
      result.put("banned_false_EXISTE", true);
    }
    // aggs字段添加
    result.put("aggsFieldsName", aggsFieldNameMap.get(inputEntities.get(optionAggsTargetName)));
    context.put(outputEntitiesName, result);
    return true;
  }
}
