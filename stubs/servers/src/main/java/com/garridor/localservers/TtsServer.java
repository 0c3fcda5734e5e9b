/*
 * Local stand-in that replaces the outside TTS (text-to-speech) service the AI-clothes protocol
 * generators POST to (galvaDex.AiClothesProtocolImpl, aiVideoStudio.AiClothesProtocolImpl, AITest).
 * It makes no sound: for each sentence of a request
 * {"algoType":"tts","ListOfSentence":[text],"ListOfSpeaker":[speaker],"record_id":id,...,"speechRate":r}
 * it answers {"data":[{"duration":ms,"audio_oss_path":url}]}, the duration computed from the
 * sentence length (250 ms a character at speech rate 0; rates -500..0..500 mean 0.5x..1x..2x speed)
 * and the path derived from the record id and an md5 of speaker, rate and sentence.
 * A request it cannot read gets {"success":false,"message":...,"data":[]}.
 */
package com.garridor.localservers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TtsServer {
    public static final int DEFAULT_PORT = 18600;
    private static final double MS_PER_CHAR = 250;

    private TtsServer() {
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port); stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TtsServer::handle);
        server.start();
        return server;
    }

    /** Runs the stand-in alone until killed: {@code TtsServer [port]}. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
            JsonObject reply;
            try {
                reply = synthesize(JsonParser.parseString(body).getAsJsonObject(), base);
            } catch (RuntimeException e) {
                reply = new JsonObject();
                reply.addProperty("success", false);
                reply.addProperty("message", "bad tts request: " + e.getMessage());
                reply.add("data", new JsonArray());
            }
            JsonReply.send(exchange, 200, reply.toString());
        } finally {
            exchange.close();
        }
    }

    private static JsonObject synthesize(JsonObject request, String base) {
        if (!"tts".equals(text(request.get("algoType")))) {
            throw new IllegalArgumentException("algoType must be tts");
        }
        JsonArray sentences = request.getAsJsonArray("ListOfSentence");
        if (sentences == null || sentences.isEmpty()) {
            throw new IllegalArgumentException("ListOfSentence is empty");
        }
        JsonArray speakers = request.getAsJsonArray("ListOfSpeaker");
        JsonElement rateElement = request.get("speechRate");
        double rate = rateElement == null || rateElement.isJsonNull() ? 0 : rateElement.getAsDouble();
        rate = Math.max(-500, Math.min(500, rate));
        double speed = rate >= 0 ? 1 + rate / 500 : 1 + rate / 1000;
        String recordId = text(request.get("record_id"));

        JsonArray data = new JsonArray();
        for (int i = 0; i < sentences.size(); i++) {
            String sentence = text(sentences.get(i));
            String speaker = speakers == null || speakers.isEmpty() ? "" : text(speakers.get(Math.min(i, speakers.size() - 1)));
            JsonObject audio = new JsonObject();
            audio.addProperty("duration", Math.round(sentence.codePointCount(0, sentence.length()) * MS_PER_CHAR / speed));
            audio.addProperty("audio_oss_path", base + "/tts_audios/" + URLEncoder.encode(recordId, StandardCharsets.UTF_8)
                    + "/" + md5(speaker + "|" + rate + "|" + sentence) + ".mp3");
            data.add(audio);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        return reply;
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
