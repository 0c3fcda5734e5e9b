/*
 * Converts banner templates, each paired with per-node replacement parameters, into a
 * layered-image (psd-style) render description, as a pipeline operator. invoke reads a map of
 * string-encoded drafts from the context and passes each value to templateProcess. templateProcess
 * parses the draft and rebuilds the node table in depth-first order with a layerIndex on every
 * node. It then writes the replacement parameters into those nodes and emits one root object whose
 * child list holds one layer per node, sorted by layerIndex. The static helpers resolve positions
 * and flips along the parent chain, convert colors, and map filters and text styles to effect and
 * render-info objects; initialize must succeed first, since it sets the two context keys invoke
 * uses.
 */
package com.garridor.algorithm.portal.operator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.util.ErrorMessageUtil;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline operator whose configuration supplies two context keys: where the draft map is read
 * from and where the converted protocol map is written. The conversion itself lives in static
 * methods, so templateProcess can also be called without an operator instance.
 */
@Deprecated
public class BannerProtocolConvert extends Operator {
    private static final Logger log = LoggerFactory.getLogger(BannerProtocolConvert.class);

    /**
     * Config path of the context key that holds the input draft map.
     */
    @NonNull
    private static final ContextPath cp4InputDraftDesignMap = ContextPath.compile("$['input']['draftDesignMap']").get();

    /**
     * Config path of the context key under which invoke stores the converted map.
     */
    @NonNull
    private static final ContextPath cp4OutputBannerProtocolMap = ContextPath.compile("$['output']['bannerProtocolMap']").get();
    /**
     * Values of a node's tag field that templateToRenderPsd and protocolReplaceParam branch on.
     */
    static  String TYPE_IMAGE = "image";
    static String TYPE_VECTOR = "vector";
    static String TYPE_TEXT = "text";
    static String TYPE_G = "g";
    static String TYPE_SVG = "svg";


    /**
     * Context keys filled by initialize from the config; both must be non-empty for initialize to
     * succeed.
     */
    private String inputDraftDesignMap = null;
    private String outputBannerProtocolMap = null;

    /**
     * Set only after both keys are read, so isInitialized gates invoke and lets repeated
     * initialize calls return early.
     */
    private Boolean hasInitialized = false;
    /**
     * @param templateJson 当前模板节点
     * @return 以dfs顺序层级排列的各节点
     */
    static JSONObject dfsOrderNode(JSONObject templateJson) {
        // The root node is looked up by root_node_id in the nodes table.
        String root_node_id = templateJson.getString("root_node_id");
        JSONObject nodes = templateJson.getJSONObject("nodes");
        JSONObject rootNode = nodes.getJSONObject(root_node_id);

        // Iterative depth-first walk: children are pushed in array order, so the last child is
        // popped and visited first. Only nodes reachable from the root end up in the result.
        Stack<JSONObject> stack = new Stack<>();
        stack.push(rootNode);

        JSONArray jsonArray = new JSONArray();
        while (!stack.isEmpty()) {
            JSONObject object = stack.pop();
            jsonArray.add(object);
            JSONArray childrenIds = object.getJSONArray("childrenIds");
            // Every reached node must carry a childrenIds array, possibly empty, because its size
            // is read unconditionally.
            if (childrenIds.size() != 0) {
                for (int i = 0; i < childrenIds.size(); i++) {
                    String nodeId = childrenIds.getString(i);
                    JSONObject subNode = nodes.getJSONObject(nodeId);
                    stack.push(subNode);
                }
            }
        }

        // Layer indexes are assigned in reverse visit order, so the root, visited first, gets the
        // highest index. Example: root R with childrenIds [A, B], where B has child C, is visited
        // R, B, C, A and indexed A=0, C=1, B=2, R=3.
        JSONObject newJson = new JSONObject();
        for (int i = 0; i < jsonArray.size(); i++) {

            JSONObject node = jsonArray.getJSONObject(jsonArray.size() - 1 - i);
            String nodeId = node.getString("nodeId");
            // The index is written onto the node object itself, and the node is re-keyed by its
            // own nodeId field. nodeId must therefore match the id used by nodeParent references
            // and by replacement parameters, because later lookups use these keys.
            node.put("layerIndex", i);
            newJson.put(nodeId, node);
        }
        return newJson;
    }

    /**
     * @param nodeObj:  当前节点
     * @param nodeList  所有节点
     * @return 节点左上角坐标及翻转标志
     */
    static List<Float> countBox(JSONObject nodeObj, JSONObject nodeList) {
        // Climbs the nodeParent chain until it reaches an empty parent id, collecting each
        // ancestor's transform and flip pair. The root must therefore have an empty nodeParent,
        // and each named parent must be present in nodeList.
        String nodeParent = nodeObj.getString("nodeParent");
        JSONArray transformList = new JSONArray();
        JSONArray flipList = new JSONArray();
        while (nodeParent.length() != 0) {
            JSONObject parentObj = nodeList.getJSONObject(nodeParent);
            transformList.add(parentObj.getJSONObject("transform"));
            flipList.add(parentObj.getJSONArray("flip"));
            nodeParent = parentObj.getString("nodeParent");
        }
        // The node's own left_top is offset by the translate of every ancestor, and only
        // translation is summed. Example: left_top [10, 20] with parent translate [5, 5] and
        // grandparent translate [100, 0] gives [115, 25].
        JSONArray left_top = nodeObj.getJSONArray("left_top");
        float pointX = left_top.getFloatValue(0);
        float pointY = left_top.getFloatValue(1);

        for (int i = 0; i < transformList.size(); i++) {
            int reverseIndex = transformList.size() - i - 1;
            JSONObject transform = transformList.getJSONObject(reverseIndex);
            JSONArray translate = transform.getJSONArray("translate");
            pointX += translate.getFloatValue(0);
            pointY += translate.getFloatValue(1);
        }


        // Flip flags are counted along the chain, the node's own flags included, and an odd count
        // means the net result is flipped. Example: node flipX true and parent flipX true give a
        // count of 2, so the x flag returned is 0.
        JSONArray src_flip = nodeObj.getJSONArray("flip");
        boolean src_flipX = src_flip.getBooleanValue(0);
        boolean src_flipY = src_flip.getBooleanValue(1);
        int src_flip_value_x = src_flipX ? 1 : 0;
        int src_flip_value_y = src_flipY ? 1 : 0;

        // The order of traversal does not affect the result, because only the total count per axis
        // matters.
        for (int i = 0; i < flipList.size(); i++) {
            int reverseIndex = flipList.size() - i - 1;
            JSONArray parent_flips = flipList.getJSONArray(reverseIndex);
            boolean parent_fx = parent_flips.getBooleanValue(0);
            boolean parent_fy = parent_flips.getBooleanValue(1);
            src_flip_value_x += parent_fx ? 1 : 0;
            src_flip_value_y += parent_fy ? 1 : 0;

        }
        float ffx = 0;
        float ffy = 0;
        // The double negation reduces to "the count is odd". Flags are returned as floats so they
        // fit in the same list as the coordinates: 1 means flipped on that axis and 0 means not.
        if (!(src_flip_value_x > 0 && src_flip_value_x % 2 != 0)) {
            ffx = 0;
        } else {
            ffx = 1;
        }
        if (!(src_flip_value_y > 0 && src_flip_value_y % 2 != 0)) {
            ffy = 0;
        } else {
            ffy = 1;
        }
        return Lists.newArrayList(pointX, pointY, ffx, ffy);
    }

