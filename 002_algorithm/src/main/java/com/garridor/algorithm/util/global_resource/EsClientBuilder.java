/*
 * Collects Elasticsearch connection options through chained setters and turns them into an
 * EsClient. build makes a private instance, while buildSharedInstance returns the one cached in
 * GlobalResource for equal options. Both paths pass the options to EsClient as JSON, so validation
 * is the same.
 */
package com.garridor.algorithm.util.global_resource;

import com.google.gson.JsonObject;

import java.util.Optional;

public class EsClientBuilder {
    private final EsClient.ClientOptions options = new EsClient.ClientOptions();

    public EsClientBuilder setUserNamePassWord(String userName, String passWord) {
        options.userName = userName;
        options.passWord = passWord;
        return this;
    }

    public EsClientBuilder setHostNamePort(String hostName, Integer port) {
        options.hostName = hostName;
        options.port = port;
        return this;
    }

    public EsClientBuilder setScheme(String scheme) {
        options.scheme = scheme;
        return this;
    }

    public JsonObject getOptions() { return options.toJson(); }

    public Optional<EsClient> build() {
        EsClient client = new EsClient();
        // A failed initialize, such as one caused by a missing password, yields empty and the
        // unusable client is dropped.
        if(client.initialize(options.toJson()) !=0 )  client = null;
        return Optional.ofNullable(client);
    }

    public Optional<EsClient> buildSharedInstance() { return GlobalResource.getOrCreate(EsClient.class, options.toJson()); }
}
