// Stand-in for Aliyun OSS: an in-memory object store over HTTPS on 127.0.0.1 that answers the
// path-style object calls of aliyun-sdk-oss (PUT, GET, HEAD incl. ?objectMeta, DELETE /bucket/key).
package com.garridor.localservers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Keeps objects in memory per bucket and key, taking the first path segment as the bucket and the
 * rest as the key; start loads the TLS certificate and routes every path to handle, which
 * dispatches PUT, GET, HEAD and DELETE, and put stores the bytes with their content-type,
 * x-oss-meta- headers, an upper-case MD5 ETag and Last-Modified.
 */
public class OssStore {
    static final String STORE_PASSWORD = "changeit";
    private static final DateTimeFormatter RFC822 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private record StoredObject(byte[] content, Map<String, String> headers) {
    }

    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();

    /** Serves the store on 127.0.0.1:port with the certificate of the classpath keystore oss/server.p12. */
    public static OssStore start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = OssStore.class.getResourceAsStream("/oss/server.p12")) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        OssStore store = new OssStore();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", store::handle);
        server.start();
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            // Bucket-level calls such as listing a bucket get a 400 here, whereas OSS serves them.
            if (slash < 0 || slash == path.length() - 1) {
                error(exchange, 400, "InvalidArgument", "Only object calls are served.", "");
                return;
            }
            String bucket = path.substring(1, slash);
            String key = path.substring(slash + 1);
            // Any bucket name is accepted and created on first use, unlike OSS, which answers
            // NoSuchBucket for a bucket that does not exist; no request signature is checked
            // either.
            Map<String, StoredObject> objects = buckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>());
            switch (exchange.getRequestMethod()) {
                case "PUT" -> put(exchange, objects, key);
                case "GET", "HEAD" -> {
                    StoredObject object = objects.get(key);
                    if (object == null) {
                        error(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
                        return;
                    }
                    object.headers().forEach(exchange.getResponseHeaders()::set);
                    if (exchange.getRequestMethod().equals("HEAD")) {
                        exchange.getResponseHeaders().set("Content-Length", Integer.toString(object.content().length));
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        exchange.sendResponseHeaders(200, object.content().length == 0 ? -1 : object.content().length);
                        exchange.getResponseBody().write(object.content());
                    }
                }
                case "DELETE" -> {
                    objects.remove(key);
                    exchange.sendResponseHeaders(204, -1);
                }
                default -> error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.", key);
            }
        }
    }

    private void put(HttpExchange exchange, Map<String, StoredObject> objects, String key) throws IOException {
        byte[] content;
        try (InputStream body = exchange.getRequestBody()) {
            content = body.readAllBytes();
        }
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("content-type") || lower.startsWith("x-oss-meta-")) {
                headers.put(name, values.get(0));
            }
        });
        headers.putIfAbsent("Content-Type", "application/octet-stream");
        String etag = '"' + HexFormat.of().withUpperCase().formatHex(md5(content)) + '"';
        headers.put("ETag", etag);
        headers.put("Last-Modified", RFC822.format(ZonedDateTime.now()));
        objects.put(key, new StoredObject(content, headers));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.sendResponseHeaders(200, -1);
    }

    private static byte[] md5(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String key) throws IOException {
        String requestId = exchange.getResponseHeaders().getFirst("x-oss-request-id");
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n  <Key>" + escape(key)
                + "</Key>\n</Error>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