    /**
     * @param mode: 混合模式字符串
     * @return psd混合模式
     */
    static int mapBlendMode(String mode) {
        // Returns 1 for every mode string, including "normal"; 1 is the same value this file
        // writes as the default blendMode elsewhere.
        if (mode.equals("normal")) {
            return 1;
        } else {
            return 1;
        }
    }


    /**
     * @param hexStr: hex颜色2rgb
     * @return rgb
     */
    static List<Double> hex2RGB(String hexStr) {
        // Accepts only the seven-character "#RRGGBB" form and returns null for anything else,
        // including null, empty or shorthand strings. The alpha it returns is always 1.0.
        if (hexStr == null || "".equals(hexStr) || hexStr.length() != 7) {
            return null;
        }
        int[] rgb = new int[3];
        rgb[0] = Integer.valueOf(hexStr.substring(1, 3), 16);
        rgb[1] = Integer.valueOf(hexStr.substring(3, 5), 16);
        rgb[2] = Integer.valueOf(hexStr.substring(5, 7), 16);

        // Channels are scaled to 0..1. Example: "#FF8000" gives [1.0, 0.502, 0.0, 1.0], since 128
        // / 255 is about 0.502.
        Double r = (double) rgb[0] / 255.0;
        Double g = (double) rgb[1] / 255.0;
        Double b = (double)  rgb[2] / 255.0;
        Double alpha = 1.0;
        return Lists.newArrayList(r, g, b, alpha);
    }

    /**
     * @param rgba: rgba颜色
     * @return psd argb模式
     */
    static List<Double> rgbaToArgb(List<Double> rgba) {
        // Moves the fourth element (alpha) to the front. Example: [1.0, 0.502, 0.0, 1.0] becomes
        // [1.0, 1.0, 0.502, 0.0]. The input must have at least four elements.
        return Lists.newArrayList(rgba.get(3), rgba.get(0), rgba.get(1), rgba.get(2));
    }

    /**
     * hex颜色取中值
     */
    static String middleColor(String hexStart, String hexEnd) {
        // Both inputs go through hex2RGB, so each must be a seven-character "#RRGGBB" string.
        List<Double> start = hex2RGB(hexStart);
        List<Double> end = hex2RGB(hexEnd);

        double r = (start.get(0) + end.get(0)) / 2;
        double g = (start.get(1) + end.get(1)) / 2;
        double b = (start.get(2) + end.get(2)) / 2;
        // Averaging happens in the 0..1 range and the cast truncates toward zero. Example:
        // "#000000" and "#FF0000" give r = 0.5, and 0.5 * 255 = 127.5 truncates to 127, so the
        // result is "#7F0000".
        int ri = (int) (r * 255);
        int gi = (int) (g * 255);
        int bi = (int) (b * 255);
        return rgb2Hex(ri, gi, bi);
    }

