// Stand-in for the Elasticsearch 7.x cluster: a real Elasticsearch 7.17 node run in-process on
// 127.0.0.1, loaded with the indices and documents of the classpath folder es/.
package com.garridor.localservers;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.xcontent.XContentType;

public class EsNode extends Node {

    public EsNode(Path home, int httpPort) {
        // Disk watermarks are switched off, so shards are allocated however full the disk is,
        // unlike a default Elasticsearch node, which stops allocating past the watermarks;
        // transport port 0 takes any free port.
        super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("cluster.name", "local")
                .put("node.name", "local")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", 0)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build(), Map.of(), null, () -> "local"), List.of(Netty4Plugin.class), true);
    }

    /** Starts a node on the port and loads every index listed in es/indices.txt. */
    public static EsNode start(Path home, int httpPort) throws Exception {
        // Dubbo's and RocketMQ's Netty may have fixed Netty's processor count already.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        EsNode node = new EsNode(home, httpPort);
        node.start();
        Client client = node.client();
        // A single node holds no replicas: indices without one are green.
        client.admin().indices().preparePutTemplate("no-replicas").setPatterns(List.of("*")).setOrder(-1)
                .setSettings(Settings.builder().put("index.number_of_replicas", 0)).get();
        for (String index : LocalServers.lines("es/indices.txt")) {
            JsonObject spec = JsonParser.parseString(LocalServers.resource("es/" + index + ".json")).getAsJsonObject();
            CreateIndexRequestBuilder create = client.admin().indices().prepareCreate(index);
            if (spec.has("settings")) {
                create.setSettings(spec.get("settings").toString(), XContentType.JSON);
            }
            if (spec.has("mappings")) {
                create.addMapping("_doc", spec.get("mappings").toString(), XContentType.JSON);
            }
            create.get();
            JsonObject documents = spec.has("documents") ? spec.getAsJsonObject("documents") : new JsonObject();
            if (documents.size() == 0) {
                continue;
            }
            // The immediate refresh makes the loaded documents searchable as soon as the bulk call
            // returns, whereas Elasticsearch by default shows them only after its next periodic
            // refresh.
            BulkRequestBuilder bulk = client.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            documents.entrySet().forEach(d -> bulk.add(new IndexRequest(index).id(d.getKey())
                    .source(d.getValue().toString(), XContentType.JSON)));
            BulkResponse response = bulk.get();
            if (response.hasFailures()) {
                throw new IllegalStateException("es/" + index + ".json: " + response.buildFailureMessage());
            }
        }
        return node;
    }
}
