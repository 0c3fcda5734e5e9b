/*
 * Collects Elasticsearch connection settings through chained setters and hands them to EsClient as
 * JSON. build creates a private client, empty when initialize rejects the settings;
 * buildShareInstance returns the GlobalResource-cached client shared by every caller with equal
 * settings.
 */
package com.garridor.algorithm.util;

import com.google.gson.JsonObject;

import java.util.Optional;

public class EsClientBuilder {

    private final EsClient.EsClientOptions options = new EsClient.EsClientOptions();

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

    public JsonObject getOptions() {
        return options.toJson();
    }

    public Optional<EsClient> build() {
        EsClient client = new EsClient();
        if (client.initialize(options.toJson()) != 0) {
            client= null;
        }
        return Optional.ofNullable(client);
    }

    /**
     * Unlike build, equal settings may return an instance already held elsewhere, so closing it
     * affects its other users.
     */
    public Optional<EsClient> buildShareInstance() {
        return GlobalResource.getOrCreate(EsClient.class, options.toJson());
    }
}
