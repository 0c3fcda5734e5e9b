/*
 * Turns a list of selling points into flat entity JSON objects, one per goods attribute path.
 * initialize must succeed first: it reads five context names from the config. invoke then reads
 * the order id, the selling points array and a "W:H" ratio under those names. It calls
 * extractEntityFromSellingPoint for each selling point and joins all entities into one array. It
 * also records how many entities each selling point produced, then writes both results back to the
 * context.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.portal.operator.DslBuilder;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cmp2 中 分割后根据sellingPoint构造 entity
 */
public class EntityExtractor4SellingPoints extends Operator {

    private static final Logger log = LoggerFactory.getLogger(DslBuilder.class);

    private static final Pattern whRatioPattern = Pattern.compile("^([0-9]+):([0-9]+)$");

    @NonNull
    private static final ContextPath cp4InputOrderId = ContextPath.compile("$['input']['orderId']").get();
    @NonNull
    private static final ContextPath cp4InputSellingPoints = ContextPath.compile("$['input']['sellingPoints']").get();
    @NonNull
    private static final ContextPath cp4InputWidthHeightRatio = ContextPath.compile("$['input']['widthHeightRatio']").get();
    @NonNull
    private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['entities']").get();

    @NonNull
    private static final ContextPath cp4OutputSellingPointEntityCountList = ContextPath.compile("$['output']['sellingPointEntityCountList']").get();

    /**
     * Becomes true only when all five names below are non-blank; invoke refuses to run until then.
     */
    private boolean isOk = false;

    /**
     * These hold context key names taken from the config, not the values themselves; invoke
     * resolves them against the Context on each call.
     */
    private String inputOrderId = null;
    private String inputSellingPoints = null;
    private String inputWidthHeightRatio = null;
    private String outputEntitiesName = null;
    private String outputSellingPointEntityCountListNamr = null;


    @Override
    public boolean initialize(
        final JsonObject config,
        final ContextReader globalVar,
        final Map<String, GlobalResource.Resource> globalResources) {
        // A second call after a successful one keeps the first config. After a failed call, the
        // fields may already be partly set and are overwritten on retry.
        if (isInitialized()) {
            return true;
        }

        final ContextReader contextReader = new ContextReader(config, true);
        // 输入
        contextReader.readAsString(cp4InputOrderId).ifPresent(x -> inputOrderId = x);
        contextReader.readAsString(cp4InputSellingPoints).ifPresent(x -> inputSellingPoints = x);
        contextReader.readAsString(cp4InputWidthHeightRatio).ifPresent(x -> inputWidthHeightRatio = x);
        // 输出
        contextReader.readAsString(cp4OutputEntities).ifPresent(x -> outputEntitiesName = x);
        contextReader.readAsString(cp4OutputSellingPointEntityCountList).ifPresent(x -> outputSellingPointEntityCountListNamr = x);

        // isAnyBlank treats null, empty and whitespace-only values as blank, so a key missing from
        // the config fails here.
        if (
            StringUtils.isAnyBlank(
                inputOrderId,
                inputSellingPoints,
                inputWidthHeightRatio,
                outputEntitiesName,
                outputSellingPointEntityCountListNamr
            )) {
            log.error("Invalid input in {}", config);
            return false;
        }
        isOk = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return isOk;
    }

