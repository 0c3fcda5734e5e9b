/*
 * Sends a batch of Elasticsearch queries through the multi-search endpoint and stores the parsed
 * reply in the context. initialize must succeed first. It resolves the client settings location,
 * the context keys for the DSL list and the responses, and the header options. It then loads the
 * settings as JSON and gets a shared EsClient from GlobalResource. invoke reads the DSL list from
 * the context, pairs each query with a header line, posts the newline-delimited body and writes
 * the response object under the output key.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsSearcher extends Operator {
    private static final Logger log = LoggerFactory.getLogger(EsSearcher.class);

    /**
     * Each fixed path must compile, because get() on an empty Optional throws while the class
     * loads.
     */
    @NonNull
    private static final ContextPath cp4OptionClient = ContextPath.compile("$['option']['client']").get();
    @NonNull
    private static final ContextPath cp4OptionSearchOptions = ContextPath.compile("$['option']['search_options']").get();
    @NonNull
    private static final ContextPath cp4InputDsl = ContextPath.compile("$['input']['dsl']").get();
    @NonNull
    private static final ContextPath cp4InputSearchOptions = ContextPath.compile("$['input']['search_options']").get();
    @NonNull
    private static final ContextPath cp4OutputResponses = ContextPath.compile("$['output']['responses']").get();

    /**
     * Passed to FileUtilities.getReader to load the client settings; taken directly from config or
     * looked up in the global variables.
     */
    private String optionClient = null;
    /**
     * Header options after global variable substitution; invoke serializes them as the fallback
     * header line.
     */
    private JsonObject optionSearchOptions = null;
    /**
     * These three hold context keys, not values: where invoke reads the DSL list and header
     * options, and where it writes the reply.
     */
    private String inputDsl = null;
    private String inputSearchOptions = null;
    private String outputResponses = null;

    private EsClient esClient = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config,
                              final ContextReader globalVar,
                              final Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls return at once, so config is read only on the first successful call.
        if (isInitialized()) return true;

        ContextReader contextReader = new ContextReader(config, true);

        // A client value that compiles as a path is looked up in globalVar, and if that lookup
        // finds nothing the field stays null and the check below fails. Any other value is used as
        // written.
        contextReader.readAsString(cp4OptionClient).ifPresent(x -> {
            Optional<ContextPath> path = ContextPath.compile(x);
            if (path.isPresent()) {
                globalVar.readAsString(path.get()).ifPresent(z -> this.optionClient = z);
            } else {
                this.optionClient = x;
            }
        });
        contextReader.readAsString(cp4InputDsl).ifPresent(x -> this.inputDsl = x);
        contextReader.readAsString(cp4OutputResponses).ifPresent(x -> this.outputResponses = x);

        // Client, DSL key and response key are mandatory; search options are checked separately
        // because either of two sources may supply them.
        if (StringUtils.isAnyEmpty(this.optionClient, this.inputDsl, this.outputResponses)) {
            log.error("EsSearch.initialize: None of (config, dsl, responses) should be empty/null");
            log.error("EsSearch.initialize: config={}, dsl={}, responses={}", this.optionClient, this.inputDsl, this.outputResponses);
            return false;
        }

        contextReader.readAsString(cp4InputSearchOptions).ifPresent(x -> this.inputSearchOptions = x);
        // Each option value that compiles as a path and resolves in globalVar is replaced by the
        // resolved string, and otherwise the raw element is kept. For {a: P, b: v}, where P
        // resolves to "docs" and v does not compile, the result is {a: "docs", b: v}.
        contextReader.read(cp4OptionSearchOptions, JsonObject.class).ifPresent(x -> {
            JsonObject target = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : x.entrySet()) {
                // getAsString expects every option value to be a JSON primitive.
                ContextPath.compile(entry.getValue().getAsString()).ifPresent(y -> globalVar.readAsString(y).ifPresent(z -> target.addProperty(entry.getKey(), z)));
                if (!target.has(entry.getKey())) {
                    target.add(entry.getKey(), entry.getValue());
                }
            }
            this.optionSearchOptions = target;
        });
        // At least one header source is required; invoke prefers the context value and falls back
        // to the option object.
        if (StringUtils.isEmpty(this.inputSearchOptions) &&
                (this.optionSearchOptions == null || this.optionSearchOptions.size() == 0)) {
            log.error("Neither option->search_options nor input->search_options should be empty");
            return false;
        }

        Optional<JsonObject> esOptions = Optional.empty();
        // try-with-resources closes the reader. Any failure is logged and leaves esOptions empty,
        // which the next check turns into a false return.
        try (Reader reader = FileUtilities.getReader(this.optionClient)) {
            esOptions = JsonUtils.fromReader(
                    reader,
                    JsonObject.class
            );
        } catch (Exception e) {
            log.error("Failed to get reader with config=" + this.optionClient, e);
        }

        if (!esOptions.isPresent()) {
            log.error("Can not read legal es options from file {}", this.optionClient);
            return false;
        }

        // An empty result from GlobalResource fails initialization.
        this.esClient = GlobalResource.getOrCreate(EsClient.class, esOptions.get()).orElse(null);
        if (this.esClient == null) {
            log.error("Failed to initialize EsClient with {}", esOptions.get());
            return false;
        }

        // Set only after every step succeeded, so a failed initialize runs again in full on the
        // next call.
        this.hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return this.hasInitialized;
    }

    @Override
    public boolean invoke(final Context context) {
        if (!isInitialized()) {
            log.error("DslBuilder has not been initialized");
            return false;
        }

        // A null context is treated like a missing DSL and gives false; the DSL must read as a
        // List.
        Optional<List> dsl = context != null ? context.read(this.inputDsl, List.class) : Optional.empty();
        if (!dsl.isPresent()) {
            log.error("Missing {} in context", this.inputDsl);
            return false;
        }

        List<String> searchOptions = new ArrayList<>();
        if (context != null) {
            // A List or JsonArray gives one header per element via toString; any other value
            // becomes a single header.
            context.read(this.inputSearchOptions).ifPresent(x -> {
                if (x instanceof List) {
                    ((List) x).forEach(y -> searchOptions.add(y.toString()));
                } else if (x instanceof JsonArray) {
                    ((JsonArray) x).forEach(y -> searchOptions.add(y.toString()));
                } else {
                    searchOptions.add(x.toString());
                }
            });
        }
        // Context headers win; the configured options object is used only when the context
        // supplied none.
        if (searchOptions.isEmpty() && this.optionSearchOptions != null) {
            searchOptions.add(this.optionSearchOptions.toString());
        }
        if (searchOptions.isEmpty()) {
            log.error("No valid search_options");
            return false;
        }

        // _msearch body: one header line followed by one query line per DSL
        final StringJoiner sj = new StringJoiner("\n");
        // Header i pairs with query i, and queries beyond the header count reuse the first header.
        // With three queries and two headers the lines are h0, q0, h1, q1, h0, q2.
        for (int i = 0; i < dsl.get().size(); i++) {
            sj.add(i < searchOptions.size() ? searchOptions.get(i) : searchOptions.get(0));
            // Newlines are stripped because each line break in the multi-search body ends a line.
            sj.add(dsl.get().get(i).toString().replace("\n", ""));
        }
        // The empty last element makes the body end with a newline, which the multi-search format
        // needs. With an empty DSL list the body is the empty string.
        sj.add("");
        try {
            final String body = sj.toString();
            log.info("EsSearcher ES QUERY: " + body);
            Optional<Response> response = this.esClient.postMSearch(body);
            if (!response.isPresent()) {
                log.error("Failed to call _msearch with {}", body);
                return false;
            }
            String responseBody = EntityUtils.toString(response.get().getEntity());
            Optional<JsonObject> responseJsonObject = responseToJsonObject(responseBody);
            if (!responseJsonObject.isPresent()) {
                log.error("Invalid json from es: {}", responseBody);
                return false;
            }
            // The whole parsed reply object is stored under one key, not one entry per query.
            context.put(this.outputResponses, responseJsonObject.get());
            return true;
        } catch (Throwable e) {
            // Any failure while sending, reading or parsing, errors included, is logged and ends
            // in false.
            log.error("Exception form es, {}", e.toString());
        }

        return false;
    }

    /**
     * Overridable parse step; an empty or null body gives an empty Optional without a parse
     * attempt.
     */
    protected Optional<JsonObject> responseToJsonObject(final String responseBody) {
        return StringUtils.isEmpty(responseBody) ? Optional.empty() :
                JsonUtils.fromJson(responseBody, JsonObject.class);
    }

}
