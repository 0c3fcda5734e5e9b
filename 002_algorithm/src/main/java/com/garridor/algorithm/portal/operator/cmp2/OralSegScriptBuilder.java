/*
 * Turns a chosen segment permutation into script details by filling each script pit with fields
 * copied from its matching segment hit. initialize resolves context key names from the config and
 * must succeed before invoke; otherwise invoke returns false. invoke pairs pit i of scriptInfo
 * with node i of the permutation and finds that node's segmentId in the nested segment hit lists.
 * It then writes three outputs to configured context keys: a trace id, the filled pit array, and a
 * one-entry map whose value is that array's JSON text.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.trace.TraceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OralSegScriptBuilder extends Operator {

    /**
     * Maps each oralMaterialInfo key to the path it is read from in a segment hit. Most keys
     * rename a top-level field, for example referId comes from resource_id. The interception
     * times, cut flag, corner coordinates and sizes come from the nested _snip_info object.
     */
    private static final Map<String, ContextPath> fieldsMap = new HashMap<String, ContextPath>() {{
        put("segmentId", ContextPath.compile("$['segment_id']").get());
        put("resourceMd5", ContextPath.compile("$['resource_md5']").get());
        put("segmentType", ContextPath.compile("$['segment_type']").get());
        put("processUrl", ContextPath.compile("$['process_url']").get());
        put("originalUrl", ContextPath.compile("$['original_url']").get());
        put("audioFileUrl", ContextPath.compile("$['audio_file_url']").get());
        put("muteFileUrl", ContextPath.compile("$['mute_file_url']").get());
        put("referId", ContextPath.compile("$['resource_id']").get());
        put("bgmLevel", ContextPath.compile("$['bgm_level']").get());
        put("segmentCoverImgPath", ContextPath.compile("$['cover_img_path']").get());
        put("asrContent", ContextPath.compile("$['asr_content']").get());
        put("duration", ContextPath.compile("$['duration']").get());
        put("haveSubtitle", ContextPath.compile("$['have_subtitle']").get());
        put("gmtOralInterceptStart", ContextPath.compile("$['_snip_info']['gmtOralInterceptStart']").get());
        put("gmtOralInterceptEnd", ContextPath.compile("$['_snip_info']['gmtOralInterceptEnd']").get());
        put("gmtPictureInterceptStart", ContextPath.compile("$['_snip_info']['gmtPictureInterceptStart']").get());
        put("gmtPictureInterceptEnd", ContextPath.compile("$['_snip_info']['gmtPictureInterceptEnd']").get());
        put("needCut", ContextPath.compile("$['_snip_info']['needCut']").get());
        put("leftCeilingX", ContextPath.compile("$['_snip_info']['leftCeilingX']").get());
        put("leftCeilingY", ContextPath.compile("$['_snip_info']['leftCeilingY']").get());
        put("rightFloorX", ContextPath.compile("$['_snip_info']['rightFloorX']").get());
        put("rightFloorY", ContextPath.compile("$['_snip_info']['rightFloorY']").get());
        put("segmentHeight", ContextPath.compile("$['_snip_info']['segmentHeight']").get());
        put("segmentWidth", ContextPath.compile("$['_snip_info']['segmentWidth']").get());
        put("zoomHeight", ContextPath.compile("$['_snip_info']['zoomHeight']").get());
        put("zoomWidth", ContextPath.compile("$['_snip_info']['zoomWidth']").get());
    }};

    /**
     * Fallback used when scriptId or orderId is absent from the context, so the later isAnyBlank
     * check rejects the call.
     */
    private static final JsonPrimitive emptyStrJsonElement = new JsonPrimitive("");

    /**
     * Set only after every input and output key in the config has been validated. invoke refuses
     * to run while it is false.
     */
    private boolean isOk = false;

    /**
     * Compiled context paths built from names in the config; each stays empty until initialize
     * finds the matching config key.
     */
    private Optional<ContextPath> cp4InputPermutation = Optional.empty();
    private Optional<ContextPath> cp4InputScriptInfo = Optional.empty();
    private Optional<ContextPath> cp4InputSegments = Optional.empty();
    private Optional<ContextPath> cp4InputOrderId = Optional.empty();


    /**
     * Context key name, used directly rather than compiled into a path.
     */
    private String inputScriptId;

    /**
     * This field and the two below are the context key names the outputs are written under; each
     * must be non-blank for initialize to succeed.
     */
    private String outputTraceId;


    private String outputScriptDtl;

    private String outputOssKv;


    /**
     * Deep-copies pit so the scriptInfo array in the context is left unchanged, then adds or
     * overwrites each mapped field from source in the copy's oralMaterialInfo. A field missing
     * from source, or holding JSON null, is skipped, so the pit keeps any value it already had for
     * that key. The pit must already carry an oralMaterialInfo object. segmentRate is always set
     * to 1.0 last, after the mapped fields.
     */
    private static JsonObject fillContent(JsonObject pit, JsonObject source) {
        JsonObject result = pit.deepCopy();
        JsonObject oralMaterialInfo = result.getAsJsonObject("oralMaterialInfo");
        ContextReader reader = new ContextReader(source);
        fieldsMap.forEach((k, v) -> reader.read(v, JsonElement.class).ifPresent(x -> {
                    if (!x.isJsonNull()) {
                        oralMaterialInfo.add(k, x);
                    }
                }
        ));
        oralMaterialInfo.addProperty("segmentRate", 1.0);
        return result;
    }

    /**
     * Searches segments, an array of hit arrays, for the first object whose segment_id prints the
     * same as segmentId. For example, id 42 matches "42" or the number 42 but not 42.0. Elements
     * that are not arrays, hits that are not objects, and ids that are not primitives are skipped.
     * The outer loop condition stops scanning once a match is found, and the result is empty when
     * nothing matches.
     */
    private static Optional<JsonObject> findSegment(JsonArray segments, long segmentId) {
        JsonObject segment = null;
        for (int i = 0; segment == null && i < segments.size(); ++i) {
            JsonElement hits = segments.get(i);
            if (hits.isJsonArray()) {
                for (JsonElement hit : hits.getAsJsonArray()) {
                    JsonElement curId = hit.isJsonObject() ? hit.getAsJsonObject().get("segment_id") : null;
                    if (curId != null && curId.isJsonPrimitive() && curId.getAsString().equals(Long.toString(segmentId))) {
                        segment = hit.getAsJsonObject();
                        break;
                    }
                }
            }
        }
        return Optional.ofNullable(segment);
    }

    @Override
    public boolean initialize(
            JsonObject config,
            ContextReader globalVar,
            Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) return true;

        ContextReader contextReader = new ContextReader(config, true);
        // The named context entry holds a list of permutations, and only its first element is
        // used. compile returns an Optional, which is stored as is, so the presence check below
        // also covers a path that compiles to nothing.
        contextReader.readAsString(ContextPath.compile("$['input']['permutation']").get()).ifPresent(
                x -> cp4InputPermutation = ContextPath.compile(String.format("$['%s'][0]", x))
        );
        contextReader.readAsString(ContextPath.compile("$['input']['scriptInfo']").get()).ifPresent(
                x -> cp4InputScriptInfo = ContextPath.compile(String.format("$['%s']", x))
        );
        contextReader.readAsString(ContextPath.compile("$['input']['segments']").get()).ifPresent(
                x -> cp4InputSegments = ContextPath.compile(String.format("$['%s']", x))
        );
        contextReader.readAsString(ContextPath.compile("$['input']['scriptId']").get()).ifPresent(
                x -> inputScriptId = x
        );
        // orderId is taken from the orderId field inside the context object named by
        // input.strategy.
        contextReader.readAsString(ContextPath.compile("$['input']['strategy']").get()).ifPresent(
                x -> cp4InputOrderId = ContextPath.compile(String.format("$['%s']['orderId']", x))
        );

        // All four paths and the scriptId name must be present before the outputs are read. Any
        // gap fails initialization and leaves isOk false.
        if (!(cp4InputPermutation.isPresent() && cp4InputScriptInfo.isPresent() && cp4InputSegments.isPresent() &&
                cp4InputOrderId.isPresent() && !StringUtils.isAnyBlank(inputScriptId))) {
            log.error("Invalid input.permutation/scriptInfo/segments/scriptId/orderId in {}", config);
            return false;
        }

        contextReader.readAsString(ContextPath.compile("$['output']['traceId']").get()).ifPresent(
                x -> outputTraceId = x
        );
        contextReader.readAsString(ContextPath.compile("$['output']['script_details']").get()).ifPresent(
                x -> outputScriptDtl = x
        );
        contextReader.readAsString(ContextPath.compile("$['output']['oss_kv']").get()).ifPresent(
                x -> outputOssKv = x
        );
        // Output names are checked separately, so a config with valid inputs but a missing output
        // still fails.
        if (StringUtils.isAnyBlank(outputTraceId, outputScriptDtl, outputOssKv)) {
            log.error("Invalid output.traceId/script_details/oss_kv in {}", config);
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
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("{} has not been initialized", this.getClass().getSimpleName());
            return false;
        }

        Optional<List> permutation = context.read(cp4InputPermutation.get(), List.class);
        Optional<JsonArray> segments =
                context.read(cp4InputSegments.get(), JsonArray.class);
        Optional<JsonArray> scriptInfo = context.read(cp4InputScriptInfo.get(), JsonArray.class);
        // A missing value becomes an empty string, which the check below treats as absent.
        String scriptId = context.read(inputScriptId, JsonPrimitive.class).orElse(emptyStrJsonElement).getAsString();
        String orderId = context.read(cp4InputOrderId.get(), JsonPrimitive.class).orElse(emptyStrJsonElement).getAsString();

        if (!(permutation.isPresent() && segments.isPresent() && scriptInfo.isPresent() && !StringUtils.isAnyBlank(scriptId, orderId))) {
            log.error("Missing permutation/segments/scriptInfo/scriptId/orderId in context");
            return false;
        }

        // Position i of the permutation supplies the segment for pit i, so the two sequences must
        // have the same length.
        if (permutation.get().size() != scriptInfo.get().size()) {
            log.error("Incompatible permutation and scriptInfo");
            return false;
        }

        JsonArray scriptInfoExtra = new JsonArray();

        // Builds the filled pits in scriptInfo order. Each permutation element is cast to
        // OralSegConsistency.BeamSearchNode for its segmentId. A single id with no hit aborts the
        // whole call before any output is written.
        for (int i = 0; i < scriptInfo.get().size(); ++i) {
            JsonObject pit = scriptInfo.get().get(i).getAsJsonObject();
            long id = ((OralSegConsistency.BeamSearchNode) permutation.get().get(i)).segmentId;
            Optional<JsonObject> segment = findSegment(segments.get(), id);
            if (!segment.isPresent()) {
                log.error("Missing segment with id={} in es response", id);
                return false;
            }

            JsonObject pitExtra = fillContent(pit, segment.get());
            scriptInfoExtra.add(pitExtra);
        }

        // Outputs are written only after every pit has been filled.
        context.put(outputTraceId, TraceUtil.getTraceId());
        context.put(outputScriptDtl, scriptInfoExtra);
        // Single-entry map keyed scriptId_orderId_currentMillis, for example "s1_o9_" followed by
        // the millisecond clock. Its value is the JSON text of the filled pit array.
        context.put(outputOssKv, new HashMap<String, String>() {{
            put(String.format("%s_%s_%d", scriptId, orderId, System.currentTimeMillis()), scriptInfoExtra.toString());
        }});
        return true;
    }
}
