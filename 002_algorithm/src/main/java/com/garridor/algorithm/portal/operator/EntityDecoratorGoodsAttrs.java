/*
 * Prepares one entity map from the context for a goods-attribute search. It derives segment query
 * fields, copies entries with _EXISTS and _LENGTH markers, and splits attribute path strings into
 * id, type and description lists. It also computes a duration, maps numeric tags to attribute ids
 * through a Spring bean, and converts textVector to doubles. initialize must succeed first; it
 * stores the input and output context keys, the list field to fan out and the key each element
 * goes under. invoke writes one map or, when that field holds a non-empty list, one shallow copy
 * per element.
 */
package com.garridor.algorithm.portal.operator;

import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.Cmp2AttrConfig;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.SpringContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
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
public class EntityDecoratorGoodsAttrs extends Operator {

    private static final Logger log = LoggerFactory.getLogger(EntityDecoratorGoodsAttrs.class);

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
        Map<String, Object> result = Maps.newHashMap();

        // 处理是否使用分割素材品类分割项的关键字
        if (inputEntities.containsKey("segmentIdQuery") && null != inputEntities.get("segmentIdQuery")
                && StringUtils.isNotEmpty(String.valueOf(inputEntities.get("segmentIdQuery")))
        ){
            // These keys go into inputEntities before the copy loop so that the loop carries them
            // into result. Because two of them are Boolean, the loop also adds
            // shouldSegQueryFlag_EXISTS and segKeywordQuery_EXISTS_EXISTS.
            inputEntities.put("shouldSegQueryFlag",true);
            inputEntities.put("segKeywordQuery", String.valueOf(inputEntities.get("segmentIdQuery")));
            inputEntities.put("segKeywordQuery_EXISTS", true);
            // 如果是纯数字，也使用分割id进行匹配
            if (StringUtils.isNumeric(String.valueOf(inputEntities.get("segmentIdQuery")))) {
                // StringUtils.isNumeric accepts digits only, so "123" sets segIdQuery while "-1",
                // "1.5" and "A12" stay keyword-only.
                inputEntities.put("segIdQuery", String.valueOf(inputEntities.get("segmentIdQuery")));
                inputEntities.put("segIdQuery_EXISTS", true);
            }
        }

        // 遍历其他字段
        inputEntities.forEach((k, v) -> {
            if (!optionIterativeFieldNameIn.equals(k)){
                result.put(k, v);
                if(v != null){
                    // Non-empty lists get both markers: ids = [3, 4] adds ids_EXISTS true and
                    // ids_LENGTH 2. Any Boolean, even false, gets _EXISTS. Empty lists, strings
                    // and numbers get neither.
                    if(List.class.isInstance(v) && !((List) v).isEmpty()){
                        result.put(k + "_EXISTS", true);
                        result.put(k + "_LENGTH", ((List) v).size());
                    }else if(Boolean.class.isInstance(v)){
                        result.put(k + "_EXISTS", true);
                    }
                    // ++++++++ goodsAttrsPathStr4Rank 拆分
                    if(StringUtils.equals("goodsAttrsPathStr4Rank", k)){
                        // 遍历拆分goodsAttrs
                        List<String> inParam = new ArrayList<>();
                        ((List) v).forEach(val->inParam.add(val.toString()));
                        // This block needs only a non-null value, so an empty list still stores
                        // three empty lists with _EXISTS true and _LENGTH 0, and a non-list value
                        // throws ClassCastException at the cast above.
                        List<String> goodsAttrsIdsList = new ArrayList<>();
                        List<String> goodsAttrsIdsTypesList = new ArrayList<>();
                        List<String> goodsAttrsIdsDescList = new ArrayList<>();
                        extractGoodsAttrs(inParam, goodsAttrsIdsList, goodsAttrsIdsTypesList, goodsAttrsIdsDescList);
                        result.put("goodsAttrsIdsList", goodsAttrsIdsList);
                        result.put("goodsAttrsIdsTypesList", goodsAttrsIdsTypesList);
                        result.put("goodsAttrsIdsDescList", goodsAttrsIdsDescList);

                        result.put("goodsAttrsIdsList_EXISTS", true);
                        result.put("goodsAttrsIdsTypesList_EXISTS", true);
                        result.put("goodsAttrsIdsDescList_EXISTS", true);
                        result.put("goodsAttrsIdsList_LENGTH", goodsAttrsIdsList.size());
                        result.put("goodsAttrsIdsTypesList_LENGTH", goodsAttrsIdsTypesList.size());
                        result.put("goodsAttrsIdsDescList_LENGTH", goodsAttrsIdsDescList.size());
                    }
                }

            }
        });

