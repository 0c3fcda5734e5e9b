/*
 * Runs the material and segment search planners by passing JSON request strings to the local
 * program's planner manager, then checks result codes, totals and the order of the returned ids.
 * execute is the single entry point, and StatisticsPlannersTest imports it statically along with
 * field. field reads one numeric field from every hit, looking inside _source when a hit has one,
 * so raw hits and flattened items compare the same way. The tests cover grouped search in two
 * planner variants, nested project scope, paging with searchAfter and goods-tag ranking, and they
 * also check which exception types malformed request fields raise.
 */
package com.garridor.algorithm.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import com.garridor.algorithm.LocalProgram;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Material and segment search planners, run against the Elasticsearch stand-in. */
class SearchPlannersTest {

    /**
     * The request stays a raw string rather than a JsonObject, so tests can build it by
     * concatenation or leave it deliberately malformed.
     */
    static JsonObject execute(String planner, String request) {
        return LocalProgram.plannerManager().execute(planner, request);
    }

    /** The given field of each item, or of each item's _source when it has one. */
    static List<Long> field(JsonArray items, String name) {
        // Values keep hit order, so the assertions that use this list check both membership and
        // ranking.
        List<Long> values = new ArrayList<>();
        for (JsonElement item : items) {
            JsonObject object = item.getAsJsonObject();
            // getAsLong is applied without a presence check, so a hit that lacks the field fails
            // the test with an exception instead of being skipped.
            values.add((object.has("_source") ? object.getAsJsonObject("_source") : object).get(name).getAsLong());
        }
        return values;
    }

    @Test
    void materialSearchPerResourceGroup() {
        // Both planner variants must produce the same grouped answer, so the loop applies
        // identical assertions to each and prefixes every message with the planner name.
        for (String planner : List.of("material_group_search_flattened", "material_group_search")) {
            JsonObject answer = execute(planner, "{\"workspaceId\": 7, \"resourceGroupIds\": [100, 200, 300], \"sortType\": 0}");
            assertEquals("200", answer.get("resultCode").getAsString(), planner + ": " + answer);
            List<String> groups = new ArrayList<>();
            for (JsonElement group : answer.getAsJsonArray("resourceGroupSearchResult")) {
                // Each group becomes one "id=[material ids]" string, so the whole grouped answer
                // compares as a single ordered list, and a group with no hits shows as "300=[]".
                groups.add(group.getAsJsonObject().get("resourceGroupId") + "="
                        + field(group.getAsJsonObject().getAsJsonArray("searchResult"), "material_id"));
            }
            // whole-space scope of workspace 7, not deleted, newest first; one query per group
            assertEquals(List.of("100=[12, 11]", "200=[13, 12]", "300=[]"), groups, planner);
        }
        // without the group ids there is nothing to pair the responses with
        assertEquals("-4", execute("material_group_search", "{\"workspaceId\": 7}").get("resultCode").getAsString());
    }

    @Test
    void materialSearchOnNestedScopes() {
        // Unlike the grouped test, this request names project 3 inside workspace 7 and uses
        // sortType 1.
        JsonObject answer = execute("material_nested_search", "{\"workspaceId\": 7, \"projectId\": 3, \"sortType\": 1}");
        assertEquals(2, answer.get("totalCount").getAsLong(), answer.toString());
        JsonArray items = answer.getAsJsonArray("searchResult");
        // sorted by the project's own creation time, with the project's name and time from the inner hit
        assertEquals(List.of(22L, 21L), field(items, "material_id"));
        assertEquals("dog clip (campaign)", items.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1700000800000L, items.get(0).getAsJsonObject().get("gmt_create").getAsLong());

        // A string where banned is expected surfaces from execute as a ClassCastException, not as
        // a result code.
        assertThrows(ClassCastException.class,
                () -> execute("material_nested_search", "{\"workspaceId\": 7, \"banned\": \"yes\"}"));
    }

    @Test
    void segmentSearchPagesAndRanksByGoodsAttributes() {
        // The closing brace is left off so each call can append either "}" or a searchAfter clause
        // followed by "}".
        String request = "{\"orderId\": 9, \"banned\": false, \"includeVersion0\": false, \"size\": 2";
        JsonObject first = execute("segment_search", request + "}");
        // The total still counts all 3 matches while size 2 limits the page, so the second page
        // must hold 3 - 2 = 1 hit.
        assertEquals(3, first.get("totalCount").getAsLong(), first.toString());
        JsonArray page = first.getAsJsonArray("searchResult");
        assertEquals(List.of(3L, 2L), field(page, "segment_id"));
        JsonObject last = page.get(1).getAsJsonObject();
        // The last hit on the page is checked by its _id, and its sort array is copied into the
        // next request below.
        assertEquals("s2", last.get("_id").getAsString());
        // last.get("sort") is inserted as JSON array text, so the second call resumes strictly
        // after segment 2 and returns only segment 1.
        JsonObject next = execute("segment_search", request + ", \"searchAfter\": " + last.get("sort") + "}");
        assertEquals(List.of(1L), field(next.getAsJsonArray("searchResult"), "segment_id"));

        // cmp tags 1001 and 1003 stand for goods tags 2001 and 2003; path 1_2_3 ranks its segments first
        JsonObject goods = execute("segment_goods_search",
                "{\"orderId\": 9, \"tags\": [1001, 1003], \"goodsAttrsPathStr4Rank\": [\"1_2_3\"]}");
        assertEquals(3, goods.get("totalCount").getAsLong(), goods.toString());
        // The ranked path puts 1 and 4 ahead of 3, so this order differs from the descending order
        // of the paging test.
        assertEquals(List.of(1L, 4L, 3L), field(goods.getAsJsonArray("searchResult"), "segment_id"));

        // A non-numeric gmtStuffStart reaches a number parse and escapes as NumberFormatException.
        assertThrows(NumberFormatException.class, () -> execute("segment_goods_search",
                "{\"orderId\": 9, \"gmtStuffStart\": \"yesterday\", \"gmtStuffEnd\": 1700000300000}"));
    }
}
