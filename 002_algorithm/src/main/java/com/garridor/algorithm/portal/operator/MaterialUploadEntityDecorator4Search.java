/*
 * Turns one entity map from the context into either a single search entity or a list of them, one
 * per element of a configured list field. It copies every entry except that field, flags non-empty
 * lists with an _EXISTS key and drops a null or empty keyword. initialize needs all four config
 * values: the input and output context keys, and the names of the field read and the field written
 * per element.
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
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaterialUploadEntityDecorator4Search extends Operator {

    private static final Logger log = LoggerFactory.getLogger(MaterialUploadEntityDecorator4Search.class);

    @NonNull
    private static final ContextPath cp4OptionIterativeFieldNameIn = ContextPath.compile("$['option']['iterativeFieldNameIn']").get();

    @NonNull
    private static final ContextPath cp4OptionIterativeFieldNameOut = ContextPath.compile("$['option']['iterativeFieldNameOut']").get();

    @NonNull
    private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['oldEntitiesName']").get();

    @NonNull
    private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['newEntitiesName']").get();

    private String inputOldEntitiesName = null;
    private String outputEntitiesName = null;

    /**
     * In names the list field to split on; Out names the key under which each copy receives its
     * element.
     */
    private String optionIterativeFieldNameIn = null;
    private String optionIterativeFieldNameOut = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config,
                              final ContextReader globalVar,
                              final Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls return at once after the first success.
        if (hasInitialized) return true;

        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputEntities).ifPresent(x -> this.inputOldEntitiesName = x);
        contextReader.readAsString(cp4OutputEntities).ifPresent(x -> this.outputEntitiesName = x);
        contextReader.readAsString(cp4OptionIterativeFieldNameIn).ifPresent(x -> this.optionIterativeFieldNameIn = x);
        contextReader.readAsString(cp4OptionIterativeFieldNameOut).ifPresent(x -> this.optionIterativeFieldNameOut = x);

        // All four values are required; any missing one leaves the operator uninitialized.
        if (StringUtils.isEmpty(this.inputOldEntitiesName) || StringUtils.isEmpty(this.outputEntitiesName) || StringUtils.isEmpty(this.optionIterativeFieldNameIn) || StringUtils.isEmpty(this.optionIterativeFieldNameOut)) {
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
        // 写入entities到context中
        Optional<Map> inputEntitiesOpt = context.read(this.inputOldEntitiesName, Map.class);

        // A missing input map ends the step with false and writes nothing.
        if (!inputEntitiesOpt.isPresent()) {
            log.error("inputEntities not found");
            return false;
        }

        Map<String, Object> inputEntities = inputEntitiesOpt.get();

        Map<String, Object> result = Maps.newHashMap();
        // The iterative field is left out of the shared copy, so it never appears in the output
        // and never gets an _EXISTS flag. Other non-empty lists add key_EXISTS = true.
        inputEntities.forEach((k, v) -> {
            if (!this.optionIterativeFieldNameIn.equals(k)) {
                result.put(k, v);
                if (v != null && List.class.isInstance(v) && !((List<?>) v).isEmpty()) {
                    result.put(k + "_EXISTS", true);
                }
            }
        });

        // keyword is dropped when present with null or with a value whose String.valueOf is empty.
        // It is removed from both the read map and the already built result.
        if (inputEntities.containsKey("keyword") &&
                (null == inputEntities.get("keyword") || StringUtils.isEmpty(String.valueOf(inputEntities.get("keyword"))))
        ){
            inputEntities.remove("keyword");
            result.remove("keyword");
        }
        // one output entity per element of the iterative field, otherwise a single entity
        if (inputEntities.containsKey(this.optionIterativeFieldNameIn) &&
                inputEntities.get(this.optionIterativeFieldNameIn) != null && !((List<?>) inputEntities.get(this.optionIterativeFieldNameIn)).isEmpty()) {
            // The value is cast to List, so it must be a List when present and non-null. A null or
            // empty list takes the single-entity branch.
            List<Map> resultList = new ArrayList<>();
            ((List<?>) inputEntities.get(this.optionIterativeFieldNameIn)).forEach(x -> {
                // Each copy is shallow, so values from result are shared by every copy. Example:
                // {city:[a,b], n:1} with In=city and Out=oneCity gives [{n:1, oneCity:a}, {n:1,
                // oneCity:b}].
                Map<String, Object> oneResult = Maps.newHashMap();
                oneResult.putAll(result);
                oneResult.put(this.optionIterativeFieldNameOut, x);
                resultList.add(oneResult);
            });
            context.put(this.outputEntitiesName, resultList);
        } else {
            // Readers of the output key get a List or a Map depending on the input.
            context.put(this.outputEntitiesName, result);
        }

        return true;
    }
}
