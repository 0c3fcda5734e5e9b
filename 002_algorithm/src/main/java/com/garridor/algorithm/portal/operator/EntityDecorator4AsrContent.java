/*
 * Derives search-condition flags from an entity map in the shared context and stores an enriched
 * copy under another name. initialize reads the input and output entry names and two optional
 * option maps from the operator config, and must succeed before invoke does any work. invoke first
 * adds derived query keys to the input map. It then copies each non-ignored entry into a fresh
 * result map with _EXISTS and _LENGTH markers, expands goods attribute paths into three lists,
 * flags a few Boolean fields and the configured aggregations, and stores the result.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EntityDecorator4AsrContent extends Operator {
  @NonNull
  private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['oldEntitiesName']").get();
  @NonNull
  private static final ContextPath cp4OptionAggs = ContextPath.compile("$['option']['aggs']").get();
  @NonNull
  private static final ContextPath cp4OptionIgnoreExtendFields = ContextPath.compile("$['option']['ignoreExtendFields']").get();
  @NonNull
  private static final ContextPath cp4OutputEntitiesName = ContextPath.compile("$['output']['newEntitiesName']").get();

  private String inputOldEntitiesName = null;
  private String outputEntitiesName = null;
  /**
   * Both option maps stay null when the config lacks the key, and otherwise hold the Optional that
   * JsonUtils.jsonToMap returns; invoke treats null and an empty Optional alike.
   */
  private Optional<Map> optionAggsMap = null;
  private Optional<Map> ignoreExtendFieldsMap = null;

  /**
   * Once true, later initialize calls return at once without rereading the config.
   */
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
    contextReader.read(cp4OptionAggs, JsonObject.class).ifPresent(x -> {
      optionAggsMap = JsonUtils.jsonToMap(x, true);
    });
    contextReader.read(cp4OptionIgnoreExtendFields, JsonObject.class).ifPresent(x ->{
      ignoreExtendFieldsMap = JsonUtils.jsonToMap(x, true);
    });
    contextReader.readAsString(cp4OutputEntitiesName).ifPresent(x -> {
      outputEntitiesName = x;
    });
    // invoke needs both names, so a config missing either fails initialization and leaves
    // hasInitialized false; the option maps are not required.
    if (StringUtils.isEmpty(inputOldEntitiesName) || StringUtils.isEmpty(outputEntitiesName)) {
      log.error("EntityDecorator4AsrContent Invalid output.entities/input in {}", config);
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
    Map<String, Object> result = Maps.newHashMap();
    // Derived keys are written into the input map itself, before the copy loop, so they are copied
    // too and get their own markers: segmentIdQuery "123" yields segKeywordQuery, segIdQuery and
    // shouldSegQueryFlag, each with an _EXISTS flag.
    if (inputEntities.containsKey("segmentIdQuery") && null != inputEntities.get("segmentIdQuery")
        && StringUtils.isNotEmpty(String.valueOf(inputEntities.get("segmentIdQuery")))) {
      inputEntities.put("shouldSegQueryFlag", true);
      inputEntities.put("segKeywordQuery", String.valueOf(inputEntities.get("segmentIdQuery")));
      // isNumeric needs every character to be a digit, so "12a" sets only the keyword key, and
      // "-5" gets no id key either.
      if (StringUtils.isNumeric(String.valueOf(inputEntities.get("segmentIdQuery")))) {
        inputEntities.put("segIdQuery", String.valueOf(inputEntities.get("segmentIdQuery")));
      }
    }
    if (inputEntities.containsKey("materialIdNameQuery")
        && null != inputEntities.get("materialIdNameQuery")
        && StringUtils.isNotEmpty(String.valueOf(inputEntities.get("materialIdNameQuery")))) {
      inputEntities.put("shouldMaterialQueryFlag", true);
      if (StringUtils.isNumeric(String.valueOf(inputEntities.get("materialIdNameQuery")))) {
        inputEntities.put("matIdQuery", String.valueOf(inputEntities.get("materialIdNameQuery")));
      }
      inputEntities.put("matKeywordQuery", String.valueOf(inputEntities.get("materialIdNameQuery")));
    }
    inputEntities.forEach((k, v) -> {
      // An entry is skipped only when an ignore map is present and contains its key; with no
      // ignoreExtendFields option every entry is copied.
      if ((ignoreExtendFieldsMap == null) ||((ignoreExtendFieldsMap != null && !ignoreExtendFieldsMap.isPresent())) || (ignoreExtendFieldsMap != null && ignoreExtendFieldsMap.isPresent() && !ignoreExtendFieldsMap.get().containsKey(k))) {
        result.put(k, v);
        // A null value is copied without markers. A list gets k_EXISTS and k_LENGTH only when
        // non-empty, e.g. tags [a, b] adds tags_EXISTS true and tags_LENGTH 2. Any other non-null
        // value gets k_EXISTS.
        if (v != null) {
          if (List.class.isInstance(v)) {
            if (!((List) v).isEmpty()) {
              result.put(k + "_EXISTS", true);
              result.put(k + "_LENGTH", ((List) v).size());
            }
          } else {
           result.put(k + "_EXISTS", true);
          }
          //当命中为goodsAttrsPathStr需要额外补充下标签索引信息

          if ( StringUtils.equals("goodsAttrsPathStr", k) ) {
            // goodsAttrsPathStr is cast to List without a check, so it must hold one; it is
            // expanded even when the list is empty.
            List<String> inParam = new ArrayList<>();
            ((List) v).forEach(val -> {
              inParam.add(val.toString());
              log.info("add attr: {}", val.toString());
            });
            //保存goodsAttrs
            List<String> goodsAttrsIdsList = new ArrayList<>();
            List<String> goodsAttrsIdsTypesList = new ArrayList<>();
            List<String> goodsAttrsIdsDescList = new ArrayList<>();
            extractGoodsAttrs(inParam, goodsAttrsIdsList, goodsAttrsIdsTypesList, goodsAttrsIdsDescList);
            result.put("goodsAttrsIdsList", goodsAttrsIdsList);
            result.put("goodsAttrsIdsTypesList", goodsAttrsIdsTypesList);
            result.put("goodsAttrsIdsDescList", goodsAttrsIdsDescList);

            // These flags are set whatever the list sizes, so input holding only two-level paths
            // gives goodsAttrsIdsTypesList_EXISTS true with goodsAttrsIdsTypesList_LENGTH 0.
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
    // A present banned key must hold a Boolean or null. A Boolean yields exactly one of the two
    // flags; an absent key or a null value yields neither.
    if (inputEntities.containsKey("banned") && Boolean.TRUE.equals((Boolean) inputEntities.get("banned"))) {
      result.put("banned_true_EXISTS", true);
    } else if (inputEntities.containsKey("banned") && Boolean.FALSE.equals((Boolean) inputEntities.get("banned"))) {
      result.put("banned_false_EXISTS", true);
    }
    if (inputEntities.containsKey("sensitiveWordFlag") && Boolean.TRUE.equals((Boolean) inputEntities.get("sensitiveWordFlag"))) {
      result.put("sensitive_word_flag_true_EXISTS", true);
    } else if (inputEntities.containsKey("sensitiveWordFlag") && Boolean.FALSE.equals((Boolean) inputEntities.get("sensitiveWordFlag"))) {
      result.put("sensitive_word_flag_false_EXISTS", true);
    }
    if (inputEntities.containsKey("haveSubtitle") && Boolean.TRUE.equals((Boolean) inputEntities.get("haveSubtitle"))) {
      result.put("haveSubtitle_true_EXISTS", true);
    } else if (inputEntities.containsKey("haveSubtitle") && Boolean.FALSE.equals((Boolean) inputEntities.get("haveSubtitle"))) {
      result.put("haveSubtitle_false_EXISTS", true);
    }
    // Only the false case of includeVersion0 is flagged; true or null adds nothing.
    if (inputEntities.containsKey("includeVersion0") && Boolean.FALSE.equals((Boolean) inputEntities.get("includeVersion0"))) {
      result.put("includeVersion0_false_EXISTS", true);
    }
    // Flags are named after each aggs entry's value, not its key, e.g. aggs {"x": "brand"} adds
    // brand_EXISTS. An empty aggs object adds nothing, not even aggregationsFlag_EXISTS.
    if (optionAggsMap != null && optionAggsMap.isPresent() &&
      optionAggsMap.get().size() > 0) {
      result.put("aggregationsFlag_EXISTS", true);
      for (Iterator<Map.Entry<String, String>> iterator = optionAggsMap.get().entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry<String, String> entry = iterator.next();
        result.put(entry.getValue() + "_EXISTS", true);
      }
    }
    context.put(outputEntitiesName, result);
    return true;
  }

  /**
   * 提取解析goodsAttrsPathStr的层级信息
   * @param goodsAttrsPathStr
   * @param goodsAttrsIdsList
   * @param goodsAttrsIdsTypesList
   * @param goodsAttrsIdsDescList
   */
  private void extractGoodsAttrs(List<String> goodsAttrsPathStr, List<String> goodsAttrsIdsList, List<String> goodsAttrsIdsTypesList, List<String> goodsAttrsIdsDescList) {
    // The "_"-separated part count picks the lists: "1_2" adds "1_2" to ids; "1_2_3" adds "1_2" to
    // ids and "1_2_3_0" to types; "1_2_3_4" adds "1_2" and "1_2_3_4"; "1_2_3_4_5" also adds the
    // full path to desc.
    for (int i = 0; i < goodsAttrsPathStr.size(); i++) {
      final String goodsAttrsPath = goodsAttrsPathStr.get(i);
      // String.split drops trailing empty parts, so "1_2_" counts as two levels and goes into ids
      // as written.
      final List<String> goodsPaths = Arrays.asList(goodsAttrsPath.split("_"));
      final int goodsPathLevels = goodsPaths.size();
      switch (goodsPathLevels) {
        case 2://这一类的层级索引
          goodsAttrsIdsList.add(goodsAttrsPath);
          break;
        // A three-level path is padded with "_0" so that every types entry has four parts.
        case 3:
          goodsAttrsIdsList.add(goodsPaths.get(0) + "_" + goodsPaths.get(1));
          goodsAttrsIdsTypesList.add(goodsAttrsPath+ "_" + 0);
          break;
        case 4:
          goodsAttrsIdsList.add(goodsPaths.get(0) + "_" + goodsPaths.get(1));
          goodsAttrsIdsTypesList.add(goodsAttrsPath);
          break;
        case 5:
          goodsAttrsIdsList.add(goodsPaths.get(0) + "_" + goodsPaths.get(1));
          goodsAttrsIdsTypesList.add(goodsPaths.get(0) + "_" + goodsPaths.get(1) + "_" + goodsPaths.get(2) + "_" + goodsPaths.get(3));
          goodsAttrsIdsDescList.add(goodsAttrsPath);
          break;
        // Paths with one part or more than five add nothing. No list is deduplicated, so paths
        // sharing a prefix repeat it in ids.
        default:break;
      }
    }
  }
}
