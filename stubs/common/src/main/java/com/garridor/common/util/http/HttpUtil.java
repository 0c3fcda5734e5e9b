/*
 * One shared JDK HttpClient sends each POST or GET with a 10-second connect timeout and a
 * 60-second request timeout. Any non-2xx status or exception is logged and turned into null, and
 * an interrupt is flagged again on the thread.
 */
package com.garridor.common.util.http;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's shared library (not part of this product): plain HTTP calls that give
 * the response body as text, or null when the call fails.
 */
public final class HttpUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);
    private static final HttpUtil INSTANCE = new HttpUtil();

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private HttpUtil() {
    }

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    public String doPost(String url, String body) {
        return doPost(url, "", Map.of("Content-Type", "application/json"), body);
    }

    public String doPost(String host, String path, Map<String, String> headers, String body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(host + path))
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        if (headers != null) {
            headers.forEach(builder::header);
        }
        return send(builder);
    }

    public String doGet(String url, Map<String, Object> query) {
        String queryString = query == null ? "" : query.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        String target = queryString.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + queryString;
        return send(HttpRequest.newBuilder(URI.create(target)).GET());
    }

    private String send(HttpRequest.Builder builder) {
        try {
            HttpResponse<String> response = client.send(builder.timeout(Duration.ofSeconds(60)).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                log.error("http call {} answered {}: {}", response.uri(), response.statusCode(), response.body());
                return null;
            }
            return response.body();
        } catch (Exception e) {
            log.error("http call failed: {}", e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }
}
