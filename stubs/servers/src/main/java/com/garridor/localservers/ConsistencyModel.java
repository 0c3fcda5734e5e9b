// Stand-in for the outside text-consistency model served on PAI-EAS: a plain HTTP service on
// 127.0.0.1 that answers POST /api/predict/<model> {"text":[[a,b],...]} with {"score":[...]},
// one score per pair, computed as the character overlap of the two texts.
package com.garridor.localservers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConsistencyModel {
    public static final int DEFAULT_PORT = 18500;

    /** Serves the model on 127.0.0.1:port under /api/predict/ (any model name). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/predict/", ConsistencyModel::handle);
        server.start();
        return server;
    }

    /** Dice coefficient of the two texts' sets of non-blank characters, 0 when either is empty. */
    static double overlap(String a, String b) {
        Set<Integer> left = a.codePoints().filter(c -> !Character.isWhitespace(c)).boxed().collect(Collectors.toSet());
        Set<Integer> right = b.codePoints().filter(c -> !Character.isWhitespace(c)).boxed().collect(Collectors.toSet());
        if (left.isEmpty() || right.isEmpty()) {
            return 0d;
        }
        long common = left.stream().filter(right::contains).count();
        return 2d * common / (left.size() + right.size());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                JsonReply.send(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            JsonArray scores = new JsonArray();
            try {
                JsonObject request = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement pair : request.getAsJsonArray("text")) {
                    JsonArray texts = pair.getAsJsonArray();
                    scores.add(overlap(texts.get(0).getAsString(), texts.get(1).getAsString()));
                }
            } catch (RuntimeException e) {
                JsonReply.send(exchange, 400, "{\"error\":\"expected {\\\"text\\\":[[a,b],...]}\"}");
                return;
            }
            JsonObject response = new JsonObject();
            response.add("score", scores);
            JsonReply.send(exchange, 200, response.toString());
        } finally {
            exchange.close();
        }
    }
}
