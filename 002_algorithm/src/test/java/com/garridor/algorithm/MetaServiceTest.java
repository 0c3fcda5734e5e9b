/*
 * Starts the whole program through LocalProgram and checks it from outside. One test sends
 * non-JSON text to every planner named in conf/planner.yml and expects result code -1 from each.
 * The other calls SearchService over Dubbo and checks that a workspace search returns the two
 * expected material ids. It also checks that a request without workspaceId fails with the
 * bad-request message.
 */
package com.garridor.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class MetaServiceTest {
    /**
     * The Dubbo address the running program is expected to answer on.
     */
    private static final String PROVIDER = "dubbo://127.0.0.1:20880";

    @Test
    void programStartsAndServesEveryShippedPlanner() throws Exception {
        LocalProgram.context();
        Map<?, ?> yaml = new Yaml().loadAs(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("conf/planner.yml"), StandardCharsets.UTF_8), Map.class);
        // Planner names are the keys under "planners" in the YAML.
        for (Object name : ((Map<?, ?>) yaml.get("planners")).keySet()) {
            JsonObject answer = LocalProgram.plannerManager().execute(name.toString(), "not json");
            // An initialised planner refuses the text itself; an unknown one answers "Invalid service path".
            assertEquals("-1", answer.get("resultCode").getAsString(), name + ": " + answer);
        }
    }

    @Test
    void metaServiceSearchesOverDubbo() {
        LocalProgram.context();
        JsonObject answer = JsonParser.parseString(SearchServiceClient.sayHello(PROVIDER,
                "{\"workspaceId\": 7, \"keyword\": \"cat\"}")).getAsJsonObject();
        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        assertEquals(2, answer.get("totalCount").getAsLong());
        Set<Long> ids = new HashSet<>();
        for (JsonElement hit : answer.getAsJsonArray("searchResult")) {
            ids.add(hit.getAsJsonObject().get("material_id").getAsLong());
        }
        // workspace 7, whole-space scope, not deleted, name matching "cat"
        assertEquals(Set.of(11L, 13L), ids);

        // The provider's failure reaches the caller as a RuntimeException whose message carries
        // the BAD_REQUEST text.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> SearchServiceClient.sayHello(PROVIDER, "{\"keyword\": \"cat\"}"));
        assertTrue(refused.getMessage().contains(ResultStatusEnum.BAD_REQUEST.getMsg()), refused.getMessage());
    }
}
