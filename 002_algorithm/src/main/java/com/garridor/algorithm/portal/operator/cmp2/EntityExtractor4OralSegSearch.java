/*
 * Builds one entity object per "pit" of a script for an oral segment search and stores them as an
 * array in the context. initialize reads context key names from the config, for the script id,
 * version and info, a strategy object, an order object and the output, and turns each into a
 * ContextPath. It fails if any of them is missing. invoke builds a shared scriptInfo from the id,
 * version, the strategy's orderId and audioType, and the width and height parsed from the order's
 * ratio. extractEntity then copies scriptInfo once per JSON-object pit and adds that pit's
 * sentence fields and tag ids. The array is written only when every pit yielded an entity.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.portal.operator.DslBuilder;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityExtractor4OralSegSearch extends Operator {
    private static final Logger log = LoggerFactory.getLogger(DslBuilder.class);
    /**
     * Accepts only a whole string of digits, a colon and digits: "16:9" gives width 16 and height
     * 9, while "16:9.5" or " 16:9" fail to match, so no width or height is added.
     */
    private static final Pattern whRatioPattern = Pattern.compile("^([0-9]+):([0-9]+)$");
    /**
     * These paths are resolved against each pit object, and cp4Id against each tag object inside
     * it; the get() runs at class load and throws if a path fails to compile.
     */
    private static final @NonNull ContextPath cp4Id = ContextPath.compile("$['id']").get();
    private static final @NonNull ContextPath cp4SentenceText = ContextPath.compile("$['sentenceText']").get();
    private static final @NonNull ContextPath cp4SentenceType = ContextPath.compile("$['sentenceType']").get();
    private static final @NonNull ContextPath cp4GoodsTags = ContextPath.compile("$['oralMaterialInfo']['goodsTags']").get();
    private static final @NonNull ContextPath cp4OralSmartTag = ContextPath.compile("$['oralMaterialInfo']['smartTagList']").get();

    /**
     * Becomes true only after every input and output key has been validated.
     */
    private boolean isOk = false;
    private String outputEntities;

    /**
     * Stay empty until initialize resolves them; invoke calls get() on them and relies on its
     * isInitialized guard.
     */
    private Optional<ContextPath> cp4InputScriptId = Optional.empty();
    private Optional<ContextPath> cp4InputScriptVersion = Optional.empty();
    private Optional<ContextPath> cp4InputOrderId = Optional.empty();
    private Optional<ContextPath> cp4InputOrdWhRatio = Optional.empty();
    private Optional<ContextPath> cp4InputScriptInfo = Optional.empty();
    private Optional<ContextPath> cp4InputAudioType = Optional.empty();

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(ContextPath.compile("$['input']['scriptId']").get())
                .ifPresent(x -> cp4InputScriptId = ContextPath.compile(String.format("$['%s']", x)));
        contextReader.readAsString(ContextPath.compile("$['input']['scriptVersion']").get())
                .ifPresent(x -> cp4InputScriptVersion = ContextPath.compile(String.format("$['%s']", x)));
        contextReader.readAsString(ContextPath.compile("$['input']['scriptInfo']").get())
                .ifPresent(x -> cp4InputScriptInfo = ContextPath.compile(String.format("$['%s']", x)));
        contextReader.readAsString(ContextPath.compile("$['input']['strategy']").get())
                .ifPresent(x -> {
                    cp4InputOrderId = ContextPath.compile(String.format("$['%s']['orderId']", x));
                    cp4InputAudioType = ContextPath.compile(String.format("$['%s']['audioType']", x));
                });
        contextReader.readAsString(ContextPath.compile("$['input']['order']").get())
                .ifPresent(x -> cp4InputOrdWhRatio = ContextPath.compile(String.format("$['%s']['widthHeightRatio']", x)));

        // All six inputs are required, and isOk stays false on failure, so a later initialize call
        // parses the config again from scratch.
        if (cp4InputScriptId.isEmpty() ||
                cp4InputScriptVersion.isEmpty() ||
                cp4InputScriptInfo.isEmpty() ||
                cp4InputOrderId.isEmpty() ||
                cp4InputAudioType.isEmpty() ||
                cp4InputOrdWhRatio.isEmpty()) {
            log.error("Invalid input in {}", config);
            return false;
        }

        contextReader.readAsString(ContextPath.compile("$['output']['entities']").get())
                .ifPresent(x -> outputEntities = x);
        // StringUtils.isEmpty covers both an absent key (null) and an empty string.
        if (StringUtils.isEmpty(outputEntities)) {
            log.error("Invalid output.entities in {}", config);
            return false;
        }

        isOk = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return isOk;
    }

    private Optional<JsonObject> extractEntity(int pitIdx, JsonObject scriptInfo, JsonObject rawPitInfo) {
        // Deep copy so the per-pit fields added below never reach the shared scriptInfo that later
        // pits copy from.
        JsonObject entities = scriptInfo.deepCopy();
        entities.add("pitIdx", new JsonPrimitive(pitIdx));
        // scriptInfo must contain scriptVersion, or no entity is produced for this pit.
        JsonElement scriptVersion = scriptInfo.get("scriptVersion");
        if (scriptVersion == null) {
            return Optional.empty();
        }
        // rand_seed = pitIdx * 10 + scriptVersion; for example, pit 2 with version 5 gives 25.
        entities.add("rand_seed", new JsonPrimitive(pitIdx * 10 + scriptVersion.getAsLong()));

        // Sentence fields missing from the pit are simply not added, so an entity may lack
        // sentenceText or sentenceType.
        ContextReader reader = new ContextReader(rawPitInfo);

        reader.readAsString(cp4SentenceText)
                .ifPresent(x -> entities.addProperty("sentenceText", x));

        reader.readAsString(cp4SentenceType)
                .ifPresent(x -> entities.addProperty("sentenceType", x));

        // Keeps only the ids of tag elements that are objects with an id, in list order, e.g.
        // [{"id":3},"x",{"name":"a"}] gives [3].
        JsonArray goodsTags = new JsonArray();
        reader.read(cp4GoodsTags, JsonArray.class)
                .ifPresent(x -> x.forEach(y -> {
                    if (y.isJsonObject()) {
                        new ContextReader((JsonObject) y).read(cp4Id, JsonPrimitive.class)
                                .ifPresent(z -> goodsTags.add(z.getAsLong()));
                    }
                }));
        // Added even when empty, so every entity carries a goodsTags array.
        entities.add("goodsTags", goodsTags);

        JsonArray smartTags = new JsonArray();
        reader.read(cp4OralSmartTag, JsonArray.class)
                .ifPresent(x -> x.forEach(y -> {
                    if (y.isJsonObject()) {
                        new ContextReader((JsonObject) y).read(cp4Id, JsonPrimitive.class)
                                .ifPresent(z -> smartTags.add(z.getAsLong()));
                    }
                }));
        entities.add("smartTags", smartTags);
        // Counts the ids collected, not the raw list entries, so in the example above the length
        // would be 1, not 3.
        entities.add("smartTagsLength", new JsonPrimitive(smartTags.size()));

        return Optional.of(entities);
    }

    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("{} has not been initialized", getClass().getSimpleName());
            return false;
        }

        // Shared by every pit; any input missing from the context is left out rather than causing
        // a failure.
        JsonObject scriptInfo = new JsonObject();

        context.read(cp4InputScriptId.get(), JsonPrimitive.class)
                .ifPresent(x -> scriptInfo.add("scriptId", x));
        context.read(cp4InputScriptVersion.get(), JsonPrimitive.class)
                .ifPresent(x -> scriptInfo.add("scriptVersion", x));
        context.read(cp4InputOrderId.get(), JsonPrimitive.class)
                .ifPresent(x -> scriptInfo.add("orderId", x));
        context.read(cp4InputAudioType.get(), JsonPrimitive.class)
                .ifPresent(x -> scriptInfo.add("audioType", x));
        context.read(cp4InputOrdWhRatio.get(), JsonPrimitive.class)
                .ifPresent(x -> {
                    // Long.parseLong throws NumberFormatException for digit runs beyond the long
                    // range, even though the pattern matched.
                    String ratio = x.getAsString();
                    Matcher matcher = whRatioPattern.matcher(ratio);
                    if (matcher.find()) {
                        scriptInfo.add("width", new JsonPrimitive(Long.parseLong(matcher.group(1))));
                        scriptInfo.add("height", new JsonPrimitive(Long.parseLong(matcher.group(2))));
                    }
                });

        JsonArray entities = new JsonArray();
        Optional<JsonArray> pits = context.read(cp4InputScriptInfo.get(), JsonArray.class);
        if (pits.isPresent()) {
            // count advances only for object elements, so pitIdx has no gaps: [obj, 5, obj] gives
            // pitIdx 0 and 1, and the size check below then rejects the run.
            int count = 0;
            for (int i = 0; i < pits.get().size(); ++i) {
                JsonElement pit = pits.get().get(i);
                if (pit.isJsonObject()) {
                    extractEntity(count++, scriptInfo, (JsonObject) pit)
                            .ifPresent(entities::add);
                }
            }
        }

        // Fails if no entity was built, or if any pit was not an object or scriptInfo lacked
        // scriptVersion; when pits is absent, entities is empty, so the || stops before pits.get()
        // is reached.
        if (entities.isEmpty() || entities.size() != pits.get().size()) {
            log.error("Invalid scriptInfoType in context");
            return false;
        }

        // The output key is used as given, with no path wrapping, unlike the input keys.
        context.put(outputEntities, entities);

        return true;
    }
}
