/*
 * Wraps an Elasticsearch RestHighLevelClient built from userName, passWord, hostName, port and
 * scheme, and registers as a GlobalResource keyed by those options. initialize builds the client
 * once. After that, postMSearch sends raw multi-search bodies through the low-level client and
 * save2ES indexes documents. close and finalize release the client's connections.
 */
package com.garridor.algorithm.util.global_resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.util.JsonUtils;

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
import org.apache.http.impl.nio.reactor.IOReactorConfig;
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
    /**
     * Empty until initialize succeeds; isInitialized and the request methods test it.
     */
    private Optional<RestHighLevelClient> highClient = Optional.empty();

    /**
     * Requires a positive port and all four strings non-empty, so port 0 or an empty scheme fails.
     */
    private  static boolean validateOptions(ClientOptions options) {
        return options != null && options.port != null &&
                options.port > 0 && !StringUtils.isAnyEmpty(options.userName, options.passWord, options.hostName, options.scheme);
    }

    @GlobalResource.ResourceIdentifier
    public static String resourceIdentifier(JsonElement parameters) {
        ClientOptions options = ClientOptions.fromJson(parameters);
        return (options != null) ? options.toJson().toString() : "";
    }

    @Override
    public void close() throws IOException {
        log.debug("EsClient::close");
        if(highClient.isPresent())
            highClient.get().close();
    }

    private  final RestHighLevelClient get() {
        return highClient.orElse(null);
    }

    @Override
    protected void finalize() {
        log.debug("EsClient::finalize begin");
        try {
            close();
        } catch (IOException e) {
            log.error("IOException happened while closing es_client");
        } finally {
            log.debug("EsClient::finalize end");
        }
    }

    @Override
    public int initialize(JsonElement parameters) {
        // A second call on an initialized instance keeps the existing client and reports success.
        if(this.highClient.isPresent()) return 0;

        ClientOptions options = ClientOptions.fromJson(parameters);
        if(!validateOptions(options)) return -1;

        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY sends these credentials to any host and realm the client contacts.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(options.userName, options.passWord));
        RestClientBuilder builder = RestClient.builder(new HttpHost(options.hostName, options.port, options.scheme))
                .setHttpClientConfigCallback(httpClientBuilder -> {
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    // Enables TCP keep-alive on the sockets of the underlying async HTTP client.
                    httpClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom().setSoKeepAlive(true).build());
                    return httpClientBuilder;
                });
        this.highClient = Optional.of(new RestHighLevelClient(builder));
        return 0;
    }
    public boolean isInitialized() { return this.highClient.isPresent();}

    /**
     * Returns empty without sending anything when dsl is empty or the client is not initialized.
     * dsl is the newline-delimited _msearch body, and transport errors propagate as IOException.
     */
    public Optional<Response> postMSearch(String dsl) throws IOException {
        Response response = null;
        if(StringUtils.isNotEmpty(dsl) && highClient.isPresent()) {
            Request request = new Request("POST", "/_msearch");
            request.setJsonEntity(dsl);
            response = highClient.get().getLowLevelClient().performRequest(request);
        }
        return Optional.ofNullable(response);
    }

    /**
     * Needs a successful initialize first, since it reads the client without checking; doc becomes
     * the document source stored under id in the named index.
     */
    public Optional<IndexResponse> save2ES(String indiceName, String id, Map<String, Object> doc) throws IOException {
        IndexRequest indexRequest = new IndexRequest(indiceName).id(id).source(doc);
        IndexResponse indexResponse = highClient.get().index(indexRequest, RequestOptions.DEFAULT);
        return Optional.ofNullable(indexResponse);
    }

    //ClientOptions class is expected only been used by classes in this module
    protected static class ClientOptions implements Cloneable {
        /**
         * Filled by Gson by field name, so the input JSON must use these exact keys.
         */
        String userName;
        String passWord;
        String hostName;
        Integer port;
        String scheme;

        /**
         * Null or non-object input, or a parse error, gives null.
         */
        static ClientOptions fromJson(JsonElement parameters) {
            ClientOptions result = null;
            if(parameters != null && parameters.isJsonObject()) {
                result = JsonUtils.fromJson(parameters, ClientOptions.class).orElse(null);
            }
            return result;
        }

        JsonObject toJson() { return JsonUtils.toJsonTree(this).getAsJsonObject(); }
    }
}
