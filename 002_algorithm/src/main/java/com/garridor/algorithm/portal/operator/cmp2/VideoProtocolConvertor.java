/*
 * Converts one or more editable video protocol drafts, held in the context as JSON, into final
 * protocol strings and indexes them by video id. A single draft object is treated as a one-element
 * array. For each draft, seven of its members are passed as JSON text to
 * `EditableProtocolConvertCMP2.VideoProtocolConvert`. `baseInfo.videoUniqueId` becomes the key of
 * two output maps: id to converted protocol, and id to the draft's own JSON text. Both maps are
 * written only after every draft has been converted.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoProtocolConvertor extends Operator {

    private static final Logger log = LoggerFactory.getLogger(VideoProtocolConvertor.class);

    @NonNull
    private static final ContextPath cp4InputVideoProtocolDraft = ContextPath.compile(
            "$['input']['videoProtocolDraft']").get();

    @NonNull
    private static final ContextPath cp4OutputVideoProtocolPK2DetailMap = ContextPath.compile(
            "$['output']['videoProtocolPK2DetailMap']").get();

    @NonNull
    private static final ContextPath cp4OutputVideoProtocolDraftPK2DetailMap = ContextPath.compile(
            "$['output']['videoProtocolDraftPK2DetailMap']").get();

    /**
     * Context key names read from the config; all three must be non-empty before `invoke` runs.
     */
    private String inputVideoProtocolDraftName = null;
    private String outputVideoProtocolPK2DetailMapName = null;
    private String outputVideoProtocolDraftPK2DetailMapName = null;
    private boolean hasInitialized = false;

    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) { return true; }
        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputVideoProtocolDraft).ifPresent(x -> inputVideoProtocolDraftName = x);
        contextReader.readAsString(cp4OutputVideoProtocolPK2DetailMap).ifPresent(
                x -> outputVideoProtocolPK2DetailMapName = x);
        contextReader.readAsString(cp4OutputVideoProtocolDraftPK2DetailMap).ifPresent(
                x -> outputVideoProtocolDraftPK2DetailMapName = x);
        // Null or empty names fail; whitespace-only names are accepted.
        if (StringUtils.isAnyEmpty(
                inputVideoProtocolDraftName, outputVideoProtocolPK2DetailMapName, outputVideoProtocolDraftPK2DetailMapName)) {
            log.error("VideoProtocolConvertor.initialize: None of " +
                    "(inputVideoProtocolDraftName, outputVideoProtocolPK2DetailMapName, outputVideoProtocolDraftPK2DetailMapName) " +
                    "should be empty");
            return false;
        }
        hasInitialized = true;
        return isInitialized();
    }

    public boolean isInitialized() {
        return hasInitialized;
    }

    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("VideoProtocolConvertor has not been initialized");
            return false;
        }

        Optional<JsonElement> inputVideoProtocolDraft = context.read(inputVideoProtocolDraftName, JsonElement.class);
        if (!inputVideoProtocolDraft.isPresent()) {
            log.error("VideoProtocolConvertor: inputESHitsSegmentListList not found");
            return false;
        }
        // Normalizes the input so the loop below handles both accepted shapes the same way.
        JsonArray videoProtocolDraftJsonArray = new JsonArray();
        if (inputVideoProtocolDraft.get().isJsonArray()) {
            videoProtocolDraftJsonArray = inputVideoProtocolDraft.get().getAsJsonArray();
        } else if (inputVideoProtocolDraft.get().isJsonObject()) {
            // A lone draft object is wrapped in the new array, giving a one-element batch.
            videoProtocolDraftJsonArray.add(inputVideoProtocolDraft.get().getAsJsonObject());
        } else {
            // JSON primitives and JSON null are refused here.
            log.error("inputVideoProtocolDraft is neither JsonArray nor JsonObject");
            return false;
        }
        // Keyed by `videoUniqueId`; when two drafts share an id, the later one overwrites the
        // earlier in both maps.
        Map<String, String> videoProtocolPK2DetailMap = new HashMap<>();
        Map<String, String> videoProtocolDraftPK2DetailMap = new HashMap<>();
        videoProtocolDraftJsonArray.forEach(x -> {
            // Every array element must be a JSON object, or Gson's `getAsJsonObject` throws.
            JsonObject oneProtocolDraft = x.getAsJsonObject();
            // Each of the seven members must be present, because `get` returns null for a missing
            // member. A member holding JSON null is passed as the text `null`.
            String videoProtocol = EditableProtocolConvertCMP2.VideoProtocolConvert(
                    oneProtocolDraft.get("baseInfo").toString(),
                    oneProtocolDraft.get("oralSubtitleList").toString(),
                    oneProtocolDraft.get("videoImageSegmentList").toString(),
                    oneProtocolDraft.get("bgm").toString(),
                    oneProtocolDraft.get("transitions").toString(),
                    oneProtocolDraft.get("pictureList").toString(),
                    oneProtocolDraft.get("effectAudioList").toString()
                    );
            // `baseInfo` must be an object whose `videoUniqueId` can be read as a string.
            String pk = oneProtocolDraft.get("baseInfo").getAsJsonObject().get("videoUniqueId").getAsString();
            videoProtocolPK2DetailMap.put(pk, videoProtocol);
            videoProtocolDraftPK2DetailMap.put(pk, oneProtocolDraft.toString());
        });

        // Both maps are put only after the loop, so an exception on any draft leaves neither
        // output in the context.
        context.put(outputVideoProtocolPK2DetailMapName, videoProtocolPK2DetailMap);
        context.put(outputVideoProtocolDraftPK2DetailMapName, videoProtocolDraftPK2DetailMap);

        return true;
    }
}
