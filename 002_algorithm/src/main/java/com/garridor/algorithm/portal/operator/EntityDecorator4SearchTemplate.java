/*
 * Builds a search-template parameter map from one entity map in the context. Every input entry is
 * copied, then derived numbers are added: title and subtitle lengths with ±1 to ±3 offsets, the
 * main-image mask width-to-height ratio with ten widening bands, and paging fields. initialize
 * must succeed first, because it records the context key to read and the key to write. invoke
 * returns false when the input map is absent or a mask coordinate does not parse.
 */
package com.garridor.algorithm.portal.operator;

import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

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
@Deprecated
public class EntityDecorator4SearchTemplate extends Operator {

    private static final Logger log = LoggerFactory.getLogger(EntityDecorator4SearchTemplate.class);

    @NonNull
    private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['oldEntitiesName']").get();
    @NonNull
    private static final ContextPath cp4OutputEntitiesName = ContextPath.compile("$['output']['newEntitiesName']").get();

    private String inputOldEntitiesName = null;
    private String outputEntitiesName = null;
    /**
     * Once true, later initialize calls return true at once, so any second configuration is
     * ignored.
     */
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (hasInitialized) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEntities).ifPresent(x -> inputOldEntitiesName = x);
        contextReader.readAsString(cp4OutputEntitiesName).ifPresent(x -> outputEntitiesName = x);
        // StringUtils.isEmpty rejects both a key missing from the config (field still null) and an
        // empty string.
        if (StringUtils.isEmpty(inputOldEntitiesName) || StringUtils.isEmpty(outputEntitiesName)) {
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
        // Copying first lets the derived keys below overwrite input entries of the same name,
        // while all other entries pass through unchanged.
        result.putAll(inputEntities);

        if (inputEntities.containsKey("title") && null != inputEntities.get("title")) {
            // Length counts UTF-16 chars of toString(). For title "abc" the value is 3, Add1..Add3
            // are 4..6 and Minus1..Minus3 are 2..0, so short titles give zero or negative bounds.
            Long titleCharacterNum = Long.valueOf(inputEntities.get("title").toString().length());
            result.put("titleCharacterNum", titleCharacterNum);
            result.put("titleCharacterNumAdd1", titleCharacterNum + 1);
            result.put("titleCharacterNumAdd2", titleCharacterNum + 2);
            result.put("titleCharacterNumAdd3", titleCharacterNum + 3);
            result.put("titleCharacterNumMinus1", titleCharacterNum - 1);
            result.put("titleCharacterNumMinus2", titleCharacterNum - 2);
            result.put("titleCharacterNumMinus3", titleCharacterNum - 3);
        }else {
            // A missing or null title writes -100 under the snake_case key title_character_num, so
            // none of the camelCase title keys exist in that case; subtitles follow the same rule.
            result.put("title_character_num", -100);
        }
        if (inputEntities.containsKey("subTitle") && null != inputEntities.get("subTitle")) {
            Long subtitleCharacterNum = Long.valueOf(inputEntities.get("subTitle").toString().length());
            result.put("subtitleCharacterNum", subtitleCharacterNum);
            result.put("subtitleCharacterNumAdd1", subtitleCharacterNum + 1);
            result.put("subtitleCharacterNumAdd2", subtitleCharacterNum + 2);
            result.put("subtitleCharacterNumAdd3", subtitleCharacterNum + 3);
            result.put("subtitleCharacterNumMinus1", subtitleCharacterNum - 1);
            result.put("subtitleCharacterNumMinus2", subtitleCharacterNum - 2);
            result.put("subtitleCharacterNumMinus3", subtitleCharacterNum - 3);
        }else {
            result.put("subtitle_character_num", -100);
        }

        // A missing mask key becomes the string "null", so Long.valueOf throws
        // NumberFormatException. Decimal strings such as "12.0" throw as well; in both cases
        // invoke logs the error and returns false.
        Long commodityImgMaskLeft;
        Long commodityImgMaskTop;
        Long commodityImgMaskRight;
        Long commodityImgMaskBottom;
        try {
            commodityImgMaskLeft = Long.valueOf(String.valueOf(inputEntities.get("commodityImgMaskLeft")));
            commodityImgMaskTop = Long.valueOf(String.valueOf(inputEntities.get("commodityImgMaskTop")));
            commodityImgMaskRight = Long.valueOf(String.valueOf(inputEntities.get("commodityImgMaskRight")));
            commodityImgMaskBottom = Long.valueOf(String.valueOf(inputEntities.get("commodityImgMaskBottom")));
        } catch (NumberFormatException e) {
            log.error("Invalid commodityImgMask in inputEntities", e);
            return false;
        }
        // Width over height in floating point: a mask of left 0, top 0, right 200, bottom 100
        // gives 2.0. Equal top and bottom produce Infinity, or NaN if the width is also zero,
        // rather than an exception.
        Double whRatio = Double.valueOf(commodityImgMaskRight - commodityImgMaskLeft) / (commodityImgMaskBottom - commodityImgMaskTop);
        result.put("mainImgWHRatio", whRatio);
        // Band k multiplies and divides by 1 + k/10 for k from 1 to 10. With a ratio of 2.0,
        // Upper1 is 2.2, Lower1 is about 1.818, Upper10 is 4.0 and Lower10 is 1.0.
        result.put("mainImgWHRatioUpper1", whRatio * 1.1);
        result.put("mainImgWHRatioLower1", whRatio / 1.1);
        result.put("mainImgWHRatioUpper2", whRatio * 1.2);
        result.put("mainImgWHRatioLower2", whRatio / 1.2);
        result.put("mainImgWHRatioUpper3", whRatio * 1.3);
        result.put("mainImgWHRatioLower3", whRatio / 1.3);
        result.put("mainImgWHRatioUpper4", whRatio * 1.4);
        result.put("mainImgWHRatioLower4", whRatio / 1.4);
        result.put("mainImgWHRatioUpper5", whRatio * 1.5);
        result.put("mainImgWHRatioLower5", whRatio / 1.5);
        result.put("mainImgWHRatioUpper6", whRatio * 1.6);
        result.put("mainImgWHRatioLower6", whRatio / 1.6);
        result.put("mainImgWHRatioUpper7", whRatio * 1.7);
        result.put("mainImgWHRatioLower7", whRatio / 1.7);
        result.put("mainImgWHRatioUpper8", whRatio * 1.8);
        result.put("mainImgWHRatioLower8", whRatio / 1.8);
        result.put("mainImgWHRatioUpper9", whRatio * 1.9);
        result.put("mainImgWHRatioLower9", whRatio / 1.9);
        result.put("mainImgWHRatioUpper10", whRatio * 2.0);
        result.put("mainImgWHRatioLower10", whRatio / 2.0);

        // Gives a page offset with a fixed page size of 10, so pageIndex 2 gives from 20. This
        // line is outside the try, so a missing pageIndex throws NullPointerException out of
        // invoke.
        result.put("from", (Long.valueOf(inputEntitiesOpt.get().get("pageIndex").toString())) * 10L);
        result.put("size", 10);

        // Reached only after every derived field is set; each failure path above returns false
        // before anything is written.
        context.put(outputEntitiesName, result);
        return true;
    }
}
