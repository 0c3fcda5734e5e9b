/*
 * Wraps an Elasticsearch high-level REST client that connects to one host with HTTP basic
 * credentials, configured from a JSON object of user name, password, host name, port and scheme.
 * As a GlobalResource.Resource it can be shared: its cache key is the parsed options serialized
 * back to JSON, and GlobalResource builds and initializes instances reflectively. initialize must
 * succeed before postMSearch or save2ES can reach the server. Once a client exists, later
 * initialize calls keep it, and close releases it.
 */
package com.garridor.algorithm.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsClient implements GlobalResource.Resource, Closeable {

    private static final Logger log = LoggerFactory.getLogger(EsClient.class);

    private Optional<RestHighLevelClient> highClient = Optional.empty();

    /**
     * All five settings are required: a null or non-positive port, or any empty user name,
     * password, host name or scheme, rejects the options, so a missing scheme fails initialization
     * instead of defaulting.
     */
    private static boolean validateOptions(EsClientOptions options) {
        return options != null && options.port != null && options.port > 0 &&
                !StringUtils.isAnyEmpty(options.userName, options.passWord, options.hostName, options.scheme);

    }

    /**
     * Parameters that parse to the same options get the same key whatever their original
     * formatting; null, non-object or unparsable input gives "", which GlobalResource treats as
     * "no key" and answers with an empty Optional.
     */
    @GlobalResource.ResourceIdentifier
    public static String resourceIdentifier(JsonElement parameters) {
        EsClientOptions options = EsClientOptions.fromJson(parameters);
        return options != null ? options.toJson().toString() : "";
    }

    /**
     * Does nothing when initialize never built a client.
     */
    @Override
    public void close() throws IOException {
        log.debug("EsClient::close");
        if(highClient.isPresent()) {
            highClient.get().close();
        }
    }

    /**
     * Closes the client when the object is garbage collected; an IOException is only logged, since
     * finalize cannot report it.
     */
    @Override
    protected void finalize() {
        log.debug("EsClient::finalize begin");
        try {
            this.close();
        } catch (IOException e) {
            log.error("IOException happened while closing es_client");
        } finally {
            log.debug("EsClient::finalize end");
        }
    }

    /**
     * Returns 0 on success and -1 on invalid options; a client that already exists is kept, and
     * the new parameters are ignored.
     */
    @Override
    public int initialize(JsonElement parameters) {
        if(highClient.isPresent()) {
            return 0;
        }

        EsClientOptions options = EsClientOptions.fromJson(parameters);
        if (!validateOptions(options))
            return -1;

        final CredentialsProvider credentialsProvider =
                new BasicCredentialsProvider();
        // AuthScope.ANY sends the credentials to any host and realm that challenges the HTTP
        // client.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(options.userName, options.passWord));

        // The callback installs the credentials provider on the underlying Apache HTTP client.
        RestClientBuilder builder = RestClient.builder(
                new HttpHost(options.hostName, options.port, options.scheme))
                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));

        highClient = Optional.of(new RestHighLevelClient(builder));

        return 0;
    }

    public boolean isInitialized() {
        return highClient.isPresent();
    }

    /**
     * Posts the DSL unchanged to /_msearch, so it must already be in the multi-search
     * newline-delimited format. The result is empty for a null or empty DSL or an uninitialized
     * client; transport and server errors surface as IOException.
     */
    public Optional<Response> postMSearch(String dsl) throws IOException {
        Response response = null;
        if (!StringUtils.isEmpty(dsl) && highClient.isPresent()) {
            Request request = new Request("POST", "/_msearch");
            request.setJsonEntity(dsl);
            response = highClient.get().getLowLevelClient().performRequest(request);
        }
        return Optional.ofNullable(response);
    }

    /**
     * Precondition: initialize must have succeeded, because highClient.get() throws on an empty
     * Optional. Indexing with an existing id overwrites that document.
     */
    public Optional<IndexResponse> save2ES(String indiceName, String id, Map<String, Object> doc) throws IOException {
        IndexRequest indexRequest = new IndexRequest(indiceName).id(id).source(doc);
        IndexResponse indexResponse =
                highClient.get().index(indexRequest, RequestOptions.DEFAULT);
        return Optional.ofNullable(indexResponse);
    }

    /**
     * Fields are package-visible so EsClientBuilder can fill them directly; the same object
     * round-trips through JSON to feed initialize.
     */
    protected static class EsClientOptions implements Cloneable {
        String userName;
        String passWord;
        String hostName;
        Integer port;
        String scheme;

        /**
         * Returns null for null or non-object input, or when JsonUtils yields nothing.
         */
        static EsClientOptions fromJson(JsonElement parameters) {
            EsClientOptions result = null;
            if (parameters != null && parameters.isJsonObject()) {
                result = JsonUtils.fromJson(parameters, EsClientOptions.class).orElse(null);
            }
            return result;
        }

        JsonObject toJson() {
            return JsonUtils.toJsonTree(this).getAsJsonObject();
        }
    }
}
