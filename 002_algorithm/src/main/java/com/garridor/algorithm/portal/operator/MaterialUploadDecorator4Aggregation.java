/*
 * Copies an entity map from the context into a new map, flags non-empty list fields and attaches a
 * list of aggregation field mappings chosen by one entity value. initialize reads the input and
 * output context keys, the name of the selecting entity and an options object that must be
 * present. invoke requires that initialization succeeded. The result goes under the output key,
 * and the input map itself is not changed.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaterialUploadDecorator4Aggregation extends Operator {

    private static final Logger log = LoggerFactory.getLogger(MaterialUploadDecorator4Aggregation.class);

    @NonNull
    private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['oldEntitiesName']").get();

    @NonNull
    private static final ContextPath cp4OptionAggsTargetName = ContextPath.compile("$['option']['aggsTargetName']").get();

    @NonNull
    private static final ContextPath cp4OptionOutPutType2ESAggsName = ContextPath.compile("$['option']['outPutType2ESAggsName']").get();


    @NonNull
    private static final ContextPath cp4OutputEntitiesName = ContextPath.compile("$['output']['newEntitiesName']").get();

    /**
     * Maps a selector value to a list of single-entry maps. Only "maxTime" is present, mapping to
     * two field names, so any other selector gives null.
     */
    private final Map<String, Object> aggsFieldNameMap = new HashMap<String, Object>(){
        {
        put("maxTime",new ArrayList(){
            {
                add(new HashMap<String,String>(){
                    {
                        put("maxTime","approval_initiation_time");
                    }
                });
                add(new HashMap<String,String>(){
                    {
                        put("maxTime","approval_time");
                    }
                });

            }
        });
        }
    };

    private String inputOldEntitiesName = null;
    private String optionAggsTargetName = null;
    private String outputEntitiesName = null;
    /**
     * Null until initialize reads the option; initialize fails when it is null or empty.
     */
    private Optional<Map> outPutType2ESAggsName = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config,
                              final ContextReader globalVar,
                              final Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls return at once after the first success.
        if (hasInitialized) return true;

        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputEntities).ifPresent(x -> this.inputOldEntitiesName = x);
        contextReader.readAsString(cp4OptionAggsTargetName).ifPresent(x -> this.optionAggsTargetName = x);
        contextReader.read(cp4OptionOutPutType2ESAggsName,JsonObject.class).ifPresent(x -> this.outPutType2ESAggsName = JsonUtils.jsonToMap(x,true));
        contextReader.readAsString(cp4OutputEntitiesName).ifPresent(x -> this.outputEntitiesName = x);

        // aggsTargetName is not required here; when absent, the lookup in invoke uses a null key.
        if (StringUtils.isEmpty(this.inputOldEntitiesName) || StringUtils.isEmpty(this.outputEntitiesName)
                || this.outPutType2ESAggsName == null || !this.outPutType2ESAggsName.isPresent()) {
            log.error("EntityDecorator4AggregationFlattened Invalid output.entities/input in {}", config);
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
        // 写入entities到context中
        Optional<Map> inputEntitiesOpt = context.read(this.inputOldEntitiesName, Map.class);

        // A missing input map ends the step with false and writes nothing.
        if (!inputEntitiesOpt.isPresent()) {
            log.error("inputEntities not found");
            return false;
        }

        Map<String, Object> inputEntities = inputEntitiesOpt.get();

        Map<String, Object> result = Maps.newHashMap();
        // Every entry is copied unchanged, and a non-empty List value also adds key_EXISTS = true.
        // So {ids:[1], tags:[]} gives ids, tags and ids_EXISTS.
        inputEntities.forEach((k, v) -> {
            result.put(k, v);
            if (v != null && List.class.isInstance(v) && !((List<?>) v).isEmpty()) {
                result.put(k + "_EXISTS", true);
            }
        });
        // The target entity's value, not its name, is the lookup key. With target "agg" and
        // agg="maxTime", the two-map list goes under maxFieldsName; any other value puts null. An
        // input key maxFieldsName is overwritten.
        result.put("maxFieldsName",this.aggsFieldNameMap.get(inputEntities.get(this.optionAggsTargetName)));
        // The new map is stored under the output key and leaves the input entry in place.
        context.put(this.outputEntitiesName, result);

        return true;
    }
}
