/*
 * Calls an external layout HTTP service for one task and turns its reply into an output context
 * entry. initialize must succeed before anything else. It reads from the operator config the key
 * names for taskId, segUrl and segBbox, the output key for the layout, and an option path whose
 * host and path entries are looked up in the global variables. invoke then reads those keys from
 * the incoming context and posts a JSON request. On a reply with resultCode 200 and a non-empty
 * layout array, it returns that array under the configured output key; every other outcome gives
 * an empty Optional.
 */
package com.garridor.algorithm.schedule.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class Layout extends AsyncOperator {

    /**
     * Request headers shared by every instance; the body is always sent as JSON text.
     */
    private static final Map<String, String> header = new HashMap<String, String>() {{
        put("Content-Type", "application/json");
    }};

    private String inputTaskId;

    private boolean hasInitialized = false;

    /**
     * Host at index 0 and request path at index 1, both filled by initialize and passed to the
     * POST call in that order.
     */
    private String[] serverPath = {null, null};

    private String inputSegUrl;
    private String inputSegBbox;

    private String outputLayout;

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, ContextProducer contextProducer) {
        // Repeat calls after a success return at once and keep the first config.
        if (isInitialized()) {
            return true;
        }
        // The config is read through a caching reader because several lookups share the $['input']
        // prefix.
        ContextReader configReader = new ContextReader(config, true);
        // check config
        inputTaskId = ContextReader.getOrBlank(configReader, "$['input']['taskId']");
        inputSegUrl = ContextReader.getOrBlank(configReader, "$['input']['segUrl']");
        inputSegBbox = ContextReader.getOrBlank(configReader, "$['input']['segBbox']");
        if (StringUtils.isAnyBlank(inputTaskId, inputSegUrl, inputSegBbox)) {
            log.error("Missing input->taskId/segUrl/segBbox in config: {}", config);
            return false;
        }
        outputLayout = ContextReader.getOrBlank(configReader, "$['output']['layout']");
        if (StringUtils.isAnyBlank(outputLayout)) {
            log.error("Missing output->layout in config: {}", config);
            return false;
        }
        // serverKey is itself a path into globalVar, so $['servers']['layout'] yields
        // $['servers']['layout']['host'] and $['servers']['layout']['path']. A blank serverKey
        // gives paths like ['host'] that fail to compile, so both come back blank and setup fails.
        String serverKey = ContextReader.getOrBlank(configReader, "$['option']['server']");
        serverPath[0] = ContextReader.getOrBlank(globalVar, String.format("%s['host']", serverKey));
        serverPath[1] = ContextReader.getOrBlank(globalVar, String.format("%s['path']", serverKey));
        if (StringUtils.isAnyBlank(serverPath[0], serverPath[1])) {
            log.error("No valid host/path in globalVar for server in configuration: {}", config);
            return false;
        }
        // Set only after every check passes, so a failed call leaves the operator unusable and a
        // later call re-reads every setting.
        hasInitialized = true;
        return isInitialized();
    }

    @Override
    public Optional<AsyncResponse> invoke(String msgKey, ContextReader input) {
        if (!isInitialized()) {
            log.error("AsyncOperator has not been initialized yet");
            return Optional.empty();
        }
        // parse context
        String taskId = input.readAsString(inputTaskId).orElse("");
        // The configured values are single top-level key names read directly from the context, not
        // path expressions.
        String segUrl = input.readAsString(inputSegUrl).orElse("");
        Optional<JsonArray> segBbox = input.readName(inputSegBbox, JsonArray.class);
        if (StringUtils.isAnyBlank(taskId, segUrl) || !segBbox.isPresent() || segBbox.get().isEmpty()) {
            log.error("Missing taskId/segUrl/segBbox in context: {}", input.read(ContextPath.ROOT).get());
            return Optional.empty();
        }
        // call service
        JsonObject request = new JsonObject();
        // Fixed request fields; only taskId, seg_url and seg_bbox vary per call.
        request.addProperty("layout_num", 1L);
        request.addProperty("width", 800L);
        request.addProperty("height", 800L);
        request.addProperty("first_text", "正正正正正正");
        request.addProperty("second_text", "");
        request.addProperty("taskId", taskId);
        request.addProperty("seg_url", segUrl);
        request.add("seg_bbox", segBbox.get());
        log.info("call Layout service with: {}", request);
        String response = HttpUtil.getInstance().doPost(serverPath[0], serverPath[1], header, request.toString());
        log.info("call Layout service return: {}", response);
        // parse response
        ContextReader responseReader = new ContextReader(JsonUtils.fromJson(response, JsonObject.class).orElse(null));
        // resultCode may be a JSON string or a JSON number; either one reads as the text 200.
        String resultCode = responseReader.readAsString("resultCode").orElse("");
        // create result
        Optional<JsonArray> layout = responseReader.readName("layout", JsonArray.class);
        if (resultCode.equals("200") && layout.isPresent() && !layout.get().isEmpty()) {
            JsonObject result = new JsonObject();
            result.add(outputLayout, layout.get());
            return Optional.of(AsyncResponse.ok(result));
        }
        log.error("Illegal response from Layout service: {}", response);
        return Optional.empty();
    }
}