    /**
     * @param r, g, b :rgb
     * @return hexStr
     */
    static String rgb2Hex(int r, int g, int b) {
        // Formats each channel as two uppercase hex digits after a leading '#', so channels in
        // 0..255 give a seven-character string that hex2RGB accepts. Example: (255, 0, 0) gives
        // "#FF0000".
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * @param filter: 当前节点filter
     * @return psd参数
     */
    static JSONArray parseFilter(JSONObject filter) {
        // Each key of the filter object names one effect kind. Only drop_shadow and gradient
        // produce an effect here; the other kinds leave the effect empty, so it is dropped below.
        JSONArray effectList = new JSONArray();
        Set<String> filterKey = filter.keySet();
        filterKey.forEach(name -> {
            JSONObject filterObj = filter.getJSONObject(name);
            JSONObject effect = new JSONObject();
            // 填色
            if (name.equals("drop_shadow")) {
                // A drop shadow gets an ARGB fill color of type 1 from its hex color, then
                // opacity, angle, distance and size. When those keys are absent, the defaults are
                // 1.0, 0, 5 and 5.
                JSONObject fillColor = new JSONObject();
                fillColor.put("Type", 1);
                fillColor.put("Values", rgbaToArgb(hex2RGB(filterObj.getString("color"))));
                effect.put("fillColor", fillColor);

                if (filterObj.containsKey("opacity")) {
                    effect.put("alpha", filterObj.getFloat("opacity"));
                } else {

                    effect.put("alpha", 1.0);
                }

                if (filterObj.containsKey("angle")) {
                    float angle = filterObj.getFloat("angle");
                    // The angle is mirrored as 360 minus the input, so 45 becomes 315.
                    effect.put("angle", 360.0f - angle);
                } else {
                    effect.put("angle", 0);
                }

                effect.put("blendMode", 1);
                if (filterObj.containsKey("distance")) {
                    effect.put("distance", filterObj.getFloat("distance"));
                } else {
                    effect.put("distance", 5);
                }
                if (filterObj.containsKey("deviation")) {
                    // The deviation value of the source filter is emitted under the key size.
                    effect.put("size", filterObj.getFloat("deviation"));
                } else {
                    effect.put("size", 5);
                }
                effect.put("type", "DropShadow");
            } else if (name.equals("gradient")) {
                effect.put("blendMode", 1);
                // Each color stop becomes a gradient entry with its offset as Lctn, a fixed
                // midpoint of 50 and ARGB values. colorStops must be present, because its size is
                // read directly.
                JSONArray colorStops = filterObj.getJSONArray("colorStops");
                JSONArray gradientColorList = new JSONArray();
                for (int i = 0; i < colorStops.size(); i++) {
                    JSONObject colorObj = colorStops.getJSONObject(i);
                    JSONObject gradientColor = new JSONObject();
                    gradientColor.put("Lctn", colorObj.getFloatValue("offset"));
                    gradientColor.put("Mdpn", 50);
                    List<Double> rgba = rgbaToArgb(hex2RGB(colorObj.getString("color")));
                    gradientColor.put("Values", rgba);
                    gradientColorList.add(gradientColor);
                }
                effect.put("gradientColor", gradientColorList);
                effect.put("opacity", 1);
                // Gradients are emitted as linear ("Lnr") overlays at full opacity. The angle
                // follows the same 360-minus rule as the drop shadow and defaults to 0.0.
                effect.put("gradientType", "Lnr");
                effect.put("type", "GradientOverlay");
                if (filterObj.containsKey("angle")) {
                    float angle = filterObj.getFloat("angle");
                    effect.put("angle", 360.0f - angle);
                } else {
                    effect.put("angle", 0.0);
                }
                effect.put("blendMode", 1);
            } else if (name.equals("inner_shadow")) {
                // todo 内部阴影未实现
            } else if (name.equals("oval_shadow")) {

            } else if (name.equals("outer_glow")) {

            } else if (name.equals("solid_fill")) {

            }
            // Empty effects come from filter kinds this method does not map.
            if (!(effect.size() == 0)) {
                effectList.add(effect);
            }
        });
        // Reorders the list in two passes: effects carrying fillColor (drop shadows) go first,
        // then all others, and each group keeps its original order. Example: [gradient, drop
        // shadow] becomes [drop shadow, gradient].
        JSONArray effectListSort = new JSONArray();
        for (int i = 0; i < effectList.size(); i++) {
            JSONObject outEffect = effectList.getJSONObject(i);
            if (outEffect.containsKey("fillColor")) {
                effectListSort.add(outEffect);
            }
        }
        for (int i = 0; i < effectList.size(); i++) {
            JSONObject outEffect = effectList.getJSONObject(i);
            if (!outEffect.containsKey("fillColor")) {
                effectListSort.add(outEffect);
            }
        }
        return effectListSort;
    }

    /**
     * 转换textStyle的参数
     */
    static JSONObject convertTextInfoToPsd(JSONObject textStyle, JSONObject nodeObj) {
        // Builds the single render-info run for a plain textStyle. Bold, italic, underline and
        // strikethrough are fixed at false. The fill color goes through hex2RGB, so fill must be a
        // "#RRGGBB" string.
        JSONObject renderInfo = new JSONObject();
        renderInfo.put("bold", false);
        JSONObject fillColor = new JSONObject();
        fillColor.put("Type", 1);
        fillColor.put("Values", rgbaToArgb(hex2RGB(textStyle.getString("fill"))));
        renderInfo.put("fillColor", fillColor);
        renderInfo.put("fontCaps", 0);
        renderInfo.put("fontFamily", textStyle.getString("font-family"));
        JSONObject transform = nodeObj.getJSONObject("transform");
        // Only the x component of the node's scale is used, and only for the font size. Example:
        // font-size 24 with scale [1.5, 1.5] gives fontSize 36.
        float scale = transform.getJSONArray("scale").getFloatValue(0);
        renderInfo.put("fontSize", textStyle.getFloatValue("font-size") * scale);
        renderInfo.put("fontType", 2);
        renderInfo.put("italic", false);
        // Anchors left, center and right map to 0, 1 and 2; any other anchor value leaves
        // justificationX unset.
        if (textStyle.getString("text-anchor").equals("left")) {
            renderInfo.put("justificationX", 0);
        } else if (textStyle.getString("text-anchor").equals("center")) {
            renderInfo.put("justificationX", 1);
        } else if (textStyle.getString("text-anchor").equals("right")) {
            renderInfo.put("justificationX", 2);
        }
        renderInfo.put("justificationY", 1);
        String text = nodeObj.getString("text");
        // Leading uses the unscaled font size: font-size 24 with line-height 1.2 gives 28.8, even
        // when fontSize was scaled to 36. length covers the whole node text, so this one run
        // styles all of it.
        renderInfo.put("leading", textStyle.getFloatValue("font-size") * textStyle.getFloatValue("line-height"));
        renderInfo.put("length", text.length());
        renderInfo.put("strikethrough", false);
        renderInfo.put("tracking", 0);
        renderInfo.put("verticalScale", 1.0);
        renderInfo.put("horizonScale", 1.0);
        renderInfo.put("underLine", false);
        return renderInfo;
    }

    /**
     * 转换richTextStyle的参数
     */
    static JSONObject convertRichTextInfoToPsd(JSONObject textStyle, JSONObject nodeObj) {
        // Builds one render-info run for one entry of richTextStyle. Unlike the plain-text
        // variant, it writes justification instead of justificationX and justificationY, and it
        // takes underline from the style when that key is present.
        JSONObject renderInfo = new JSONObject();
        if (textStyle.containsKey("underline")) {
            renderInfo.put("underLine", textStyle.getBooleanValue("underline"));
        } else {
            renderInfo.put("underLine", false);
        }
        renderInfo.put("bold", false);
        JSONObject fillColor = new JSONObject();
        fillColor.put("Type", 1);
        fillColor.put("Values", rgbaToArgb(hex2RGB(textStyle.getString("fill"))));
        renderInfo.put("fillColor", fillColor);
        renderInfo.put("fontCaps", 0);
        renderInfo.put("fontFamily", textStyle.getString("font-family"));
        JSONObject transform = nodeObj.getJSONObject("transform");
        float scale = transform.getJSONArray("scale").getFloatValue(0);
        renderInfo.put("fontSize", textStyle.getFloatValue("font-size") * scale);
        renderInfo.put("fontType", 2);
        renderInfo.put("italic", false);
        if (textStyle.getString("text-anchor").equals("left")) {
            renderInfo.put("justification", 0);
        } else if (textStyle.getString("text-anchor").equals("center")) {
            renderInfo.put("justification", 1);
        } else if (textStyle.getString("text-anchor").equals("right")) {
            renderInfo.put("justification", 2);
        }
        renderInfo.put("leading", textStyle.getFloatValue("font-size") * textStyle.getFloatValue("line-height"));

        // A run's length is the last value in its orderList plus one, so a list ending in 11 gives
        // 12. Without orderList, the run spans the whole node text.
        if (textStyle.containsKey("orderList")) {
            JSONArray orderList = textStyle.getJSONArray("orderList");
            renderInfo.put("length", orderList.getFloatValue(orderList.size() - 1) + 1);
        } else {
            String text = nodeObj.getString("text");
            renderInfo.put("length", text.length());
        }
        renderInfo.put("strikethrough", false);
        renderInfo.put("tracking", 0);
        renderInfo.put("verticalScale", 1.0);
        renderInfo.put("horizonScale", 1.0);
        return renderInfo;
    }


    /**
     * 模板结构转换渲染模板psd格式
     */
    static String templateToRenderPsd(JSONObject jsonObject) {
        // index starts at -1, so the root object carries -1 and the first node gets 0. It counts
        // nodes in the iteration order of the nodes table, which is independent of the layerIndex
        // used for the final sort.
        int index = -1;
        // The root object describes the whole canvas: its boundBox, width and height come from
        // meta_data. Its other fields are fixed values (id -1, layerIndex -1, type psdimage).
        JSONObject psdRoot = new JSONObject();
        JSONObject mMetaObj = jsonObject.getJSONObject("meta_data");
        String root_node_id = jsonObject.getString("root_node_id");
        psdRoot.put("templateId", jsonObject.getString("id"));
        psdRoot.put("srcImage", jsonObject.getString("thumb_url"));
        psdRoot.put("boundBox", Lists.newArrayList(0, 0, mMetaObj.getInteger("width"), mMetaObj.getInteger("height")));
        psdRoot.put("clip_layers", new JSONArray());
        psdRoot.put("coverImgHeight", "");
        psdRoot.put("coverImgWidth", "");
        psdRoot.put("effects", new JSONArray());
        psdRoot.put("width", mMetaObj.getInteger("width"));
        psdRoot.put("height", mMetaObj.getInteger("height"));
        psdRoot.put("name", "");
        psdRoot.put("path", "");
        psdRoot.put("id", -1);
        psdRoot.put("index", index);
        psdRoot.put("type", "psdimage");
        psdRoot.put("opacity", 1.0);
        psdRoot.put("layerIndex", -1);
        psdRoot.put("clampBoundBox", false);

        JSONArray childList = new JSONArray();
        JSONObject mNodes = jsonObject.getJSONObject("nodes");
        Set<String> keySet = mNodes.keySet();
        // One output layer is built per node. The node's tag chooses the layer type, while its
        // type field is copied as useType and later decides how flip is handled.
        for (String item : keySet) {
            index += 1;
            JSONObject psdItem = new JSONObject();
            JSONObject nodeObj = mNodes.getJSONObject(item);
            String nodeId = nodeObj.getString("nodeId");
            String type = nodeObj.getString("tag");
            psdItem.put("useType", nodeObj.getString("type"));
            // Group tags g and svg become layer types g and svg_g. Both keep their childrenIds,
            // and their original transform is stored under ori_trans.
            if (type.equals(TYPE_G)) {
                psdItem.put("type", "g");
                psdItem.put("childrenIds", nodeObj.getJSONArray("childrenIds"));
                psdItem.put("ori_trans", nodeObj.getJSONObject("transform"));
            } else if (type.equals(TYPE_SVG)) {
                psdItem.put("type", "svg_g");
                psdItem.put("childrenIds", nodeObj.getJSONArray("childrenIds"));
                psdItem.put("ori_trans", nodeObj.getJSONObject("transform"));
            } else if (type.equals(TYPE_TEXT)) {
                psdItem.put("type", "text");
                String text = nodeObj.getString("text");
                psdItem.put("text", text);
                psdItem.put("textMode", 2);
                JSONArray renderInfoList = new JSONArray();
                // A node uses either textStyle, which gives one render-info run, or richTextStyle,
                // which gives one run per array entry. textStyle wins when both exist, and with
                // neither the renderInfo list stays empty.
                if (nodeObj.containsKey("textStyle")) {
                    JSONObject textStyle = nodeObj.getJSONObject("textStyle");
                    JSONObject renderInfo = convertTextInfoToPsd(textStyle, nodeObj);
                    renderInfoList.add(renderInfo);
                } else if (nodeObj.containsKey("richTextStyle")) {
                    JSONArray richTextStyle = nodeObj.getJSONArray("richTextStyle");
                    for (int i = 0; i < richTextStyle.size(); i++) {
                        JSONObject textStyle = richTextStyle.getJSONObject(i);
                        JSONObject renderInfo = convertRichTextInfoToPsd(textStyle, nodeObj);
                        renderInfoList.add(renderInfo);
                    }
                }
                psdItem.put("renderInfo", renderInfoList);
            } else if (type.equals(TYPE_IMAGE)) {
                psdItem.put("type", "image");
            } else if (type.equals(TYPE_VECTOR)) {
                // Vector layers embed the SVG markup from the first defs entry after its color
                // placeholders are filled; with no defs, only the type is stored.
                psdItem.put("type", "svg");
                JSONArray defs = nodeObj.getJSONArray("defs");


                if (defs == null || defs.size() == 0) {
                    // 无defs时只存矢量标志，不存内容
                } else {
                    String content = defs.getJSONObject(0).getString("content");
                    // The stored markup spells the attribute xlink_href, and it is restored to
                    // xlink:href before the placeholders are filled.
                    content = content.replaceAll("xlink_href", "xlink:href");
                    JSONObject variant_map = defs.getJSONObject(0).getJSONObject("variant_map");
                    // Placeholders have the form {{key[i]}} and take the i-th value of that key's
                    // list in variant_map. An rgba value is reduced to hex and loses its alpha:
                    // "rgba(255, 0, 0, 0.5)" is stripped of spaces and its wrapper, split into
                    // 255, 0, 0, 0.5, and becomes "#FF0000". Other values, such as hex strings,
                    // are inserted unchanged.
                    for (String mapKey : variant_map.keySet()) {
                        JSONArray valueList = variant_map.getJSONArray(mapKey);
                        for (int i = 0; i < valueList.size(); i++) {
                            String target = "{{" + mapKey + "[" + i + "]}}";
                            String rgbaStr = valueList.getString(i);
                            if (!(!rgbaStr.contains("rgba"))) {
                                rgbaStr = rgbaStr.replaceAll(" ", "");
                                rgbaStr = rgbaStr.replace("rgba(", "");
                                rgbaStr = rgbaStr.replace(")", "");
                                String[] rgbList = rgbaStr.split(",");
                                rgbaStr = rgb2Hex(Integer.parseInt(rgbList[0]), Integer.parseInt(rgbList[1]), Integer.parseInt(rgbList[2]));
                                content = content.replace(target, rgbaStr);
                            } else {
                                content = content.replace(target, rgbaStr);
                            }
                        }
                    }
                    psdItem.put("content", content);
                }
            }


            // The layer's name is the node id and its id comes from the node's layer field.
            // layerIndex is the value written by dfsOrderNode, read as a float. A missing
            // layerIndex or visible reads as 0 or false.
            psdItem.put("name", nodeObj.getString("nodeId"));
            psdItem.put("id", nodeObj.getInteger("layer"));
            psdItem.put("layerIndex", nodeObj.getFloatValue("layerIndex"));
            psdItem.put("visible", nodeObj.getBooleanValue("visible"));

            if (nodeId.equals("goods_undefined")) {
                System.out.println("");
            }
            JSONObject attrs = nodeObj.getJSONObject("attrs");
            psdItem.put("opacity", nodeObj.getFloatValue("opacity"));


            // The root layer spans the full canvas.
            if (root_node_id.equals(nodeId)) {
                psdItem.put("boundBox", Lists.newArrayList(0, 0, mMetaObj.getInteger("width"), mMetaObj.getInteger("height")));
            } else {
                JSONArray left_top = nodeObj.getJSONArray("left_top");
                JSONArray layer_wh = nodeObj.getJSONArray("layer_wh");


                if (left_top == null || layer_wh == null) {
                    // 节点缺少坐标或宽高信息时使用占位box
                    psdItem.put("boundBox", Lists.newArrayList(0, 0, 1, 1));
                } else {
                    // The box is [x, y, x + w, y + h], with x and y resolved through all
                    // ancestors. Example: resolved point (115, 25) and layer_wh [50, 30] give
                    // [115, 25, 165, 55].
                    List<Float> leftTop = countBox(nodeObj, mNodes);
                    psdItem.put("boundBox", Lists.newArrayList(leftTop.get(0), leftTop.get(1), leftTop.get(0) + layer_wh.getFloatValue(0), leftTop.get(1) + layer_wh.getFloatValue(1)));
                }
            }
            // attrs must exist on every node. Its xlink:href, which protocolReplaceParam may have
            // set, becomes the layer path, and blend_mode goes through mapBlendMode with 1 as the
            // default.
            if (attrs.containsKey("xlink:href")) {
                psdItem.put("path", attrs.getString("xlink:href"));
            } else {
                psdItem.put("path", "");
            }

            if (attrs.containsKey("blend_mode")) {
                psdItem.put("blendMode", mapBlendMode(attrs.getString("blend_mode")));
            } else {
                psdItem.put("blendMode", 1);
            }

            // The output transform is an identity matrix carrying only the node's own translate,
            // whereas boundBox sums the translates of all ancestors.
            JSONObject transform = nodeObj.getJSONObject("transform");
            JSONArray translate = transform.getJSONArray("translate");
            psdItem.put("transform", Lists.newArrayList(1, 0, 0, 1, translate.getFloatValue(0), translate.getFloatValue(1)));

            // Effects are produced only for a non-empty filter object; an empty one leaves the
            // effects key absent.
            if (nodeObj.containsKey("filter")) {
                JSONObject filter = nodeObj.getJSONObject("filter");
                if (!(filter.size() == 0)) {
                    psdItem.put("effects", parseFilter(filter));
                }
            }
            if (type.equals(TYPE_TEXT)) {
                // 识别文本描边-非智能对象
                JSONArray filterList;
                // Text strokes are appended after any filter effects, so the stroke is the last
                // effect. A new list is created when the filter produced none.
                if (psdItem.containsKey("effects")) {
                    filterList = psdItem.getJSONArray("effects");
                } else {
                    filterList = new JSONArray();
                }

                if (nodeObj.containsKey("textStyle")) {
                    JSONObject textStyle = nodeObj.getJSONObject("textStyle");
                    if (textStyle.containsKey("stroke") && textStyle.containsKey("stroke-width")) {
                        String strokeColor = textStyle.getString("stroke");
                        // stroke-width may be a string such as "2px" or a number stored by
                        // protocolReplaceParam. The px suffix is stripped before parsing, so "2px"
                        // gives size 2.0. Stroke opacity defaults to 1.0, and the stroke is
                        // emitted as an outside ("OutF") stroke.
                        String stroke_width = textStyle.getString("stroke-width").replace("px", "");
                        float size = Float.parseFloat(stroke_width);
                        float opacity = 1.0f;
                        if (textStyle.containsKey("stroke-opacity")) {
                            opacity = textStyle.getFloatValue("stroke-opacity");
                        }
                        JSONObject psdStroke = new JSONObject();
                        psdStroke.put("size", size);
                        JSONObject fillColor = new JSONObject();
                        fillColor.put("Type", 1);
                        fillColor.put("Values", rgbaToArgb(hex2RGB(strokeColor)));
                        psdStroke.put("strokeColor", fillColor);
                        psdStroke.put("strokeType", "OutF");
                        psdStroke.put("type", "Stroke");
                        psdStroke.put("opacity", opacity);
                        filterList.add(psdStroke);
                        psdItem.put("effects", filterList);
                    }
                }
            }

            // Flip is emitted only for nodes that carry a flip field. For nodes other than goods
            // and background, the pair is the parity across the parent chain from countBox, so a
            // node and a parent that both flip on x end up unflipped.
            if (nodeObj.containsKey("flip")) {
                String useType = nodeObj.getString("type");
                // The double negation reduces to: useType is goods or background.
                if (!(!useType.equals("goods") && !useType.equals("background"))) {
                    // 商品和背景节点的flip固定为[false,false]
                    JSONArray flipArray = new JSONArray();
                    flipArray.add(false);
                    flipArray.add(false);
                    System.out.println(flipArray.toJSONString());
                    psdItem.put("flip", flipArray);
                } else {
                    List<Float> leftTop = countBox(nodeObj, mNodes);
                    if (useType.equals("vector")) {
                        System.out.println("");
                    }
                    JSONArray flipArray = new JSONArray();
                    // countBox returns the parity flags as the floats 1 or 0, which are turned
                    // back into booleans here.
                    flipArray.add(!(leftTop.get(2) == 0));
                    flipArray.add(!(leftTop.get(3) == 0));
                    psdItem.put("flip", flipArray);
                }
            }
            // A missing cropping_param becomes an empty object, so every layer has the key.
            // lock_aspect_ratio is set to true on every layer.
            if (nodeObj.containsKey("cropping_param")) {
                psdItem.put("cropping_param", nodeObj.getJSONObject("cropping_param"));
            } else {
                psdItem.put("cropping_param", new JSONObject());
            }


            psdItem.put("lock_aspect_ratio", true);


            psdItem.put("index", index);
            childList.add(psdItem);
        }
        // Serialising and re-parsing yields a plain list of JSONObject copies that can be sorted.
        // Layers are ordered by ascending layerIndex, and the comparator parses the stored values
        // as doubles. Given dfsOrderNode's numbering, each parent comes after all its descendants:
        // R with children [A, B] and B with child C gives A, C, B, R.
        List<JSONObject> list = JSONArray.parseArray(childList.toJSONString(), JSONObject.class);
        list.sort((first, second) -> {
            double diff = Double.parseDouble(first.get("layerIndex").toString())
                    - Double.parseDouble(second.get("layerIndex").toString());
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        });
        // The result is a one-element JSON array holding the root, whose child array contains the
        // sorted layers.
        psdRoot.put("child", JSONArray.parseArray(list.toString()));

        JSONArray jsonArray = new JSONArray();
        jsonArray.add(psdRoot);
        return jsonArray.toJSONString();
    }

    /**
     * 将替换参数写入模板节点
     *
     * @param replaceJson  各节点的替换参数
     * @param templateJson 模板
     * @return 替换后的模板
     */
    static JSONObject protocolReplaceParam(JSONObject replaceJson, JSONObject templateJson) {
        // Writes replacement values into the template's node objects in place and returns the same
        // template object. Replacement ids that have no matching node are skipped.
        JSONObject templateNodeList = templateJson.getJSONObject("nodes");
        Set<String> replaceKeySet = replaceJson.keySet();
        for (String replaceNodeId : replaceKeySet) {
            if (!templateNodeList.containsKey(replaceNodeId)) {   // todo 显式忽略非法参数
                continue;
            }

            JSONObject srcNode = templateNodeList.getJSONObject(replaceNodeId);
            JSONObject replaceObj = replaceJson.getJSONObject(replaceNodeId);
            Set<String> paramKeySet = replaceObj.keySet();
            String tag = srcNode.getString("tag");
            for (String replaceKey : paramKeySet) {
                // A missing visible reads as false. Unless a replacement object sets visible to
                // true, all of its keys except visible are skipped, so visible false hides the
                // node without applying the other changes.
                boolean visible = replaceObj.getBooleanValue("visible");
                if (!visible && !replaceKey.equals("visible")) {
                    continue;
                }

                // Only image and vector nodes take a new href. It is stored in attrs, where
                // templateToRenderPsd reads the layer path.
                if (replaceKey.equals("xlink:href")) {
                    if (tag.equals(TYPE_IMAGE)) {
                        JSONObject attrs = srcNode.getJSONObject("attrs");
                        String value = replaceObj.getString(replaceKey);
                        attrs.put(replaceKey, value);
                    } else if (tag.equals(TYPE_VECTOR)) {
                        JSONObject attrs = srcNode.getJSONObject("attrs");
                        String value = replaceObj.getString(replaceKey);
                        attrs.put("xlink:href", value);

                    }
                } else if (replaceKey.equals("cropping_param_box") || replaceKey.equals("cropping_param_wh")) {
                    if (!srcNode.containsKey("cropping_param")) {
                        // 源模板无该属性节点 忽略replace
                        continue;
                    }
                    JSONObject src_cropping_param = srcNode.getJSONObject("cropping_param");
                    // cropping_param_box replaces box only when the new array is non-empty, while
                    // cropping_param_wh replaces width_height as given.
                    if (replaceKey.equals("cropping_param_box")) {
                        JSONArray replaceBox = replaceObj.getJSONArray(replaceKey);
                        if (!(replaceBox.size() == 0)) {
                            src_cropping_param.put("box", replaceBox);
                        }
                    } else if (replaceKey.equals("cropping_param_wh")) {
                        JSONArray replaceWH = replaceObj.getJSONArray(replaceKey);
                        src_cropping_param.put("width_height", replaceWH);
                    }
                } else if (replaceKey.equals("use_stroke_colors")) {
                    // Stroke colors overwrite the stroke_colors list in the first def's
                    // variant_map. templateToRenderPsd later substitutes that list into the
                    // {{stroke_colors[i]}} placeholders.
                    if (tag.equals(TYPE_VECTOR)) {
                        JSONArray src_defs = srcNode.getJSONArray("defs");
                        if (!(src_defs.size() == 0)) {
                            JSONObject map = src_defs.getJSONObject(0).getJSONObject("variant_map");
                            JSONArray valueList = replaceObj.getJSONArray(replaceKey);
                            if (map != null) {
                                map.put("stroke_colors", valueList);
                            }
                        }
                    }
                } else if ((replaceKey.equals("use_fill_colors"))) {
                    if (tag.equals(TYPE_VECTOR)) {
                        JSONArray src_defs = srcNode.getJSONArray("defs");
                        if (!(src_defs.size() == 0)) {
                            JSONObject def = src_defs.getJSONObject(0);
                            JSONObject variant_map = def.getJSONObject("variant_map");
                            if (variant_map == null) continue;
                            JSONArray new_fill_colors = replaceObj.getJSONArray(replaceKey);
                            JSONArray src_fill_colors = variant_map.getJSONArray("fill_colors");
                            // When the source has at most two fill colors, the new list replaces
                            // it as is. When the source has more and exactly two new colors are
                            // given, the source length is kept: the first and last slots take the
                            // two colors and every middle slot takes their midpoint. Example: four
                            // source colors and ["#000000", "#FF0000"] give ["#000000", "#7F0000",
                            // "#7F0000", "#FF0000"]. Any other combination leaves the colors
                            // unchanged.
                            if (src_fill_colors.size() <= 2) {
                                variant_map.put("fill_colors", new_fill_colors);
                            } else if (new_fill_colors.size() == 2 && src_fill_colors.size() > 2) {
                                JSONArray newFillColors = new JSONArray();
                                for (int i = 0; i < src_fill_colors.size(); i++) {
                                    if (i == 0) {
                                        newFillColors.add(new_fill_colors.getString(0));
                                    } else if (i == src_fill_colors.size() - 1) {
                                        newFillColors.add(new_fill_colors.getString(1));
                                    } else {
                                        String midColor = middleColor(new_fill_colors.getString(0), new_fill_colors.getString(1));
                                        newFillColors.add(midColor);
                                    }
                                }
                                variant_map.put("fill_colors", newFillColors);
                            }
                        }
                    }
                } else if ((replaceKey.equals("text"))) {
                    // The new text also sets the length of a plain-text render-info run.
                    if (tag.equals(TYPE_TEXT)) {
                        String value = replaceObj.getString(replaceKey);
                        srcNode.put("text", value);
                    }
                } else if (replaceKey.equals("text_drop_shadow_color") || replaceKey.equals("text_gradient_color")) {
                    // A drop shadow color is applied only when the node already has a filter
                    // object. An existing drop_shadow keeps its other settings; a new one holds
                    // only the color, so parseFilter fills in the rest from its defaults.
                    if (tag.equals(TYPE_TEXT) && replaceKey.equals("text_drop_shadow_color")) {
                        String value = replaceObj.getString(replaceKey);
                        if (srcNode.containsKey("filter")) {
                            JSONObject filter = srcNode.getJSONObject("filter");
                            if (filter.containsKey("drop_shadow")) {
                                JSONObject drop_shadow = filter.getJSONObject("drop_shadow");
                                drop_shadow.put("color", value);
                            } else {
                                JSONObject drop_shadow = new JSONObject();
                                drop_shadow.put("color", value);
                                filter.put("drop_shadow", drop_shadow);
                            }
                        }
                    } else if (tag.equals(TYPE_TEXT) && replaceKey.equals("text_gradient_color")) {
                        // Gradient colors overwrite existing stops up to the shorter of the two
                        // lists, and each overwritten offset is reset to its index; extra new
                        // colors are not added. Without an existing gradient, one stop per color
                        // is created with offsets 0, 1, 2 and so on. Example: ["#FF0000",
                        // "#0000FF"] gives stops at 0 and 1.
                        JSONArray valueList = replaceObj.getJSONArray(replaceKey);
                        if (srcNode.containsKey("filter")) {
                            JSONObject filter = srcNode.getJSONObject("filter");
                            if (filter.containsKey("gradient")) {
                                JSONObject gradient = filter.getJSONObject("gradient");
                                JSONArray colorStopList = gradient.getJSONArray("colorStops");
                                for (int i = 0; i < colorStopList.size(); i++) {
                                    JSONObject colorObj = colorStopList.getJSONObject(i);
                                    if (i < valueList.size()) {
                                        colorObj.put("color", valueList.getString(i));
                                        colorObj.put("offset", i);
                                    }
                                }
                            } else {
                                JSONObject gradient = new JSONObject();
                                filter.put("gradient", gradient);
                                JSONArray colorStopList = new JSONArray();
                                for (int i = 0; i < valueList.size(); i++) {
                                    JSONObject colorObj = new JSONObject();
                                    colorObj.put("color", valueList.getString(i));
                                    colorObj.put("offset", i);
                                    colorStopList.add(colorObj);
                                }
                                gradient.put("colorStops", colorStopList);
                            }
                        }
                    }


                } else if (replaceKey.equals("text_embossing_color")) {
                    // The embossing color is set only when the node has a filter, and the
                    // embossing entry is created if needed.
                    if (tag.equals(TYPE_TEXT)) {
                        String value = replaceObj.getString(replaceKey);
                        JSONObject filter = srcNode.getJSONObject("filter");
                        if (filter != null) {
                            if (filter.containsKey("embossing")) {
                                JSONObject embossing = filter.getJSONObject("embossing");
                                embossing.put("color", value);
                            } else {
                                JSONObject embossing = new JSONObject();
                                embossing.put("color", value);
                                filter.put("embossing", embossing);
                            }
                        }
                    }
                } else if (replaceKey.equals("text_stroke_color") || replaceKey.equals("text_stroke_width") || replaceKey.equals("text_fill_color")) {
                    // Stroke color, stroke width and fill color are written into textStyle, which
                    // is created if absent. templateToRenderPsd emits a stroke effect only when
                    // both stroke and stroke-width are present.
                    if (tag.equals(TYPE_TEXT) && replaceKey.equals("text_stroke_color")) {
                        String hexRGB = replaceObj.getString(replaceKey);
                        if (srcNode.containsKey("textStyle")) {
                            JSONObject textStyle = srcNode.getJSONObject("textStyle");
                            textStyle.put("stroke", hexRGB);
                        } else {
                            JSONObject textStyle = new JSONObject();
                            textStyle.put("stroke", hexRGB);
                            srcNode.put("textStyle", textStyle);
                        }
                    } else if (tag.equals(TYPE_TEXT) && replaceKey.equals("text_stroke_width")) {
                        float width = replaceObj.getFloatValue(replaceKey);
                        if (srcNode.containsKey("textStyle")) {
                            JSONObject textStyle = srcNode.getJSONObject("textStyle");
                            textStyle.put("stroke-width", width);
                        } else {
                            JSONObject textStyle = new JSONObject();
                            textStyle.put("stroke-width", width);
                            srcNode.put("textStyle", textStyle);
                        }
                    } else if (tag.equals(TYPE_TEXT) && replaceKey.equals("text_fill_color")) {
                        String color = replaceObj.getString(replaceKey);
                        if (srcNode.containsKey("textStyle")) {
                            JSONObject textStyle = srcNode.getJSONObject("textStyle");
                            textStyle.put("fill", color);
                        } else {
                            JSONObject textStyle = new JSONObject();
                            textStyle.put("fill", color);
                            srcNode.put("textStyle", textStyle);
                        }
                    }
                } else if (replaceKey.equals("visible")) {
                    // visible is applied even when false, and templateToRenderPsd copies it into
                    // the layer.
                    boolean value = replaceObj.getBooleanValue(replaceKey);
                    srcNode.put("visible", value);
                } else if (replaceKey.equals("left_top")) {
                    // left_top and layer_wh are replaced only when the node already has them, so a
                    // node that got the placeholder box keeps it.
                    if (srcNode.containsKey("left_top")) {
                        JSONArray jsonArray = replaceObj.getJSONArray(replaceKey);
                        srcNode.put("left_top", jsonArray);
                    }                } else if (replaceKey.equals("layer_wh")) {
                    if (srcNode.containsKey("layer_wh")) {
                        JSONArray jsonArray = replaceObj.getJSONArray(replaceKey);
                        srcNode.put("layer_wh", jsonArray);
                    }
                }
            }
        }
        return templateJson;
    }


    /**
     * @param json: 画板替换参数与原模板
     * @return 模板协议对应渲染psd，失败时返回空字符串
     */
    public static String templateProcess(String json) {
        try {
            // Input is a JSON object holding templateJson and InstantiationParameter, and
            // OrderedField keeps parsed keys in document order. The steps must run in this order:
            // dfsOrderNode supplies the layerIndex values and nodeId keys that later lookups and
            // the final sort rely on. protocolReplaceParam then edits those same node objects, and
            // templateToRenderPsd reads the edited result.
            JSONObject jsonObject = JSONObject.parseObject(json, Feature.OrderedField);
            JSONObject templateJson = jsonObject.getJSONObject("templateJson");
            JSONObject paramObject = jsonObject.getJSONObject("InstantiationParameter");
            JSONObject newSortJSON = dfsOrderNode(templateJson);
            templateJson.put("nodes", newSortJSON);
            JSONObject newJson = protocolReplaceParam(paramObject, templateJson);
            return templateToRenderPsd(newJson);
        } catch (Exception e) {
            // Any exception, including one from malformed input or a missing required field, is
            // logged and turned into an empty string, which invoke treats as a failed entry.
            System.out.println(e);
            log.error(ErrorMessageUtil.buildErrorMessage(e));
            return "";
        }

    }

    @Override
    public boolean initialize(JsonObject config,
                              ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {

        // Once initialize has succeeded, later calls return true without re-reading the config.
        if (isInitialized()) {
            return true;
        }

        // 配置获取配置信息
        ContextReader contextReader = new ContextReader(config, true);
        // Each key is assigned only when it is present in the config. An absent key leaves its
        // field null, which the check below rejects.
        contextReader.readAsString(cp4InputDraftDesignMap).ifPresent(x -> inputDraftDesignMap = x);
        contextReader.readAsString(cp4OutputBannerProtocolMap).ifPresent(x -> outputBannerProtocolMap = x);


        if (StringUtils.isAnyEmpty(inputDraftDesignMap, outputBannerProtocolMap)) {
            log.error("BannerProtocolConvert.initialize: None of (inputDraftDesignMap, outputBannerProtocolMap) should be empty/null");
            return false;
        }

        hasInitialized = true;

        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(Context context) {
        // Returns false without touching the context when initialize has not succeeded.
        if (!isInitialized()) {
            log.error("BannerProtocolConvert has not been initialized");
            return false;
        }

        // The input must be a map from entry key to the string form of one draft, as accepted by
        // templateProcess.
        Optional<Map> draftDesignMap = context.read(inputDraftDesignMap, Map.class);
        if (!draftDesignMap.isPresent()) {
            log.error("BannerProtocolConvert: backgroundColourThemeList not found");
            return false;
        }

        // Results keep the input's entry order. Entries whose conversion yields an empty string
        // are left out rather than stored empty. templateProcess catches its own exceptions, so
        // the catch here only logs what escapes it.
        LinkedHashMap<String, String> bannerProtocolMap = new LinkedHashMap<>();
        LinkedHashMap<String, String> draftDesignMapGet = (LinkedHashMap<String, String>) draftDesignMap.get();
        draftDesignMapGet.entrySet().forEach(ent -> {
            try {
                String t = templateProcess(ent.getValue());
                if (!StringUtils.isEmpty(t)) {
                    bannerProtocolMap.put(ent.getKey() , t);
                }
            }
            catch(Exception e){
                log.error("转化协议失败，协议PK:{}", ent.toString());
            }
        });

        // Once the input map is found, the output map is written even when it is empty, and invoke
        // returns true.
        context.put(outputBannerProtocolMap, bannerProtocolMap);
        log.info(bannerProtocolMap.toString());
        return true;
    }
}
