/*
 * Turns one entity map from the context into search query parameters. It picks a nested scope from
 * orderId, projectId or workspaceId, copies the other fields with _EXISTS flags for non-empty
 * lists, flags banned, and chooses relevancy or date/name sorting. initialize must succeed first;
 * it stores the input and output context keys, the list field to fan out, and the key each element
 * goes under. When that field holds a non-empty list, invoke writes a list with one map per
 * element; otherwise it writes the single map.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @description: 将特征数据组装成搜索
 **/
public class EntityDecorator4search extends Operator {

    private static final Logger log = LoggerFactory.getLogger(EntityDecorator4search.class);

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
    /**
     * Once true, later initialize calls return true at once and ignore their config.
     */
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (hasInitialized) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEntities).ifPresent(x -> inputOldEntitiesName = x);
        contextReader.readAsString(cp4OutputEntities).ifPresent(x -> outputEntitiesName = x);
        contextReader.readAsString(cp4OptionIterativeFieldNameIn).ifPresent(x -> optionIterativeFieldNameIn = x);
        contextReader.readAsString(cp4OptionIterativeFieldNameOut).ifPresent(x -> optionIterativeFieldNameOut = x);
        // All four names are required; invoke compares optionIterativeFieldNameIn with equals,
        // which needs it non-null.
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
        Optional<Map> inputEntitiesOpt = context.read(inputOldEntitiesName, Map.class);
        if (!inputEntitiesOpt.isPresent()) {
            log.error("inputEntities not found");
            return false;
        }
        Map<String, Object> inputEntities = inputEntitiesOpt.get();
        // 如果keyword存在，但是其值为null或者为空串，则删除keyword
        if (inputEntities.containsKey("keyword") && (null == inputEntities.get("keyword") || StringUtils.isEmpty(String.valueOf(inputEntities.get("keyword"))))){
            // Removal happens before keyword presence decides sorting below, so a blank keyword
            // falls back to sortType ordering.
            inputEntities.remove("keyword");
        }
        Map<String, Object> result = Maps.newHashMap();

        // tenantScenario
        if(inputEntities.containsKey("orderId")){
            result.put("nestedName", "order_msg");
            result.put("nestedIdName", "order_id");
            result.put("nestedIdValue", inputEntities.get("orderId"));
        }else if(inputEntities.containsKey("projectId")){
            result.put("nestedName", "project_msg");
            result.put("nestedIdName", "project_id");
            result.put("nestedIdValue", inputEntities.get("projectId"));
            result.put("delStatus", "0");
        }else {
            result.put("nestedName", "space_msg");
            result.put("nestedIdName", "space_id");
            // This is the fallback scope; if workspaceId is absent as well, nestedIdValue is
            // stored as null.
            result.put("nestedIdValue", inputEntities.get("workspaceId"));
            result.put("delStatus", "0");
        }
        // 遍历其他字段
        inputEntities.forEach((k, v) -> {
            if (!optionIterativeFieldNameIn.equals(k)){
                result.put(k, v);
                // Only a non-empty List gets a flag: ids = [1] adds ids_EXISTS true, while an
                // empty list or a non-list value adds none.
                if(v != null && List.class.isInstance(v) && !((List) v).isEmpty()){
                    result.put(k + "_EXISTS", true);
                }
            }
        });
        // 根据条件设置
        if (inputEntities.containsKey("banned") && Boolean.TRUE.equals((Boolean) inputEntities.get("banned"))){
            result.put("banned_true_EXISTE", true);
        }else if (inputEntities.containsKey("banned") && Boolean.FALSE.equals((Boolean) inputEntities.get("banned"))){
            result.put("banned_false_EXISTE", true);
        }

        // A keyword that survived the blank check selects relevancy sorting and overrides
        // sortType. sortType is compared through String.valueOf, so both "0" and the integer 0
        // match; values outside 0 to 3 add no sorters.
        if (inputEntities.containsKey("keyword")){
            result.put("searchRelevancySort_EXISTS", true);
        }else if(inputEntities.containsKey("sortType") && "0".equals(String.valueOf(inputEntities.get("sortType")))){
            // 日期降序
            result.put("nestedFieldSorters", new ArrayList<Map>(){{
                add(new HashMap(){{
                    put("nestedFieldName", "gmt_create");
                    put("order", "desc");
                }});
            }});
        }else if(inputEntities.containsKey("sortType") && "1".equals(String.valueOf(inputEntities.get("sortType")))){
            // 日期升序
            result.put("nestedFieldSorters", new ArrayList<Map>(){{
                add(new HashMap(){{
                    put("nestedFieldName", "gmt_create");
                    put("order", "asc");
                }});
            }});
        }else if(inputEntities.containsKey("sortType") && "2".equals(String.valueOf(inputEntities.get("sortType")))){
            // 最近更新
            result.put("nestedFieldSorters", new ArrayList<Map>(){{
                add(new HashMap(){{
                    put("nestedFieldName", "gmt_modify");
                    put("order", "desc");
                }});
            }});
        }else if(inputEntities.containsKey("sortType") && "3".equals(String.valueOf(inputEntities.get("sortType")))){
            // 名称排序
            result.put("nestedFieldSorters", new ArrayList<Map>(){{
                // List order is sort priority: name_prefix.pinyin first, then name_suffix, both
                // ascending.
                add(new HashMap(){{
                    put("nestedFieldName", "name_prefix.pinyin");
                    put("order", "asc");
                }});
                add(new HashMap(){{
                    put("nestedFieldName", "name_suffix");
                    put("order", "asc");
                }});
            }});
        }


        // The cast means a non-list value here throws ClassCastException. Copies are shallow: for
        // ids = [7, 8], two maps are written, identical except that the output key holds 7 or 8,
        // and both share one nestedFieldSorters list.
        if (inputEntities.containsKey(optionIterativeFieldNameIn) && inputEntities.get(optionIterativeFieldNameIn)!=null && !((List) inputEntities.get(optionIterativeFieldNameIn)).isEmpty()){
            List<Map> resultList = new ArrayList<>();
            ((List) inputEntities.get(optionIterativeFieldNameIn)).forEach(x -> {
                Map<String, Object> oneResult = Maps.newHashMap();
                oneResult.putAll(result);
                oneResult.put(optionIterativeFieldNameOut, x);
                resultList.add(oneResult);
            });
            context.put(outputEntitiesName, resultList);
        }else{
            context.put(outputEntitiesName, result);
        }
        return true;
    }
}
