/*
 * Indexes one document into Elasticsearch. initialize reads the index name, the options-file name
 * and the two context keys from the operator config, parses the options file as JSON and gets an
 * EsClient from GlobalResource for those options; only if every step succeeds is the operator
 * marked initialized. invoke then reads the document as a Map and the primary key as a string from
 * the context under the configured keys and hands both, with the index name, to save2ES.
 * initialize must succeed before invoke does anything; any failure in either method is logged and
 * reported as false.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.EsClient;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.io.Reader;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : 在ES中index一条物料.
 */
public class EsIndexRequest extends Operator {
    /**
     * Every operator instance is configured once; the index name is passed to the client exactly as
     * configured, while the primary key and the document are looked up in the context on each invoke.
     */
    private static final Logger log = LoggerFactory.getLogger(EsIndexRequest.class);

    /**
     * Paths into the operator config are compiled once per class; get() on the compiled Optional
     * means a path that failed to compile would make class loading throw.
     */
    @NonNull private static final ContextPath cp4OptionClient = ContextPath.compile("$['option']['client']").get();
    @NonNull private static final ContextPath cp4InputESCacheIndexName = ContextPath.compile("$['input']['esCacheIndexName']").get();
    @NonNull private static final ContextPath cp4InputPK = ContextPath.compile("$['input']['pk']").get();
    @NonNull private static final ContextPath cp4InputDoc = ContextPath.compile("$['input']['doc']").get();
    @NonNull private static final ContextPath cp4InputSearchOptions = ContextPath.compile("$['input']['search_options']").get();

    /**
     * Name handed to FileUtilities.getReader to open the JSON file holding the client options.
     */
    private String optionClient = null;

    private String inputESCacheIndexName = null;
    private String inputPK = null;
    /**
     * Context key under which invoke looks up the document, not the document itself.
     */
    private String inputDoc = null;

    private EsClient esClient = null;
    /**
     * Set only at the end of a fully successful initialize.
     */
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // A second initialize is a no-op and keeps the settings read the first time.
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);
        // Each field is assigned only when its config value is present, so a missing key leaves it
        // null for the check below.
        contextReader.readAsString(cp4InputESCacheIndexName).ifPresent(x -> inputESCacheIndexName = x);
        contextReader.readAsString(cp4OptionClient).ifPresent(x -> optionClient = x);
        contextReader.readAsString(cp4InputPK).ifPresent(x -> inputPK = x);
        contextReader.readAsString(cp4InputDoc).ifPresent(x -> inputDoc = x);

        // option.client is not part of this check; the index name, pk key and doc key must each be
        // non-null and non-empty.
        if (StringUtils.isAnyEmpty(inputESCacheIndexName, inputPK, inputDoc)) {
            log.error("EsIndexRequest.initialize: None of (config, dsl, responses) should be empty/null");
            return false;
        }

        // Starts empty so that a failed open or parse in the try block still reaches the presence
        // check below and returns false.
        Optional<JsonObject> esOptions = Optional.empty();
        // The reader is closed by try-with-resources; any exception is logged and swallowed,
        // leaving esOptions empty.
        try (Reader reader = FileUtilities.getReader(optionClient)) {
            esOptions = JsonUtils.fromReader(reader, JsonObject.class);
        } catch (Exception e) {
            log.error("Failed to get options with config=" + optionClient);
        }

        if (!esOptions.isPresent()) {
            log.error("Can not read legal es options from file {}", optionClient);
            return false;
        }

        // The client is obtained from GlobalResource by class and options instead of being built
        // here; an empty result becomes null and is rejected.
        esClient = GlobalResource.getOrCreate(EsClient.class, esOptions.get()).orElse(null);
        if (esClient == null) {
            log.error("Failed to initialize EsClient with {}", esOptions.get());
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
        if (!isInitialized()) {
            log.error("DslBuilder has not been initialized");
            return false;
        }
        // The document is read as a raw Map under the configured key; an absent value ends the
        // call before any request.
        Optional<Map> doc = context.read(inputDoc, Map.class);

        if (!doc.isPresent()) {
            log.error("EsIndexRequest: inputEntities not found");
            return false;
        }

        try {
            // An absent primary key is passed to save2ES as null.
            esClient.save2ES(inputESCacheIndexName, context.getReader().readAsString(inputPK).orElse(null), doc.get());
        } catch (Throwable e) {
            log.error("EsIndexRequest Exception form es, {}", e.toString());
            return false;
        }

        return true;
    }

    /**
     * A null or empty body yields an empty Optional without parsing; otherwise the result is
     * whatever JsonUtils.fromJson returns.
     */
    protected Optional<JsonObject> responseToJsonObject(String responseBody) {
        return StringUtils.isEmpty(responseBody) ? Optional.empty() : JsonUtils.fromJson(responseBody, JsonObject.class);
    }
}
