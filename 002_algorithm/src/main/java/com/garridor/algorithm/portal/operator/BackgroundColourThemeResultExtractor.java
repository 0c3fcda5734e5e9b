/*
 * Expands a list of background image results into a flat list of colour theme entries, one entry
 * per generated image, and writes that list to the context. initialize reads from config the
 * context keys to read and write, and all five must be non-empty before invoke will run. invoke
 * reads the result list and the mask width and height, and builds one row of entries per result.
 * It then interleaves the rows so the output takes the first image of every theme before the
 * second image of any theme.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class BackgroundColourThemeResultExtractor extends Operator {
    private static final Logger log = LoggerFactory.getLogger(BackgroundColourThemeResultExtractor.class);

    @NonNull
    private static final ContextPath cp4InputBackgroundImgResultList = ContextPath.compile("$['input']['backgroundImgResultList']").get();

    @NonNull
    private static final ContextPath cp4InputMaskUrl = ContextPath.compile("$['input']['maskUrl']").get();

    @NonNull
    private static final ContextPath cp4InputMaskUrlWidth = ContextPath.compile("$['input']['maskUrlWidth']").get();

    @NonNull
    private static final ContextPath cp4InputMaskUrlHeight = ContextPath.compile("$['input']['maskUrlHeight']").get();

    @NonNull
    private static final ContextPath cp4OutputBackgroundColourThemeList = ContextPath.compile("$['output']['backgroundColourThemeList']").get();

    /**
     * These hold context keys named by the config, not data, and only initialize sets them.
     */
    private String inputBackgroundImgResultList = null;
    private String inputMaskUrl = null;
    private String inputMaskUrlWidth = null;
    private String inputMaskUrlHeight = null;
    private String outputBackgroundColourThemeList = null;
    /**
     * Becomes true only after every key is found; initialize then returns early on later calls.
     */
    private Boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config, final ContextReader globalContext, final Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputBackgroundImgResultList).ifPresent(x -> inputBackgroundImgResultList = x);
        contextReader.readAsString(cp4InputMaskUrl).ifPresent(x -> inputMaskUrl = x);
        contextReader.readAsString(cp4InputMaskUrlWidth).ifPresent(x -> inputMaskUrlWidth = x);
        contextReader.readAsString(cp4InputMaskUrlHeight).ifPresent(x -> inputMaskUrlHeight = x);
        contextReader.readAsString(cp4OutputBackgroundColourThemeList).ifPresent(x -> outputBackgroundColourThemeList = x);
        // StringUtils.isAnyEmpty treats a key that was never found (still null) the same as an
        // empty string, so all five keys must appear in the config.
        if (StringUtils.isAnyEmpty(inputBackgroundImgResultList, inputMaskUrl, outputBackgroundColourThemeList, inputMaskUrlWidth, inputMaskUrlHeight)) {
            log.error("BackgroundColourThemeResultExtractor.initialize: None of (inputBackgroundImgResultList, inputMaskUrl, cp4OutputBackgroundColourThemeList, inputMaskUrlWidth, inputMaskUrlHeight) should be empty/null");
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
    public boolean invoke(final Context context) {
        if (!isInitialized()) {
            log.error("BackgroundColourThemeResultExtractor has not been initialized");
            return false;
        }
        // Each of the three reads returns false on a miss before anything is written, so the
        // output key is either fully set or left untouched.
        Optional<JsonArray> backgroundImgResultList = context.read(inputBackgroundImgResultList, JsonArray.class);
        if (!backgroundImgResultList.isPresent()) {
            log.error("BackgroundColourThemeResultExtractor: backgroundImgResultList not found");
            return false;
        }
        Optional<JsonPrimitive> maskUrlWidth = context.read(inputMaskUrlWidth, JsonPrimitive.class);
        if (!maskUrlWidth.isPresent()) {
            log.error("BackgroundColourThemeResultExtractor: maskUrlWidth not found");
            return false;
        }
        Optional<JsonPrimitive> maskUrlHeight = context.read(inputMaskUrlHeight, JsonPrimitive.class);
        if (!maskUrlHeight.isPresent()) {
            log.error("BackgroundColourThemeResultExtractor: maskUrlHeight not found");
            return false;
        }
        List<List<JsonObject>> backgroundColourThemeMatrix = new ArrayList<>();
        backgroundImgResultList.ifPresent(x -> x.forEach(e -> {
            List<JsonObject> tmpBackgroundColourThemeList = new ArrayList<>();
            // Each element must be an object whose "colorTheme" member is a string holding a JSON
            // object. An element without it, or with another shape, throws out of invoke instead
            // of returning false.
            JsonObject fromObj = e.getAsJsonObject();
            String colourTheme = fromObj.getAsJsonPrimitive("colorTheme").getAsString();
            JsonObject colourThemeObj = JsonParser.parseString(colourTheme).getAsJsonObject();
            JsonObject tmpObj = new JsonObject();
            tmpObj.add("boxtext_colorlist", colourThemeObj.getAsJsonArray("boxtext_colorlist"));
            tmpObj.add("seed", colourThemeObj.getAsJsonPrimitive("seed"));
            tmpObj.add("background_colorlist", colourThemeObj.getAsJsonArray("background_colorlist"));
            tmpObj.add("main_color", colourThemeObj.getAsJsonPrimitive("main_color"));
            // maskUrl is taken from the result element itself, while width and height are the same
            // context values for every entry.
            tmpObj.add("maskUrl", fromObj.getAsJsonPrimitive("maskUrl"));
            tmpObj.add("maskUrlWidth", maskUrlWidth.get());
            tmpObj.add("maskUrlHeight", maskUrlHeight.get());
            tmpObj.add("colorThemeIndex", fromObj.getAsJsonPrimitive("colorThemeIndex"));
            // An empty genImageUrls array gives an empty row. That row is still added but
            // contributes nothing during interleaving.
            JsonArray backgroundList = fromObj.getAsJsonArray("genImageUrls");
            backgroundList.forEach(bg -> {
                // A deep copy per image keeps the entries independent. Adding genImageUrl to the
                // shared tmpObj instead would make every entry in the row the same object,
                // carrying the last URL.
                JsonObject toObj = tmpObj.deepCopy();
                toObj.add("genImageUrl", bg);
                tmpBackgroundColourThemeList.add(toObj);
            });
            backgroundColourThemeMatrix.add(tmpBackgroundColourThemeList);
        }));
        List<JsonObject> backgroundColourThemeList = new ArrayList<>();
        // The AtomicInteger serves only as a mutable holder that the lambda can update. It ends as
        // the length of the longest row, or 0 when the input list is empty.
        AtomicInteger longestSize = new AtomicInteger(0);
        backgroundColourThemeMatrix.forEach(list -> longestSize.set(list.size() > longestSize.get() ? list.size() : longestSize.get()));
        // Walks column by column: with a row A of three entries and a row B of one, the order is
        // A0, B0, A1, A2, and a shorter row is skipped once it runs out.
        for (int imgIndex = 0; imgIndex < longestSize.get(); imgIndex++) {
            for (int themIndex = 0; themIndex < backgroundColourThemeMatrix.size(); themIndex++) {
                if (backgroundColourThemeMatrix.get(themIndex).size() > imgIndex) {
                    backgroundColourThemeList.add(backgroundColourThemeMatrix.get(themIndex).get(imgIndex));
                }
            }
        }
        // The result is written as a Java List of JsonObject, not as a JsonArray.
        context.put(outputBackgroundColourThemeList, backgroundColourThemeList);
        return true;
    }
}
