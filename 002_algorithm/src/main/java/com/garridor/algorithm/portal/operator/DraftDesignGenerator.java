/*
 * Builds candidate poster drafts by pairing every background colour theme with every template
 * record, then picks an ordered subset of them for the output. initialize reads from config the
 * context path strings that say where each input lives and where the result goes, and it must
 * succeed before invoke does any work. invoke reads the inputs at those paths, has generateDraft
 * build one JSON draft string per theme and template pair, and has getNodeInstantiationParameter
 * fill each template node's settings. It then walks a template by theme key matrix diagonal by
 * diagonal and stops at size plus six drafts, writing them in walk order to the output path.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Deprecated
public class DraftDesignGenerator extends Operator {

    private static final Logger log = LoggerFactory.getLogger(DraftDesignGenerator.class);

    /**
     * Each of these paths points into the operator config, not the runtime context; the string
     * found there is itself a path that invoke later reads from the Context.
     */
    @NonNull
    private static final ContextPath cp4InputBackgroundColourThemeList = ContextPath
        .compile("$['input']['backgroundColourThemeList']")
        .get();

    @NonNull
    private static final ContextPath cp4InputESTemplateEntryList = ContextPath
        .compile("$['input']['esTemplateEntryList']")
        .get();

    @NonNull
    private static final ContextPath cp4InputTitle = ContextPath
        .compile("$['input']['title']")
        .get();

    @NonNull
    private static final ContextPath cp4InputSubtitle = ContextPath
        .compile("$['input']['subTitle']")
        .get();

    @NonNull
    private static final ContextPath cp4InputContentImgList = ContextPath
        .compile("$['input']['contentImgList']")
        .get();

    @NonNull
    private static final ContextPath cp4InputCommodityImgMaskBoundingBox = ContextPath
        .compile("$['input']['commodityImgMaskBoundingBox']")
        .get();

    @NonNull
    private static final ContextPath cp4InputSize = ContextPath
        .compile("$['input']['size']")
        .get();

    @NonNull
    private static final ContextPath cp4InputIsMainPictureNeedRender = ContextPath
        .compile("$['input']['isMainPictureNeedRender']")
        .get();

    @NonNull
    private static final ContextPath cp4OutputDraftDesignMap = ContextPath
        .compile("$['output']['draftDesignMap']")
        .get();

    /**
     * These fields hold context path strings copied from config, not the data itself; the trailing
     * notes describe the shape of the value found at that path at invoke time.
     */
    private String inputBackgroundColourThemeList = null;  // array[obj]，每个obj为一个色板
    private String inputESTemplateEntryList = null;  // array[obj], obj为ES模板记录
    private String inputTitle = null;  // obj : str
    private String inputSubtitle = null;  // obj : str
    private String inputCommodityImgMaskBoundingBox = null;  // arr : [left, top, right, bottom]
    private String inputContentImgList = null;  // arr obj
    /**
     * Not checked by initialize, so a config without it still initializes; invoke then fails when
     * nothing is found at this path.
     */
    private String inputSize = null;  // obj : int
    /**
     * Optional on both sides: initialize does not require it, and invoke treats a missing value as
     * true.
     */
    private String inputIsMainPictureNeedRender = null;

    /**
     * Set only after every required path is present; once true, initialize returns early and later
     * configs are ignored.
     */
    private Boolean hasInitialized = false;

    private String outputDraftDesignMap = null;  // obj : Map<String, str>

    @Override
    public boolean initialize(JsonObject config,
                              ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls are no-ops after a successful one, so the first accepted config wins.
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        // ifPresent leaves the field at its null default when the config lacks the entry, which
        // the isAnyEmpty check below then catches for the required ones.
        contextReader.readAsString(cp4InputBackgroundColourThemeList).ifPresent(x -> inputBackgroundColourThemeList = x);
        contextReader.readAsString(cp4InputESTemplateEntryList).ifPresent(x -> inputESTemplateEntryList = x);
        contextReader.readAsString(cp4InputTitle).ifPresent(x -> inputTitle = x);
        contextReader.readAsString(cp4InputSubtitle).ifPresent(x -> inputSubtitle = x);
        contextReader.readAsString(cp4InputContentImgList).ifPresent(x -> inputContentImgList = x);
        contextReader.readAsString(cp4InputCommodityImgMaskBoundingBox).ifPresent(x -> inputCommodityImgMaskBoundingBox = x);
        contextReader.readAsString(cp4InputSize).ifPresent(x -> inputSize = x);
        contextReader.readAsString(cp4InputIsMainPictureNeedRender).ifPresent(x -> inputIsMainPictureNeedRender = x);

        contextReader.readAsString(cp4OutputDraftDesignMap).ifPresent(x -> outputDraftDesignMap = x);

        // isAnyEmpty is true for a null or zero-length string, so every listed path must be
        // configured; size and isMainPictureNeedRender are not in this list.
        if (StringUtils.isAnyEmpty(inputContentImgList, inputBackgroundColourThemeList, inputESTemplateEntryList,
            outputDraftDesignMap, inputTitle, inputSubtitle, inputCommodityImgMaskBoundingBox)) {
            log.error("DraftDesignGenerator.initialize: None of (backgroundColourThemeList, esTemplateEntryList, draftDesignList, " +
                "inputTitle, inputSubtitle," +
                "inputCommodityImgMaskBoundingBox, outputDraftDesignList, outputDraftDesignPKList) should be empty/null");
            return false;
        }

        this.hasInitialized = true;

        // Always true here, since the flag was just set.
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return this.hasInitialized;
    }

    @Override
    public boolean invoke(Context context) {

        // Without initialization the path fields may be null, so invoke refuses to run rather than
        // read with them.
        if (!isInitialized()) {
            log.error("DraftDesignGenerator has not been initialized");
            return false;
        }

        /**
         *  获取原材料中的色板、模板列表和物料，并解析准备好
         */
        Optional<List> backgroundColourThemeList = context.read(inputBackgroundColourThemeList, List.class);
        // Any missing required input ends invoke with false before anything is written to the
        // output path.
        if (!backgroundColourThemeList.isPresent()) {
            log.error("DraftDesignGenerator: backgroundColourThemeList not found");
            return false;
        }

        Optional<List> esTemplateEntryList = context.read(inputESTemplateEntryList, List.class);
        if (!esTemplateEntryList.isPresent()) {
            log.error("DraftDesignGenerator: esTemplateEntryList not found");
            return false;
        }
        // The array's elements are JSON strings whose text is itself a JSON object, hence the
        // second parse below.
        Optional<JsonArray> contentImgList = context.read(inputContentImgList, JsonArray.class);
        if (!contentImgList.isPresent()) {
            log.error("DraftDesignGenerator: contentImgList not found");
            return false;
        }
        List<JsonObject> contentImgObjList = new ArrayList<>();
        // Each element must be a string holding an object; a non-string element or text that is
        // not an object makes getAsString or getAsJsonObject throw.
        contentImgList.get().forEach(t -> {
            contentImgObjList.add(JsonParser.parseString(t.getAsString()).getAsJsonObject());
        });

        // Title and subtitle are optional; when absent, the matching box and text nodes are marked
        // invisible rather than failing.
        Optional<JsonPrimitive> title = context.read(inputTitle, JsonPrimitive.class);

        Optional<JsonPrimitive> subtitle = context.read(inputSubtitle, JsonPrimitive.class);


        // Expected as [left, top, right, bottom]; the product appearance branch reads indexes 0 to
        // 3 of it.
        Optional<JsonArray> commodityImgMaskBoundingBox = context.read(inputCommodityImgMaskBoundingBox, JsonArray.class);
        if (!commodityImgMaskBoundingBox.isPresent()) {
            log.error("DraftDesignGenerator: commodityImgMaskBoundingBox not found");
            return false;
        }

        /**
         * size
         */
        Optional<JsonPrimitive> sizeJP = context.read(inputSize, JsonPrimitive.class);
        // Required: its integer value sets how many drafts the selection loop below keeps.
        if (!sizeJP.isPresent()) {
            log.error("DraftDesignGenerator: sizeJP not found");
            return false;
        }
        /**
         * isMainPictureNeedRender
         */
        Optional<JsonPrimitive> isMainPictureNeedRender = context.read(inputIsMainPictureNeedRender, JsonPrimitive.class);
        // Defaults to true, so product images render unless the input explicitly supplies false.
        Boolean isMainPictureNeedRenderBoolean = true;
        if (isMainPictureNeedRender.isPresent()) {
            isMainPictureNeedRenderBoolean = isMainPictureNeedRender.get().getAsBoolean();
        }

        /**
         *  为每个色板和模板生成草稿
         */
        List<String> themPKList = new ArrayList<>();
        // Theme keys are kept in list order; they become the matrix columns below, so their order
        // decides traversal order.
        backgroundColourThemeList.ifPresent(themeList -> {
            themeList.forEach(theme -> {
                JsonObject themeObj = (JsonObject) theme;
                themPKList.add(getThemPK(themeObj));
            });
        });

        // Template keys become the matrix rows, in record order.
        List<String> templatePKList = new ArrayList<>();
        // Keyed by themeKey_templateKey, the same string the matrix cells hold; pairs whose keys
        // coincide overwrite each other, keeping the later draft.
        Map<String, String> themTemplatePK2Draft = new HashMap<>();
        // A copy that is never reassigned, so the lambdas below can capture it.
        Boolean finalIsMainPictureNeedRenderBoolean = isMainPictureNeedRenderBoolean;
        esTemplateEntryList.ifPresent(templateRecordList -> {
            templateRecordList.forEach(template -> {
                // Elements are cast directly, so each record must already be a JsonObject;
                // template_id, template_json and the key fields must all be present.
                JsonObject templateRecordObj = (JsonObject) template;
                String templateId = templateRecordObj.getAsJsonPrimitive("template_id").getAsString();
                String templatePK = getTemplatePK(templateRecordObj);
                templatePKList.add(templatePK);
                // template_json is stored as a string and parsed once per record; the same parsed
                // object is shared by every theme's draft, which is harmless because each draft is
                // serialized to a string right away.
                String templateJsonString = templateRecordObj.getAsJsonPrimitive("template_json").getAsString();
                JsonObject templateObj = JsonParser.parseString(templateJsonString).getAsJsonObject();
                backgroundColourThemeList.ifPresent(themeList -> {
                    themeList.forEach(theme -> {
                        JsonObject themeObj = (JsonObject) theme;
                        String themPK = getThemPK(themeObj);
                        // One draft per (template, theme) pair, so T templates and H themes give
                        // T*H drafts before any selection.
                        String draft = generateDraft(themeObj, templateId, templateObj, templateRecordObj, title, subtitle, commodityImgMaskBoundingBox, contentImgObjList, finalIsMainPictureNeedRenderBoolean);
                        themTemplatePK2Draft.put(themPK + "_" + templatePK, draft);
                    });
                });
            });
        });


        /**
         *  按照对角线穿插的方式组合草稿
         */

        Map<String, String> draftDesignMap = new LinkedHashMap<>();

        // Rows are templates, columns are themes, and each cell holds the map key of that pair's
        // draft.
        String[][] pkMatrix = new String[templatePKList.size()][themPKList.size()];
        for (int templateInd = 0; templateInd < templatePKList.size(); templateInd++) {
            for (int themeInd = 0; themeInd < themPKList.size(); themeInd++) {
                pkMatrix[templateInd][themeInd] = themPKList.get(themeInd) + "_" + templatePKList.get(templateInd);
            }
        }
        // The loop keeps at most pageSize + 6 drafts, e.g. a size of 4 caps the output at 10
        // entries.
        Integer pageSize = sizeJP.get().getAsInt();
        // Records which rows have already started a diagonal, so every row starts exactly one.
        Set<Integer> usedXStart = new HashSet<>();
        // Holds one past the last row index reached by the previous diagonal, before wrapping.
        Integer xEndCache = 0;

        // Each pass walks one wrapped diagonal: cell (x+y mod T, y) for y from 0 to H-1. With 3
        // templates and 2 themes the passes visit (0,0),(1,1); then start at 2: (2,0),(0,1); then
        // start at 1: (1,0),(2,1). Distinct starts never share a cell, so without the cap every
        // cell is visited once. With no templates the loop never runs and the map stays empty.
        for (Integer xStart = 0; usedXStart.size() < templatePKList.size(); ) {

            // Skips rows that already started a diagonal, wrapping modulo T; this always ends
            // because the loop condition guarantees at least one unused row.
            while (usedXStart.contains(xStart)) {
                xStart = (xStart + 1) % templatePKList.size();
            }
            Integer xIterator = xStart;
            usedXStart.add(xIterator);
            for (Integer yIterator = 0; yIterator < themPKList.size(); xIterator++, yIterator++) {
                String t = themTemplatePK2Draft.get(pkMatrix[xIterator % templatePKList.size()][yIterator]);
                // Empty or missing drafts are skipped, so only real drafts count toward the cap.
                if (!StringUtils.isEmpty(t)) {
                    draftDesignMap.put(pkMatrix[xIterator % templatePKList.size()][yIterator], t);
                }
                // Unwrapped on purpose; the modulo is applied when the next start is chosen.
                xEndCache = xIterator + 1;
                // Checked after every cell so the map never exceeds pageSize + 6 entries.
                if (draftDesignMap.size() >= pageSize + 6) {
                    break;
                }
            }
            // Repeats the cap check to leave the outer loop as well, since the inner break only
            // exits the diagonal.
            if (draftDesignMap.size() >= pageSize + 6) {
                break;
            }
            // The next diagonal starts at the row after where this one ended, e.g. ending at
            // unwrapped row 4 with 3 templates restarts at row 1.
            xStart = xEndCache % templatePKList.size();
        }


        // A LinkedHashMap keeps entries in diagonal visit order, so consumers see drafts
        // interleaved across templates and themes.
        context.put(outputDraftDesignMap, draftDesignMap);
        log.info(draftDesignMap.toString());

        return true;
    }

    /**
     * Returns a JSON string with the parsed template, its id, and an InstantiationParameter object
     * mapping each node_id to its settings. Background nodes are handled first, then optional
     * image nodes, then optional text nodes; the title and subtitle box flags are read at each
     * call, so background nodes always see false, image nodes see boxes found so far including
     * their own, and text nodes see the final result. Running text nodes earlier would make them
     * always take the no-box colour scheme.
     */
    private String generateDraft(JsonObject themeObj, String templateId, JsonObject templateObj, JsonObject templateRecordObj, Optional<JsonPrimitive> title, Optional<JsonPrimitive> subtitle, Optional<JsonArray> commodityImgMaskBoundingBox, List<JsonObject> contentImgObjList, Boolean isMainPictureNeedRenderBoolean) {
        JsonObject result = new JsonObject();
        result.add("templateJson", templateObj);
        result.addProperty("templateId", templateId);
        JsonObject InstantiationParameter = new JsonObject();
        result.add("InstantiationParameter", InstantiationParameter);
        // All three arrays must be present in the record; getAsJsonArray yields null for a missing
        // key and forEach would then fail.
        JsonArray backgroundNodes = templateRecordObj.getAsJsonArray("background_nodes");
        JsonArray optionalImageNodes = templateRecordObj.getAsJsonArray("optional_image_nodes");
        JsonArray optionalTextNodes = templateRecordObj.getAsJsonArray("optional_text_nodes");
        // Atomic holders let the lambdas below update the flags, since lambdas cannot reassign
        // local variables.
        AtomicBoolean haveTitleBox = new AtomicBoolean(false);
        AtomicBoolean haveSubtitleBox = new AtomicBoolean(false);
        backgroundNodes.forEach(bgNode -> {
            JsonObject nodeObj = bgNode.getAsJsonObject();
            String nodeId = nodeObj.getAsJsonPrimitive("node_id").getAsString();
            // JsonObject.add replaces an existing key, so a node_id repeated across the arrays
            // keeps the settings from the last one processed.
            InstantiationParameter.add(nodeId,
                    getNodeInstantiationParameter(themeObj, nodeObj, title, subtitle, commodityImgMaskBoundingBox, haveTitleBox.get(), haveSubtitleBox.get(), contentImgObjList, isMainPictureNeedRenderBoolean));
        });
        optionalImageNodes.forEach(bgNode -> {
            JsonObject nodeObj = bgNode.getAsJsonObject();
            // Only the box labels set the flags; any other biz_type leaves them unchanged.
            if ("主文案文本框".equals(nodeObj.getAsJsonPrimitive("biz_type").getAsString())) {
                haveTitleBox.set(true);
            } else if ("副文案文本框".equals(nodeObj.getAsJsonPrimitive("biz_type").getAsString())) {
                haveSubtitleBox.set(true);
            }
            String nodeId = nodeObj.getAsJsonPrimitive("node_id").getAsString();
            InstantiationParameter.add(nodeId,
                    getNodeInstantiationParameter(themeObj, nodeObj, title, subtitle, commodityImgMaskBoundingBox, haveTitleBox.get(), haveSubtitleBox.get(), contentImgObjList, isMainPictureNeedRenderBoolean));
        });
        optionalTextNodes.forEach(bgNode -> {
            JsonObject nodeObj = bgNode.getAsJsonObject();
            String nodeId = nodeObj.getAsJsonPrimitive("node_id").getAsString();
            InstantiationParameter.add(nodeId,
                    getNodeInstantiationParameter(themeObj, nodeObj, title, subtitle, commodityImgMaskBoundingBox, haveTitleBox.get(), haveSubtitleBox.get(), contentImgObjList, isMainPictureNeedRenderBoolean));
        });
        // Serialized at once, so later changes to shared objects such as templateObj cannot alter
        // this draft.
        return result.toString();
    }

    /**
     * Chooses settings by the node's biz_type label; each branch sets visible, and unknown labels
     * are hidden. Colours come from the theme's boxtext_colorlist, where entry 0 serves title
     * nodes and entry 1 serves subtitle nodes, so that list needs at least two entries whenever
     * subtitle nodes are shown.
     */
    private JsonElement getNodeInstantiationParameter(JsonObject themeObj, JsonObject nodeObj, Optional<JsonPrimitive> title, Optional<JsonPrimitive> subtitle, Optional<JsonArray> commodityImgMaskBoundingBox, boolean haveTitleBox, boolean haveSubtitleBox, List<JsonObject> contentImgObjList, Boolean isMainPictureNeedRenderBoolean) {
        JsonObject instantParameter = new JsonObject();
        // Background nodes show the theme's genImageUrl with a fixed crop box of 0,0,800,800 and a
        // fixed 800 by 800 size, whatever the image's own size.
        if ("背景".equals(nodeObj.get("biz_type").getAsString())) {
            instantParameter.addProperty("visible", true);
            instantParameter.addProperty("xlink:href", themeObj.getAsJsonPrimitive("genImageUrl").getAsString());
            JsonArray tmp = new JsonArray();
            tmp.add(0);
            tmp.add(0);
            tmp.add(800);
            tmp.add(800);
            instantParameter.add("cropping_param_box", tmp);
            JsonArray tmp1 = new JsonArray();
            tmp1.add(800);
            tmp1.add(800);
            instantParameter.add("cropping_param_wh", tmp1);
        } else if ("主文案文本框".equals(nodeObj.get("biz_type").getAsString())) {
            // The fill list holds box_color alone, or box_color then box_gradientColor when the
            // node declares more than one fill colour, e.g. a size of 2 gives two entries.
            if (title.isPresent()) {
                instantParameter.addProperty("visible", true);
                JsonArray use_fill_colors = new JsonArray();
                use_fill_colors.add(themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_color"));
                if (nodeObj.getAsJsonPrimitive("vector_fill_colors_size").getAsLong() > 1) {
                    use_fill_colors.add(themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_gradientColor"));
                }
                instantParameter.add("use_fill_colors", use_fill_colors);
                JsonArray use_stroke_colors = new JsonArray();
                use_stroke_colors.add(themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_edgeColor"));
                instantParameter.add("use_stroke_colors", use_stroke_colors);
            } else {
                instantParameter.addProperty("visible", false);
            }
        } else if ("副文案文本框".equals(nodeObj.get("biz_type").getAsString())) {
            if (subtitle.isPresent()) {
                instantParameter.addProperty("visible", true);
                JsonArray use_fill_colors = new JsonArray();
                use_fill_colors.add(themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_color"));
                if (nodeObj.getAsJsonPrimitive("vector_fill_colors_size").getAsLong() > 1) {
                    use_fill_colors.add(themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_gradientColor"));
                }
                instantParameter.add("use_fill_colors", use_fill_colors);
                JsonArray use_stroke_colors = new JsonArray();
                use_stroke_colors.add(themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_edgeColor"));
                instantParameter.add("use_stroke_colors", use_stroke_colors);
            } else {
                instantParameter.addProperty("visible", false);
            }
        } else if ("主文案".equals(nodeObj.get("biz_type").getAsString())) {
            // When a title box exists, text colours come from the text_* fields; otherwise fill
            // and stroke are swapped from the box colours (fill from box_edgeColor, stroke from
            // box_color) with a stroke width of 3. Each optional colour is added only when the
            // node's matching size count passes its threshold, and drop shadow is only set in the
            // box case.
            if (title.isPresent()) {
                instantParameter.addProperty("visible", true);
                // The title primitive is added as given, so a number or string keeps its JSON
                // type.
                instantParameter.add("text", title.get());
                if (haveTitleBox) {
                    instantParameter.addProperty("text_fill_color", themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("text_color").getAsString());
                    if (nodeObj.get("text_text_stroke_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_stroke_color", themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("text_edgeColor").getAsString());
                    }
                    if (nodeObj.get("text_drop_shadow_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_drop_shadow_color", themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("text_shadowColor").getAsString());
                    }
                    if (nodeObj.get("text_gradient_color_size").getAsLong() > 1) {
                        JsonArray text_gradient_color = new JsonArray();
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("text_color"));
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("text_gradientColor"));
                        instantParameter.add("text_gradient_color", text_gradient_color);
                    }
                    if (nodeObj.get("text_embossing_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_embossing_color", themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("text_reliefColor").getAsString());
                    }
                } else {
                    instantParameter.addProperty("text_fill_color", themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_edgeColor").getAsString());
                    instantParameter.addProperty("text_stroke_color", themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_color").getAsString());
                    instantParameter.addProperty("text_stroke_width", 3);
                    if (nodeObj.get("text_gradient_color_size").getAsLong() > 1) {
                        JsonArray text_gradient_color = new JsonArray();
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_color"));
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_gradientColor"));
                        instantParameter.add("text_gradient_color", text_gradient_color);
                    }
                    if (nodeObj.get("text_embossing_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_embossing_color", themeObj.getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject().getAsJsonPrimitive("box_reliefColor").getAsString());
                    }
                }
            } else {
                instantParameter.addProperty("visible", false);
            }
        } else if ("副文案".equals(nodeObj.get("biz_type").getAsString())) {
            // Mirrors the title branch with entry 1 of the colour list and a stroke width of 2 in
            // the no-box case.
            if (subtitle.isPresent()) {
                instantParameter.addProperty("visible", true);
                instantParameter.add("text", subtitle.get());
                if (haveSubtitleBox) {
                    instantParameter.addProperty("text_fill_color", themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("text_color").getAsString());
                    if (nodeObj.get("text_text_stroke_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_stroke_color", themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("text_edgeColor").getAsString());
                    }
                    if (nodeObj.get("text_drop_shadow_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_drop_shadow_color", themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("text_shadowColor").getAsString());
                    }
                    if (nodeObj.get("text_gradient_color_size").getAsLong() > 1) {
                        JsonArray text_gradient_color = new JsonArray();
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("text_color"));
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("text_gradientColor"));
                        instantParameter.add("text_gradient_color", text_gradient_color);
                    }
                    if (nodeObj.get("text_embossing_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_embossing_color", themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("text_reliefColor").getAsString());
                    }
                } else {
                    instantParameter.addProperty("text_fill_color", themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_edgeColor").getAsString());
                    instantParameter.addProperty("text_stroke_color", themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_color").getAsString());
                    instantParameter.addProperty("text_stroke_width", 2);
                    if (nodeObj.get("text_gradient_color_size").getAsLong() > 1) {
                        JsonArray text_gradient_color = new JsonArray();
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_color"));
                        text_gradient_color.add(themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_gradientColor"));
                        instantParameter.add("text_gradient_color", text_gradient_color);
                    }
                    if (nodeObj.get("text_embossing_color_size").getAsLong() > 0) {
                        instantParameter.addProperty("text_embossing_color", themeObj.getAsJsonArray("boxtext_colorlist").get(1).getAsJsonObject().getAsJsonPrimitive("box_reliefColor").getAsString());
                    }
                }
            } else {
                instantParameter.addProperty("visible", false);
            }
        } else if ("产品外观".equals(nodeObj.get("biz_type").getAsString())) {
            // Visibility follows the render flag, but href and cropping values are still written
            // when hidden.
            if (!isMainPictureNeedRenderBoolean) {
                instantParameter.addProperty("visible", false);
            } else {
                instantParameter.addProperty("visible", true);
            }
            instantParameter.addProperty("xlink:href", themeObj.getAsJsonPrimitive("maskUrl").getAsString());
            // The box array is added by reference and shared by every draft; serialization at the
            // end of generateDraft captures its current contents.
            instantParameter.add("cropping_param_box", commodityImgMaskBoundingBox.get());
            JsonArray tmp = new JsonArray();
            tmp.add(themeObj.getAsJsonPrimitive("maskUrlWidth"));
            tmp.add(themeObj.getAsJsonPrimitive("maskUrlHeight"));
            instantParameter.add("cropping_param_wh", tmp);
            // Width is right minus left and height is bottom minus top, e.g. [100, 200, 500, 400]
            // gives 400 by 200.
            Long imgCutWidth = commodityImgMaskBoundingBox.get().get(2).getAsLong() - commodityImgMaskBoundingBox.get().get(0).getAsLong();
            Long imgCutHeight = commodityImgMaskBoundingBox.get().get(3).getAsLong() - commodityImgMaskBoundingBox.get().get(1).getAsLong();
            // Converted to Double before dividing so the ratio is not truncated, e.g. 400 / 200
            // gives 2.0.
            Double imgWHRatio = Double.valueOf(imgCutWidth) / Double.valueOf(imgCutHeight);

            Double layerLeft = nodeObj.get("left").getAsDouble();
            Double layerTop = nodeObj.get("top").getAsDouble();
            Double layerHeight = nodeObj.get("height").getAsDouble();
            Double layerWidth = nodeObj.get("width").getAsDouble();
            Double layerWHRatio = layerWidth / layerHeight;
            // Only a wide crop that is wider than the layer is refitted: with the 2.0 ratio and a
            // 300 by 300 layer, the height becomes 300 / 2.0 = 150 and the top moves down by 150,
            // keeping full width and the bottom edge in place. Otherwise no left_top or layer_wh
            // is written and the template's layout stands.
            if (imgCutWidth > imgCutHeight && imgWHRatio > layerWHRatio) {

                Double idealLayerHeight = layerWidth / imgWHRatio;
                Double idealTop = layerTop + layerHeight - idealLayerHeight;
                JsonArray t = new JsonArray();
                t.add(layerLeft);
                t.add(idealTop);
                instantParameter.add("left_top", t);
                JsonArray t1 = new JsonArray();
                t1.add(layerWidth);
                t1.add(idealLayerHeight);
                instantParameter.add("layer_wh", t1);
            }
        } else if ("产品内容物".equals(nodeObj.get("biz_type").getAsString())) {
            // Hidden when there are no content images or when product rendering is off.
            if (CollectionUtils.isEmpty(contentImgObjList) || !isMainPictureNeedRenderBoolean) {
                instantParameter.addProperty("visible", false);
            } else {
                // Math.random() times 100 truncates to 0 to 99, then wraps to a valid index, e.g.
                // 57 with 3 images picks index 0; each draft may pick a different image and runs
                // are not repeatable.
                int randIndex = Double.valueOf(100 * Math.random()).intValue() % contentImgObjList.size();
                instantParameter.addProperty("visible", true);
                // Each content image object must carry url, a BoundingBox with x1, y1, x2 and y2,
                // and width and height.
                instantParameter.add("xlink:href", contentImgObjList.get(randIndex).getAsJsonPrimitive("url"));
                JsonArray tmp = new JsonArray();
                tmp.add(contentImgObjList.get(randIndex).getAsJsonObject("BoundingBox").getAsJsonPrimitive("x1"));
                tmp.add(contentImgObjList.get(randIndex).getAsJsonObject("BoundingBox").getAsJsonPrimitive("y1"));
                tmp.add(contentImgObjList.get(randIndex).getAsJsonObject("BoundingBox").getAsJsonPrimitive("x2"));
                tmp.add(contentImgObjList.get(randIndex).getAsJsonObject("BoundingBox").getAsJsonPrimitive("y2"));
                instantParameter.add("cropping_param_box", tmp);
                JsonArray tmp1 = new JsonArray();
                tmp1.add(contentImgObjList.get(randIndex).getAsJsonPrimitive("width"));
                tmp1.add(contentImgObjList.get(randIndex).getAsJsonPrimitive("height"));
                instantParameter.add("cropping_param_wh", tmp1);
            }
        } else {
            instantParameter.addProperty("visible", false);
        }
        return instantParameter;
    }

    /**
     * Joins template_id, sub_template_id and _score with underscores; the score is printed as a
     * Double, e.g. ids 12 and 3 with score 4 give 12_3_4.0.
     */
    private String getTemplatePK(JsonObject template) {
        String id = template.getAsJsonPrimitive("template_id").getAsString();
        String subId = template.getAsJsonPrimitive("sub_template_id").getAsString();
        Double score = template.getAsJsonPrimitive("_score").getAsDouble();
        return id + "_" + subId + "_" + score;
    }

    /**
     * Splits genImageUrl on slashes and dots and takes the second-to-last piece, so x/y/pic.png
     * with colorThemeIndex 2 gives pic_2. The URL needs at least two pieces or the index is out of
     * range, and a last segment without a dot yields the parent directory name instead.
     */
    private String getThemPK(JsonObject them) {
        String[] splitUrl = them.getAsJsonPrimitive("genImageUrl").getAsString().split("\\/|\\.");
        Long index = them.getAsJsonPrimitive("colorThemeIndex").getAsLong();
        return splitUrl[splitUrl.length - 2] + "_" + index.toString();
    }
}
