// Starts the local stand-ins for the outside servers the program talks to, all on 127.0.0.1:
// Elasticsearch, RocketMQ, the OSS object store, the material service, Redis (redis-server), and the
// stand-ins of the outside model, TTS, digital-human, matting/layout, background and banner services.
package com.garridor.localservers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

/**
 * Run from the command line with the trust store of the OSS stand-in, e.g. from the project root:
 * <pre>
 * java -Djavax.net.ssl.trustStore=stubs/servers/src/main/resources/oss/truststore.p12 \
 *      -Djavax.net.ssl.trustStorePassword=changeit -cp ... com.garridor.localservers.LocalServers
 * </pre>
 * The same two flags let any other JVM on this machine reach the OSS stand-in over HTTPS.
 */
public class LocalServers {
    public static final String HOST = "127.0.0.1";
    public static final int ES_HTTP_PORT = 19200;
    public static final int MQ_NAMESRV_PORT = 19876;
    public static final int MQ_BROKER_PORT = 20911;
    public static final int OSS_PORT = 19443;
    public static final int MATERIAL_PORT = 20881;
    public static final int REDIS_PORT = 16379;

    private static boolean started;

    public static String ossEndpoint() {
        return "https://" + HOST + ":" + OSS_PORT;
    }

    /** Starts every stand-in once per JVM; later calls return at once. */
    public static synchronized void startAll() {
        if (started) {
            return;
        }
        try {
            Path dir = Files.createTempDirectory("local-servers");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
            // Set before anything creates an SSL context or loads the RocketMQ client.
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                Path trustStore = dir.resolve("truststore.p12");
                try (InputStream in = LocalServers.class.getResourceAsStream("/oss/truststore.p12")) {
                    Files.copy(in, trustStore);
                }
                System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", OssStore.STORE_PASSWORD);
            }
            setIfAbsent("rocketmq.client.rebalance.waitInterval", "1000");
            setIfAbsent("rocketmq.client.logRoot", dir.resolve("rocketmqlogs").toString());
            startRedis();
            OssStore.start(OSS_PORT);
            TtsServer.start(TtsServer.DEFAULT_PORT);
            DigitalHumanServer.start(DigitalHumanServer.DEFAULT_PORT);
            ConsistencyModel.start(ConsistencyModel.DEFAULT_PORT);
            // Each takes seconds, mostly loading classes: start them side by side.
            CompletableFuture.allOf(
                    run(() -> EsNode.start(dir.resolve("es"), ES_HTTP_PORT)),
                    run(() -> RocketMq.start(dir.resolve("rocketmq"), MQ_NAMESRV_PORT, MQ_BROKER_PORT)),
                    run(() -> MaterialService.start(MATERIAL_PORT))).join();
            MattingLayoutServer.start();
            BackgroundService.start(HOST + ":" + MQ_NAMESRV_PORT);
            BannerWorker.start(HOST + ":" + MQ_NAMESRV_PORT, ossEndpoint());
        } catch (Exception e) {
            throw new IllegalStateException("Local servers did not start", e);
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("Elasticsearch   http://" + HOST + ":" + ES_HTTP_PORT);
        System.out.println("RocketMQ        name server " + HOST + ":" + MQ_NAMESRV_PORT + ", broker " + HOST + ":" + MQ_BROKER_PORT);
        System.out.println("OSS             " + ossEndpoint());
        System.out.println("Material        dubbo://" + HOST + ":" + MATERIAL_PORT);
        System.out.println("Redis           " + HOST + ":" + REDIS_PORT + (answers(REDIS_PORT) ? "" : " (not running: no redis-server)"));
        Thread.currentThread().join();
    }

    private interface Start {
        void start() throws Exception;
    }

    private static CompletableFuture<Void> run(Start start) {
        // A new thread keeps the caller's context class loader, which Dubbo loads its extensions with.
        return CompletableFuture.runAsync(() -> {
            try {
                start.start();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, task -> new Thread(task).start());
    }

    /** Starts redis-server as a child process unless the port answers already or it is not installed. */
    private static void startRedis() throws Exception {
        if (answers(REDIS_PORT)) {
            return;
        }
        File binary = Stream.of(System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator))
                .map(p -> new File(p, "redis-server")).filter(File::canExecute).findFirst().orElse(null);
        if (binary == null) {
            return;
        }
        Process redis = new ProcessBuilder(binary.getPath(), "--port", Integer.toString(REDIS_PORT), "--bind", HOST,
                "--save", "", "--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
        for (int i = 0; !answers(REDIS_PORT); i++) {
            if (i == 50 || !redis.isAlive()) {
                throw new IllegalStateException("redis-server did not start on port " + REDIS_PORT);
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void setIfAbsent(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    private static void delete(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // left for the system's temp cleanup
        }
    }

    /** The text of a classpath resource. */
    static String resource(String name) {
        try (InputStream in = LocalServers.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The non-blank lines of a classpath resource, trimmed. */
    static List<String> lines(String name) {
        return resource(name).lines().map(String::trim).filter(l -> !l.isEmpty()).toList();
    }
}