    @Override
    public boolean invoke(final Context context) {
        if (!isInitialized()) {
            log.error("{} has not been initialized", getClass().getSimpleName());
            return false;
        }


        // Each input must be present with the expected JSON type. Otherwise invoke logs and
        // returns false before building anything.
        Optional<JsonPrimitive> orderIdJP = context.read(inputOrderId, JsonPrimitive.class);

        if (!orderIdJP.isPresent()) {
            log.error("SegmentESResultExtractor: orderId not found");
            return false;
        }
        Optional<JsonArray> sellingPointsJP = context.read(inputSellingPoints, JsonArray.class);

        if (!sellingPointsJP.isPresent()) {
            log.error("SegmentESResultExtractor: sellingPoints not found");
            return false;
        }

        Optional<JsonPrimitive> widthHeightRatioJP = context.read(inputWidthHeightRatio, JsonPrimitive.class);

        if (!widthHeightRatioJP.isPresent()) {
            log.error("SegmentESResultExtractor: widthHeightRatio not found");
            return false;
        }

        // segEntities is the flattened result. sellingPointEntityCountList keeps one count per
        // selling point, in input order, so the flat array can be split back. For example, selling
        // points with 2 and 3 attribute paths give 5 entities and counts [2, 3].
        JsonArray segEntities = new JsonArray();
        List<Integer> sellingPointEntityCountList = new ArrayList<>();

        // Any exception is logged and swallowed, such as a selling point that is not an object, a
        // missing sellingPointId or a bad ratio. Entities gathered before the failure stay, and
        // later selling points are skipped.
        try {
            sellingPointsJP.get().forEach(sp ->{
                // extractEntityFromSellingPoint always returns a present Optional, so every
                // selling point adds a count, even 0 for an empty goodsAttrsList.
                Optional<JsonArray> t = extractEntityFromSellingPoint(sp.getAsJsonObject(), orderIdJP.get(), widthHeightRatioJP.get());
                t.ifPresent(tp->{segEntities.addAll(tp);
                    sellingPointEntityCountList.add(tp.size());
                });
            });
        }catch (Exception e){
            log.error("error while analyse sellingPoint");
        }

        // This catches both a failure on the first selling point and input where every
        // goodsAttrsList is empty. In that second case the counts can be [0, 0] while segEntities
        // is empty, so checking both lists is needed.
        if (segEntities.isEmpty() || sellingPointEntityCountList.isEmpty()) {
            log.error("Invalid sellingPointEntity");
            return false;
        }

        // Entities go out as a JsonArray, while the counts go out as a Java List<Integer>.
        context.put(outputEntitiesName, segEntities);
        context.put(outputSellingPointEntityCountListNamr, sellingPointEntityCountList);

        return true;
    }