        // 素材生产时间
        if(result.containsKey("gmtStuffEnd") && result.containsKey("gmtStuffStart")){
            // Both values are parsed from toString as whole numbers: end 1000 and start 400 give
            // duration 600. containsKey does not exclude nulls, so a null timestamp throws
            // NullPointerException.
            Long duration =  Long.valueOf(result.get("gmtStuffEnd").toString()) - Long.valueOf(result.get("gmtStuffStart").toString());
            result.put("duration", duration);
        }

        // cmpTags attrIds转换
        Cmp2AttrConfig cmp2AttrConfig = (Cmp2AttrConfig) SpringContextUtil.getBean("cmp2AttrConfig");
        if(result.containsKey("tags") && null != result.get("tags") && !((List) result.get("tags")).isEmpty() && cmp2AttrConfig !=null){
            List<Long> cmpTags = new ArrayList<>();
            List<Long> attrIds = new ArrayList<>();
            ((List) result.get("tags")).forEach(x -> {
                // Only all-digit strings are kept, so tags ["12", "abc", ""] give cmpTags [12]. A
                // digit string beyond the long range makes parseLong throw NumberFormatException.
                if (!StringUtils.isEmpty(x.toString()) && StringUtils.isNumeric(x.toString())){
                    cmpTags.add(Long.parseLong(x.toString()));
                }
            });
            // attrIds starts empty and is passed to the bean with cmpTags; whatever it holds after
            // the call is stored, and its size becomes attrIds_LENGTH.
            cmp2AttrConfig.transformCmpTags2GoodsAttrs(cmpTags, attrIds);
            result.put("cmpTags", cmpTags);
            result.put("attrIds", attrIds);

            result.put("cmpTags_EXISTS", true);
            result.put("attrIds_EXISTS", true);
            result.put("cmpTags_LENGTH", cmpTags.size());
            result.put("attrIds_LENGTH", attrIds.size());
        }

        // textVector
        if(result.containsKey("textVector") && null != result.get("textVector") && !((List) result.get("textVector")).isEmpty()){
            List<Double> textVectorDouble = new ArrayList<>();
            ((List) result.get("textVector")).forEach(x -> {
                // Elements pass through their string form, so 1, "1" and 1.0 all become 1.0, and a
                // non-numeric element throws NumberFormatException. Only the entry in result is
                // replaced; inputEntities keeps the original list.
                textVectorDouble.add(Double.valueOf(String.valueOf(x)));
            });
            result.put("textVector", textVectorDouble);
        }

        // Works like the single-map path, but a non-list value throws ClassCastException at the
        // cast. Every copy shares nested lists such as goodsAttrsIdsList with the others.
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

    // 按"_"拆分路径，依层数分别存入属性id、类型和描述列表
    private void extractGoodsAttrs(List<String> goodsAttrsPathStr, List<String> goodsAttrsIdsList,
                                   List<String> goodsAttrsIdsTypesList, List<String> goodsAttrsIdsDescList) {
        // By level: a_b stores a_b in ids. a_b_c has no break after case 3, so ids gets a_b twice
        // and types gets a_b_c_0 then a_b_c. a_b_c_d gives ids a_b and types a_b_c_d. a_b_c_d_e
        // gives ids a_b, types a_b_c_d and desc a_b_c_d_e. Any other segment count adds nothing.
        for (int i = 0; i < goodsAttrsPathStr.size(); i++) {
            String goodsAttrsPath = goodsAttrsPathStr.get(i);
            // String.split drops trailing empty segments, so a_b_ counts as two levels and is
            // stored whole, while a leading _ yields an empty first segment.
            List<String> goodsPaths = Arrays.asList(goodsAttrsPath.split("_"));
            int goodsPathLevels = goodsPaths.size();
            switch (goodsPathLevels) {
                case 2:
                    goodsAttrsIdsList.add(goodsAttrsPath);
                    break;
                case 3:
                    //考虑到3层的时候，goodsAttrsPath没存，此时应该也一同存了
                    goodsAttrsIdsList.add(goodsPaths.get(0)+"_"+goodsPaths.get(1));
                    goodsAttrsIdsTypesList.add(goodsAttrsPath+"_0");
                case 4:
                    goodsAttrsIdsList.add(goodsPaths.get(0)+"_"+goodsPaths.get(1));
                    goodsAttrsIdsTypesList.add(goodsAttrsPath);
                    break;
                case 5:
                    goodsAttrsIdsList.add(goodsPaths.get(0)+"_"+goodsPaths.get(1));
                    goodsAttrsIdsTypesList.add(goodsPaths.get(0)+"_"+goodsPaths.get(1)+"_"+goodsPaths.get(2)+"_"+goodsPaths.get(3));
                    goodsAttrsIdsDescList.add(goodsAttrsPath);
                    break;
                default:
                    break;
            }
        }
    }
}
