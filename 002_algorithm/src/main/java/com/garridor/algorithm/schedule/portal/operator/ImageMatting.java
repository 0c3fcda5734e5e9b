/*
 * Matting step exposed as an asynchronous operator but run synchronously. invoke posts the task id
 * and image URL from the context to an HTTP service and returns the segmentation URL, bounding
 * boxes and original image size under configured output keys. initialize reads the input and
 * output key names and resolves the service host and path from globalVar, and invoke refuses to
 * run until that has succeeded. Bad input or an unusable reply yields an empty Optional rather
 * than a FAIL response.
 */
package com.garridor.algorithm.schedule.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.schedule.framework.AsyncOperator;
import com.garridor.algorithm.schedule.framework.AsyncResponse;
import com.garridor.algorithm.schedule.framework.ContextProducer;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.common.util.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageMatting extends AsyncOperator {

    private static final Logger log = LoggerFactory.getLogger(ImageMatting.class);

    /**
     * JSON content type sent with every POST.
     */
    private static final Map<String, String>  header = new HashMap<String,String>(){{put("Content-Type", "application/json");}};

    /**
     * The input and output fields hold context key names taken from config, not the values
     * themselves.
     */
    private String inputTaskId;

    private boolean hasInitialized = false;

    private String inputImageUrl;

    private String outputSegUrl;

    private String outputSegBbox;

    private String outputOrigWidth;

    private String outputOrigHeight;

    /**
     * Host goes in slot 0 and path in slot 1. Both are resolved in initialize and passed to doPost
     * in that order.
     */
    private String[] serverPath = {null, null};


    public ImageMatting(){
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, ContextProducer contextProducer) {

        if (isInitialized())
            return true;

        ContextReader configReader = new ContextReader(config, true);

        inputTaskId = ContextReader.getOrBlank(configReader, "$['input']['taskId']");
        inputImageUrl = ContextReader.getOrBlank(configReader, "$['input']['imageUrl']");
        if (StringUtils.isAnyBlank(inputTaskId, inputImageUrl)) {
            log.error("Missing input->inputTaskId/imageUrl in config: {}", config);
            return false;
        }

        outputSegUrl = ContextReader.getOrBlank(configReader, "$['output']['segUrl']");
        outputSegBbox = ContextReader.getOrBlank(configReader, "$['output']['segBbox']");
        outputOrigWidth = ContextReader.getOrBlank(configReader, "$['output']['origWidth']");
        outputOrigHeight = ContextReader.getOrBlank(configReader, "$['output']['origHeight']");
        if (StringUtils.isAnyBlank(outputSegUrl, outputSegBbox, outputOrigWidth, outputOrigHeight)) {
            log.error("Missing output->segUrl/segBbox/origWidth/origHeight in config: {}", config);
            return false;
        }

        String serverKey = ContextReader.getOrBlank(configReader, "$['option']['server']");
        // option.server names a prefix in globalVar. With server "$['matting']", the host is read
        // at $['matting']['host'] and the path at $['matting']['path'].
        serverPath[0] = ContextReader.getOrBlank(globalVar, String.format("%s['host']", serverKey));
        serverPath[1] = ContextReader.getOrBlank(globalVar, String.format("%s['path']", serverKey));
        if (StringUtils.isAnyBlank(serverPath[0], serverPath[1])) {
            log.error("No valid host/path in globalVar for server in configuration: {}", config);
            return false;
        }

        this.hasInitialized = true;
        return isInitialized();
    }


    @Override
    public Optional<AsyncResponse> invoke(String msgKey, ContextReader input) {

        if (!isInitialized()) {
            log.error("AsyncOperator has not been initialized yet");
            return Optional.empty();
        }

        String taskId = input.readAsString(inputTaskId).orElse("");
        String imageUrl = input.readAsString(inputImageUrl).orElse("");
        if (StringUtils.isAnyBlank(taskId, imageUrl)) {
            log.error("Missing taskId/imgeUrl in context: {}", input.read(ContextPath.ROOT).get());
            return Optional.empty();
        }

        JsonObject request = new JsonObject();
        request.addProperty("requestId", taskId);
        // The request carries only the task id, as requestId, and the image URL.
        request.addProperty("url", imageUrl);

        log.info("call ImageMatting service with: {}", request);
        // doPost returns the reply body as a string, so invoke waits for the service to answer
        // before going on.
        String response = HttpUtil.getInstance().doPost(serverPath[0], serverPath[1], header, request.toString());
        log.info("call ImageMatting service return: {}", response);

        // A body that does not parse as a JSON object leaves this reader built over null.
        ContextReader responseReader = new ContextReader(JsonUtils.fromJson(response, JsonObject.class).orElse(null));

        String resultCode = responseReader.readAsString("success").orElse("");
        String segUrl = responseReader.readAsString("resultUrl").orElse("");
        Optional<JsonArray> segBbox = responseReader.readName("boundingBox", JsonArray.class);
        // Width and height are kept as primitives and copied unchanged, so they pass through in
        // whatever numeric or string form the service sent.
        Optional<JsonPrimitive> imageWidth = responseReader.readName("imageWidth", JsonPrimitive.class);
        Optional<JsonPrimitive> imageHeight = responseReader.readName("imageHeight", JsonPrimitive.class);

        // Success requires success "true", a non-blank resultUrl, all three values present and a
        // non-empty boundingBox. segBbox.get() runs only after presence is confirmed, because ||
        // short-circuits.
        if (!resultCode.equals("true") || StringUtils.isBlank(segUrl) ||
                !Stream.of(segBbox, imageWidth, imageHeight).allMatch(Optional::isPresent) || segBbox.get().isEmpty()) {
            log.error("Illegal response from ImageMatting service: {}", response);
            return Optional.empty();
        }

        JsonObject result = new JsonObject();
        // Output keys come from config; for example, output.segUrl "seg_url" puts resultUrl under
        // seg_url.
        result.addProperty(outputSegUrl, segUrl);
        result.add(outputSegBbox, segBbox.get());
        result.add(outputOrigWidth, imageWidth.get());
        result.add(outputOrigHeight, imageHeight.get());

        // Returned as a completed response, unlike Background, which detaches and finishes through
        // a reply message.
        return Optional.of(AsyncResponse.ok(result));
    }
}
