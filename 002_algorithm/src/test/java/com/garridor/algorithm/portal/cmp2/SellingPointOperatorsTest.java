/*
 * Tests three cmp2 operators in isolation, without a planner. operator initializes each one from a
 * JSON config that maps its logical inputs and outputs to context keys. Each test then puts data
 * into a Context under those keys, invokes the operator and reads the outputs back. The cases
 * cover turning an ES hit's sort string into a normalized crop, keeping hits that lack
 * have_subtitle, and the beam search over a selling point's attributes.
 */
package com.garridor.algorithm.portal.cmp2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.portal.operator.cmp2.OralSegPermutationBySellingPoints;
import com.garridor.algorithm.portal.operator.cmp2.OralSegPreprocess;
import com.garridor.algorithm.portal.operator.cmp2.SegmentExtractPreprocess;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.jupiter.api.Test;

class SellingPointOperatorsTest {

    private static Operator operator(Operator op, String config) {
        // Initialization gets the config, a null second argument and an empty map, and must
        // succeed; the same operator is returned so calls can be chained.
        assertTrue(op.initialize(JsonParser.parseString(config).getAsJsonObject(), null, Map.of()));
        return op;
    }

    @Test
    void segmentCropFollowsTheCutInTheSortString() {
        // esResponses is read from context key "es", and segments are written to "segs".
        Operator pre = operator(new SegmentExtractPreprocess(),
                "{\"input\":{\"esResponses\":\"es\"},\"output\":{\"segments\":\"segs\",\"segmentsTotalSize\":\"total\"}}");
        Context context = new Context();
        // One response with one hit whose segment_height is 1380 but whose sort string carries 720
        // and 1280 and ends in the cut flag.
        context.put("es", JsonParser.parseString("{\"responses\":[{\"hits\":{\"total\":{\"value\":1},\"hits\":[{"
                + "\"_source\":{\"segment_id\":1,\"segment_width\":720,\"segment_height\":1380,\"have_subtitle\":true,"
                + "\"gmt_refer_start\":0,\"gmt_refer_end\":3000},"
                + "\"sort\":[\"123,720,1280,0,100,720,1180,cut\"]}]}}]}").getAsJsonObject());
        assertTrue(pre.invoke(context));
        // segs holds one array per response; get(0).get(0) is the single hit.
        JsonObject crop = context.read("segs", JsonArray.class).get().get(0).getAsJsonArray().get(0)
                .getAsJsonObject().getAsJsonObject("crop");
        assertEquals(0f, crop.get("x0").getAsFloat());
        // The crop is divided by the 1280 from the sort string, not by segment_height 1380: 0/720
        // = 0, 100/1280, 720/720 = 1 and 1180/1280.
        assertEquals(100f / 1280, crop.get("y0").getAsFloat());
        assertEquals(1f, crop.get("x1").getAsFloat());
        assertEquals(1180f / 1280, crop.get("y1").getAsFloat());
    }

    @Test
    void aHitWithoutHaveSubtitleIsKept() {
        // Each operator is initialized in place; operator's return value is ignored and pre is
        // used directly.
        for (Operator pre : List.of(new SegmentExtractPreprocess(), new OralSegPreprocess())) {
            operator(pre, "{\"input\":{\"esResponses\":\"es\"},\"output\":{\"segments\":\"segs\",\"segmentsTotalSize\":\"total\"}}");
            Context context = new Context();
            // The same hit as above without have_subtitle.
            context.put("es", JsonParser.parseString("{\"responses\":[{\"hits\":{\"total\":{\"value\":1},\"hits\":[{"
                    + "\"_source\":{\"segment_id\":1,\"segment_width\":720,\"segment_height\":1380,"
                    + "\"gmt_refer_start\":0,\"gmt_refer_end\":3000},"
                    + "\"sort\":[\"123,720,1280,0,100,720,1180,cut\"]}]}}]}").getAsJsonObject());
            assertTrue(pre.invoke(context), pre.getClass().getSimpleName());
            // The hit survives preprocessing as the response's only segment.
            assertEquals(1, context.read("segs", JsonArray.class).get().get(0).getAsJsonArray().size());
        }
    }

    @Test
    void sellingPointBeamKeepsWhatTheSimilarityFilterLeaves() {
        // Beam width 5 and similarity threshold 0.01; the expected output below leans on both.
        Operator perm = operator(new OralSegPermutationBySellingPoints(),
                "{\"option\":{\"maxBeamSize\":5,\"similarityThreshold\":0.01,\"countGreenChannel\":1},"
                + "\"input\":{\"sellingPoints\":\"sp\",\"segments\":\"segs\",\"sellingPointEntityCountList\":\"counts\","
                + "\"resultCount\":\"n\",\"minDuration\":\"min\",\"maxDuration\":\"max\"},"
                + "\"output\":{\"permutation\":\"perm\",\"permutationDuration\":\"dur\",\"segmentsId2ObjMap\":\"objs\"}}");
        Context context = new Context();
        // One selling point with three attributes, each matched by its own hit list.
        context.put("sp", JsonParser.parseString("[{\"sellingPointId\":1,\"goodsAttrsList\":[\"1_1_1\",\"1_1_2\",\"1_1_3\"]}]"));
        JsonArray segments = new JsonArray();
        // Segment ids per attribute: 1 for the first, 3 for the second, and 5, 6, 7 for the third.
        // Each segment is 1000 long, comes from resource 9, and is tagged only with its own
        // attribute string.
        String[][] perAttr = {{"1"}, {"3"}, {"5", "6", "7"}};
        for (int attr = 0; attr < perAttr.length; attr++) {
            JsonArray hits = new JsonArray();
            for (String id : perAttr[attr]) {
                hits.add(JsonParser.parseString(String.format("{\"segment_id\":%s,\"duration\":1000,\"resource_id\":9,"
                        + "\"goods_attrs_real_strs\":[\"1_1_%d\"]}", id, attr + 1)));
            }
            segments.add(hits);
        }
        context.put("segs", segments);
        // One count per selling point, 3, matching its three attribute hit lists.
        context.put("counts", List.of(3));
        // resultCount 10 and duration bounds 0 to 60 leave room for every sequence, so the filter
        // alone trims the output.
        context.put("n", new JsonPrimitive(10));
        context.put("min", new JsonPrimitive(0));
        context.put("max", new JsonPrimitive(60));
        // Eight sequences reach the third attribute; the similarity filter leaves four, fewer than the beam.
        assertTrue(perm.invoke(context));
        // Durations follow from 1000 per segment: [1, 3, 5] gives 3000, [1, 6] and [1, 7] give
        // 2000 each, and [1] gives 1000. Only four sequences come back even though resultCount is
        // 10.
        assertEquals(List.of(List.of(1L, 3L, 5L), List.of(1L, 6L), List.of(1L, 7L), List.of(1L)),
                context.read("perm", List.class).get());
        assertEquals(List.of(3000L, 2000L, 2000L, 1000L), context.read("dur", List.class).get());
    }
}
