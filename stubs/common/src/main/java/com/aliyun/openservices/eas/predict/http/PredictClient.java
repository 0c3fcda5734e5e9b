/*
 * Each predict POSTs the request as UTF-8 to endpoint/api/predict/modelName with an EAS token
 * header and the config's read timeout, and gives the body on status 200 or an IOException
 * otherwise.
 */
package com.aliyun.openservices.eas.predict.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Stand-in for the PAI-EAS SDK (not served by the registry): sends a prediction request to
 * {@code http://<endpoint>/api/predict/<modelName>} and gives the reply body.
 */
public class PredictClient {
    private final HttpConfig config;
    private final HttpClient client = HttpClient.newHttpClient();
    private String token = "";
    private String endpoint = "";
    private String modelName = "";

    public PredictClient(HttpConfig config) {
        this.config = config;
    }

    public PredictClient setToken(String token) {
        this.token = token;
        return this;
    }

    public PredictClient setEndpoint(String endpoint) {
        this.endpoint = endpoint.contains("://") ? endpoint : "http://" + endpoint;
        return this;
    }

    public PredictClient setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    public String predict(String request) throws IOException, InterruptedException {
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(endpoint + "/api/predict/" + modelName))
                .timeout(Duration.ofMillis(config.getReadTimeout()))
                .header("Content-Type", "application/octet-stream")
                .header("Authorization", "EAS " + token)
                .POST(HttpRequest.BodyPublishers.ofString(request, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = client.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("predict failed with status " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