    /**
     * Builds one entity per entry of the selling point's goodsAttrsList. Every entity carries the
     * order id, the selling point id as rand_seed, the ratio as width and height, and fields
     * derived by splitting the attribute path on underscores.
     */
    private Optional<JsonArray> extractEntityFromSellingPoint(JsonObject sellingPointInfo, JsonPrimitive orderId, JsonPrimitive widthHeightRatio){

        JsonArray entityList = new JsonArray();
        // Throws if sellingPointId is missing or not numeric; the exception reaches the catch in
        // invoke.
        Long sellingPointId = sellingPointInfo.getAsJsonObject().getAsJsonPrimitive("sellingPointId").getAsLong();
        // The ratio string is split on ':' once per selling point, so "16:9" gives width 16 and
        // height 9. A value without a colon throws ArrayIndexOutOfBoundsException, and non-digits
        // throw NumberFormatException.
        Long width = Long.valueOf(widthHeightRatio.getAsString().split(":")[0]);
        Long height = Long.valueOf(widthHeightRatio.getAsString().split(":")[1]);
        JsonArray goodsAttrsList = sellingPointInfo.getAsJsonObject().getAsJsonArray("goodsAttrsList");

        goodsAttrsList.forEach(attrStr->{
            JsonObject entities = new JsonObject();
            entities.add("orderId", orderId);
            entities.add("rand_seed", new JsonPrimitive(sellingPointId));
            JsonArray t = new JsonArray();
            t.add(attrStr);
            entities.add("selling_point_goods_attrs_path_original", t);
            entities.addProperty("selling_point_goods_attrs_path_original_EXISTS", true);
            entities.add("width", new JsonPrimitive(width));
            entities.add("height", new JsonPrimitive(height));
            // 拆解属性路径
            JsonArray goodsAttrsIdsList = new JsonArray();
            JsonArray goodsAttrsIdsValueList = new JsonArray();
            JsonArray goodsAttrsIdsTypesList = new JsonArray();
            JsonArray goodsAttrsIdsDescList = new JsonArray();
            JsonArray attrIds = new JsonArray();

            // String.split drops trailing empty pieces, so "10_20_" counts as two levels, not
            // three.
            List<String> goodsPaths = Arrays.asList(attrStr.getAsString().split("_"));
            int goodsPathLevels = goodsPaths.size();

            // Worked case "10_20_30_40" (4 levels): attrIds ["20"], goodsAttrsIdsList ["10_20"],
            // goodsAttrsIdsValueList ["10_20_30"] and goodsAttrsIdsTypesList ["10_20_30_40"]. With
            // 3 levels, the types entry is the whole path plus "_0".
            switch(goodsPathLevels){
                case 2:
                    attrIds.add(goodsPaths.get(1));
                    goodsAttrsIdsList.add(attrStr);
                    break;
                case 3:
                    attrIds.add(goodsPaths.get(1));
                    goodsAttrsIdsList.add(goodsPaths.get(0) + "_" + goodsPaths.get(1));
                    goodsAttrsIdsValueList.add(attrStr);
                    goodsAttrsIdsTypesList.add(attrStr.getAsString()+"_0");
                    break;
                case 4:
                    attrIds.add(goodsPaths.get(1));
                    goodsAttrsIdsList.add(goodsPaths.get(0) + "_" + goodsPaths.get(1));
                    goodsAttrsIdsValueList.add(goodsPaths.get(0) +"_"+ goodsPaths.get(1)+ "_" + goodsPaths.get(2));
                    goodsAttrsIdsTypesList.add(attrStr);
                    break;
                case 5:
                    attrIds.add(goodsPaths.get(1));
                    goodsAttrsIdsList.add(goodsPaths.get(0) +"_"+ goodsPaths.get(1));
                    goodsAttrsIdsValueList.add(goodsPaths.get(0) +"_"+ goodsPaths.get(1)+ "_" + goodsPaths.get(2));
                    goodsAttrsIdsTypesList.add(goodsPaths.get(0) +"_"+ goodsPaths.get(1)+ "_" + goodsPaths.get(2) + "_" +goodsPaths.get(3));
                    goodsAttrsIdsDescList.add(attrStr);
                    break;
                // One level, or more than five, leaves every derived list empty. The entity still
                // gets its base fields and the original path.
                default:
                    break;
            }

            // The merge list concatenates the level lists in a fixed order: ids, value, types,
            // desc. For the 4-level example it is ["10_20", "10_20_30", "10_20_30_40"].
            JsonArray goodsAttrsMergeList = new JsonArray();
            // Each derived list is added only when non-empty, together with a matching _EXISTS
            // flag. Consumers can therefore tell a missing level from an empty one.
            if (!goodsAttrsIdsList.isEmpty()) {
                entities.add("goodsAttrsIdsList", goodsAttrsIdsList);
                entities.addProperty("goodsAttrsIdsList_EXISTS", true);
                goodsAttrsMergeList.addAll(goodsAttrsIdsList);
            }

            if (!goodsAttrsIdsValueList.isEmpty()) {
                entities.add("goodsAttrsIdsValueList", goodsAttrsIdsValueList);
                entities.addProperty("goodsAttrsIdsValueList_EXISTS", true);
                goodsAttrsMergeList.addAll(goodsAttrsIdsValueList);
            }

            if (!goodsAttrsIdsTypesList.isEmpty()) {
                entities.add("goodsAttrsIdsTypesList", goodsAttrsIdsTypesList);
                entities.addProperty("goodsAttrsIdsTypesList_EXISTS", true);
                goodsAttrsMergeList.addAll(goodsAttrsIdsTypesList);
            }

            if (!goodsAttrsIdsDescList.isEmpty()) {
                entities.add("goodsAttrsIdsDescList", goodsAttrsIdsDescList);
                entities.addProperty("goodsAttrsIdsDescList_EXISTS", true);
                goodsAttrsMergeList.addAll(goodsAttrsIdsDescList);
            }

            if (!attrIds.isEmpty()) {
                entities.add("attrIds", attrIds);
                entities.addProperty("attrIds_EXISTS", true);
            }
            if (!goodsAttrsMergeList.isEmpty()) {
                entities.add("goodsAttrsMergeList", goodsAttrsMergeList);
                entities.addProperty("goodsAttrsMergeList_EXISTS", true);
            }

            // Every attribute path yields exactly one entity, whatever its level count, so the
            // count for a selling point equals its goodsAttrsList size.
            entityList.add(entities);
        });

        return Optional.of(entityList);
    }

}
