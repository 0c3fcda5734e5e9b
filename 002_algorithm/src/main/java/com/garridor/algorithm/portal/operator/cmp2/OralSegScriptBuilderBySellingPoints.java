/*
 * Builds one script per candidate permutation of segment ids, without template pits. Each id is
 * looked up in an id-to-segment map and turned into a fresh oralMaterialInfo wrapper. initialize
 * resolves context paths and output names and must succeed before invoke runs. invoke walks the
 * permutation list and the parallel duration list together, storing each script's JSON text and
 * its duration under the same generated key. It then writes the trace id and both maps to the
 * configured context keys.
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
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OralSegScriptBuilderBySellingPoints extends Operator {

    /**
     * Same field mapping as in OralSegScriptBuilder: each oralMaterialInfo key maps to a path in a
     * segment object, with _snip_info supplying the cut and geometry fields.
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
     * Fallback so that a missing orderId reaches the blank check as an empty string.
     */
    private static final JsonPrimitive emptyStrJsonElement = new JsonPrimitive("");

    private boolean isOk = false;

    /**
     * Paths to whole context entries. Unlike OralSegScriptBuilder, the permutation path takes the
     * entire list, not its first element.
     */
    private Optional<ContextPath> cp4InputPermutation = Optional.empty();
    private Optional<ContextPath> cp4InputPermutationDuration = Optional.empty();
    private Optional<ContextPath> cp4InputSegmentsId2ObjMap = Optional.empty();
    private Optional<ContextPath> cp4InputOrderId = Optional.empty();


    private String outputTraceId;

    private String outputOssKv;

    private String outputScriptDuration;


    /**
     * Creates the wrapper from scratch rather than copying a pit. Only fields that are present and
     * non-null in source appear, plus segmentRate fixed at 1.0. The result has the shape
     * {oralMaterialInfo: {...}}.
     */
    private static JsonObject generateOralMaterialInfo(JsonObject source) {
        JsonObject oralMaterialInfo = new JsonObject();
        ContextReader reader = new ContextReader(source);
        fieldsMap.forEach((k, v) -> reader.read(v, JsonElement.class).ifPresent(x -> {
                    if (!x.isJsonNull()) {
                        oralMaterialInfo.add(k, x);
                    }
                }
        ));
        oralMaterialInfo.addProperty("segmentRate", 1.0);
        JsonObject result = new JsonObject();
        result.add("oralMaterialInfo", oralMaterialInfo);
        return result;
    }


    @Override
    public boolean initialize(
            JsonObject config,
            ContextReader globalVar,
            Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) return true;

        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(ContextPath.compile("$['input']['permutation']").get()).ifPresent(
                x -> cp4InputPermutation = ContextPath.compile(String.format("$['%s']", x))
        );
        contextReader.readAsString(ContextPath.compile("$['input']['permutationDuration']").get()).ifPresent(
                x -> cp4InputPermutationDuration = ContextPath.compile(String.format("$['%s']", x))
        );
        contextReader.readAsString(ContextPath.compile("$['input']['segmentsId2ObjMap']").get()).ifPresent(
                x -> cp4InputSegmentsId2ObjMap = ContextPath.compile(String.format("$['%s']", x))
        );
        contextReader.readAsString(ContextPath.compile("$['input']['orderId']").get()).ifPresent(
                x -> cp4InputOrderId = ContextPath.compile(String.format("$['%s']", x))
        );

        // Every input path must resolve; unlike OralSegScriptBuilder, no scriptId is required.
        if (!(cp4InputPermutation.isPresent() && cp4InputPermutationDuration.isPresent() && cp4InputSegmentsId2ObjMap.isPresent() && cp4InputOrderId.isPresent())) {
            log.error("Invalid input.permutation/scriptInfo/segments/scriptId/orderId in {}", config);
            return false;
        }

        contextReader.readAsString(ContextPath.compile("$['output']['traceId']").get()).ifPresent(
                x -> outputTraceId = x
        );
        contextReader.readAsString(ContextPath.compile("$['output']['oss_kv']").get()).ifPresent(
                x -> outputOssKv = x
        );

        contextReader.readAsString(ContextPath.compile("$['output']['ScriptDuration']").get()).ifPresent(
                x -> outputScriptDuration = x
        );

        // All three output names must be non-blank.
        if (StringUtils.isAnyBlank(outputTraceId, outputOssKv, outputScriptDuration)) {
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

        // permutation is a list of segment-id lists. permutationDuration holds one duration per
        // permutation at the same index.
        Optional<List> permutation = context.read(cp4InputPermutation.get(), List.class);
        Optional<List> permutationDuration = context.read(cp4InputPermutationDuration.get(), List.class);
        Optional<Map> segmentsId2ObjMap =
                context.read(cp4InputSegmentsId2ObjMap.get(), Map.class);
        String orderId = context.read(cp4InputOrderId.get(), JsonPrimitive.class).orElse(emptyStrJsonElement).getAsString();

        if (!(permutation.isPresent() && permutationDuration.isPresent() && segmentsId2ObjMap.isPresent() && !StringUtils.isAnyBlank(orderId))) {
            log.error("Missing permutation/segments/scriptInfo/scriptId/orderId in context");
            return false;
        }

        // OssKv holds the script JSON per key and pk2Duration holds the duration for that same
        // key, so the two maps join on the key.
        Map<String, String> OssKv = new HashMap<>();
        Map<String, Long> pk2Duration = new HashMap<>();
        // Counter that numbers scripts 0, 1, 2 in loop order, advancing in step with ind.
        AtomicReference<Integer> index = new AtomicReference<>(0);
        for(int ind = 0; ind < permutation.get().size(); ind ++) {
            // Elements must be lists of Long. segmentsId2ObjMap lookups use these Long values as
            // keys, so the map must be keyed by equal Long values for a segment to be found.
            List<Long> segmentIdList = (List<Long>) permutation.get().get(ind);
            JsonArray scriptInfoExtra = new JsonArray();
            segmentIdList.forEach(segId -> {
                JsonObject pit = generateOralMaterialInfo((JsonObject) segmentsId2ObjMap.get().get(segId));
                scriptInfoExtra.add(pit);
            });

            // getAndSet returns the current count and stores count+1, so keys run
            // orderId_0_millis, orderId_1_millis, and so on. The index keeps keys distinct even
            // when several are made in the same millisecond.
            String pk = String.format("%s_%d_%d", orderId, index.getAndSet(index.get() + 1), System.currentTimeMillis());
            OssKv.put(pk, scriptInfoExtra.toString());
            // The duration is read at the same position as the permutation, so the duration list
            // needs at least as many entries, and each must be a Long.
            pk2Duration.put(pk, (Long) permutationDuration.get().get(ind));
        }

        // Outputs are written only after every permutation has been converted.
        context.put(outputTraceId, TraceUtil.getTraceId());
        context.put(outputOssKv, OssKv);
        context.put(outputScriptDuration, pk2Duration);
        return true;
    }
}
