/*
 * Checks the statistics planners by comparing aggregation maps in each answer with expected JSON,
 * reusing execute and field from SearchPlannersTest. Material tag and risk aggregations are
 * checked first, then counts over the nested project memberships. Segment statistics cover tag,
 * goods tag, attribute path and md5 buckets together with their metadata. Upload search and
 * latest-time statistics follow. Each test ends by pinning the exception or result code that a
 * malformed request produces.
 */
package com.garridor.algorithm.portal;

import static com.garridor.algorithm.portal.SearchPlannersTest.execute;
import static com.garridor.algorithm.portal.SearchPlannersTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Material and segment statistics planners, run against the Elasticsearch stand-in. */
class StatisticsPlannersTest {

    /**
     * Both sides are Gson elements, and JsonObject equality is map equality, so the order of
     * members does not matter; a missing field gives null and fails with the whole answer in the
     * message.
     */
    private static void assertCounts(String expected, JsonObject answer, String name) {
        assertEquals(JsonParser.parseString(expected), answer.get(name), name + " in " + answer);
    }

    @Test
    void materialStatistics() {
        JsonObject tags = execute("material_statistic", "{\"workspaceId\": 7, \"aggsTarget\": \"tags\"}");
        // There are 3 materials, yet the tag counts sum to 1 + 2 + 1 = 4, so at least one material
        // carries more than one tag.
        assertEquals(3, tags.get("totalCount").getAsLong(), tags.toString());
        assertCounts("{\"1\": 1, \"2\": 2, \"3\": 1}", tags, "tagsCount");
        assertCounts("{\"k1\": 1, \"k2\": 2, \"k3\": 1}", tags, "tagsKeyCount");
        // a target configured in the planner (option.outPutType2ESAggsName), not built into the operator
        JsonObject risk = execute("material_statistic", "{\"workspaceId\": 7, \"projectId\": 3, \"aggsTarget\": \"risk\"}");
        // Narrowing to project 3 leaves 2 materials, and each risk map sums to at most 2: 1 + 1
        // for status and 1 for label.
        assertEquals(2, risk.get("totalCount").getAsLong(), risk.toString());
        assertCounts("{\"normal\": 1, \"risky\": 1}", risk, "riskStatusCount");
        assertCounts("{\"porn\": 1}", risk, "riskLabelCount");

        // counts the live memberships of project 3
        JsonObject nested = execute("material_nested_statistic", "{\"workspaceId\": 7, \"projectId\": 3, \"aggsTarget\": \"tags\"}");
        // Counting memberships rather than materials, project 3 yields 2 hits, and each tag and
        // tag key occurs once.
        assertEquals(2, nested.get("totalCount").getAsLong(), nested.toString());
        assertCounts("{\"1\": 1, \"2\": 1}", nested, "tagsCount");
        assertCounts("{\"11\": 1, \"12\": 1}", nested, "tagsKeyCount");

        // Adding riskLabel as a plain string makes the planner throw ClassCastException instead of
        // answering.
        assertThrows(ClassCastException.class, () -> execute("material_statistic",
                "{\"workspaceId\": 7, \"aggsTarget\": \"tags\", \"riskLabel\": \"porn\"}"));
    }

    @Test
    void segmentStatistics() {
        // goodsAttrsPathStr is given as a JSON array of two underscore-joined paths.
        JsonObject answer = execute("segment_statistic",
                "{\"orderId\": 9, \"banned\": false, \"goodsAttrsPathStr\": [\"1_2\", \"1_5_6\"]}");
        assertEquals(3, answer.get("totalCount").getAsLong(), answer.toString());
        // 3 segments give 2 + 2 = 4 tag hits, so tags overlap between segments.
        assertCounts("{\"5\": 2, \"6\": 2}", answer, "TagsSegmentCount");
        assertCounts("{\"2001\": 1, \"2002\": 1, \"2003\": 1}", answer, "GoodsTagsSegmentCount");
        // Buckets are keyed by readable names such as color/red, not by the numeric paths of the
        // request.
        assertCounts("{\"color/red\": 2, \"size/m\": 1, \"color/blue\": 1}", answer, "GoodsAttrsPathStrSegmentCount");
        assertCounts("{\"aaa1\": 2, \"bbb2\": 1}", answer, "md5AggsCount");
        // These are the standard Elasticsearch terms-aggregation fields; a sum_other_doc_count of
        // 0 means no documents fell outside the returned buckets.
        assertCounts("{\"sum_other_doc_count\": 0, \"doc_count_error_upper_bound\": 0}", answer, "TagsSegmentMetaData");

        // A single string where an array of paths is expected raises ClassCastException.
        assertThrows(ClassCastException.class,
                () -> execute("segment_statistic", "{\"orderId\": 9, \"goodsAttrsPathStr\": \"1_2\"}"));
    }

    @Test
    void materialUploadSearchAndLatestTimes() {
        JsonObject found = execute("material_upload_search", "{\"workspaceId\": 7, \"keyword\": \"cat\"}");
        assertEquals(2, found.get("totalCount").getAsLong(), found.toString());
        // Only 2 of the workspace's uploads match the keyword, returned as 42 before 41.
        assertEquals(List.of(42L, 41L), field(found.getAsJsonArray("searchResult"), "upload_id"));

        JsonObject latest = execute("material_upload_statistic", "{\"workspaceId\": 7, \"aggsTarget\": \"maxTime\"}");
        assertEquals(3, latest.get("totalCount").getAsLong(), latest.toString());
        // Each maximum is read as a double and cast to long, so a value written in floating form
        // still equals the exact millisecond count.
        assertEquals(1700014400000L, (long) latest.get("maxApprovalInitiationTime").getAsDouble());
        assertEquals(1700010800000L, (long) latest.get("maxApprovalTime").getAsDouble());

        // an unknown target asks for no aggregation at all
        assertEquals("-4", execute("material_upload_statistic", "{\"workspaceId\": 7, \"aggsTarget\": \"minTime\"}")
                .get("resultCode").getAsString());
    }
}
