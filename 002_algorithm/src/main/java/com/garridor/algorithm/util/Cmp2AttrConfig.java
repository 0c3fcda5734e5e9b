/*
 * Reads once, after bean setup, a JSON object of numeric keys and values from the configured file
 * into a long-to-long map, then uses it to translate id lists. A missing, unreadable or empty file
 * leaves the map null, and translation then does nothing.
 */
package com.garridor.algorithm.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 自定义图片组件与商品属性映射
 */
@Component("cmp2AttrConfig")
public class Cmp2AttrConfig {

    @Value("${cmp2.cmp2AttrFile}")
    String cmp2AttrFile;

    private Map<Long, Long> cmpTags2AttrIds;
    private boolean inited = false;

    @PostConstruct
    public void loadCmpTags2AttrIds() {
        if (inited) {
            return;
        }
        // Set before loading, so a failed load is not tried again.
        inited = true;

        Optional<JsonObject> cmp2attrOpt;
        try (Reader reader = FileUtilities.getReader(cmp2AttrFile)) {
            cmp2attrOpt = JsonUtils.fromReader(reader, JsonObject.class);
        } catch (Exception e) {
            cmp2attrOpt = Optional.empty();
        }
        if (!cmp2attrOpt.isPresent()) {
            return;
        }

        JsonObject cmp2attrJson = cmp2attrOpt.get();
        if (cmp2attrJson.size() <= 0) {
            return;
        }
        cmpTags2AttrIds = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : cmp2attrJson.entrySet()) {
            // Keys and values are decimal text, so {"12":"345"} maps 12 to 345; a value may also
            // be a JSON number.
            cmpTags2AttrIds.put(Long.parseLong(entry.getKey()),
                    Long.parseLong(entry.getValue().getAsString()));
        }
    }

    public void transformCmpTags2GoodsAttrs(List<Long> srcList, List<Long> targetList) {
        if (cmpTags2AttrIds == null) {
            return;
        }
        // Appends mapped ids in source order; unmapped ids are skipped, and targetList is not
        // cleared first.
        for (int i = 0; i < srcList.size(); i++) {
            if (cmpTags2AttrIds.containsKey(srcList.get(i))) {
                targetList.add(cmpTags2AttrIds.get(srcList.get(i)));
            }
        }
    }
}
