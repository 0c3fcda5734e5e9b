/*
 * Fills an OssClient.ClientOptions through chained setters and turns it into a client. build
 * always creates a separate OssClient and returns empty when initialize fails, for instance when
 * any field is still blank. buildSharedInstance passes the same JSON to GlobalResource.getOrCreate
 * instead.
 */
package com.garridor.algorithm.util.global_resource;

import com.google.gson.JsonObject;

import java.util.Optional;

public class OssClientBuilder {

    private final OssClient.ClientOptions options = new OssClient.ClientOptions();

    public OssClientBuilder setEndpoint(String endpoint) {
        this.options.endpoint = endpoint;
        return this;
    }

    public OssClientBuilder setAccessKeyIdSecret(String accessKeyId, String accessKeySecret) {
        this.options.accessKeyId = accessKeyId;
        this.options.accessKeySecret = accessKeySecret;
        return this;
    }

    public JsonObject getOptions() {
        return this.options.toJson();
    }

    public Optional<OssClient> build() {
        OssClient client = new OssClient();
        // Any non-zero result from initialize discards the client.
        if (client.initialize(this.options.toJson()) != 0) {
            client = null;
        }
        return Optional.ofNullable(client);
    }

    public Optional<OssClient> buildSharedInstance() {
        return GlobalResource.getOrCreate(OssClient.class, this.options.toJson());
    }

}
