/*
 * Runs the oral-script planners end to end through the local planner manager. Each test checks
 * both the JSON answer and the script file the planner uploads to object storage. A test builds a
 * request, calls execute, then downloads the file named in ossPath with uploaded and compares the
 * chosen segments, their summed duration and the crop fields with fixed expectations. The template
 * test builds its pits with pit, while the selling-point test holds two planner names to one
 * contract over the same request. Both tests also require a request with nothing to search for to
 * come back with resultCode -4 rather than an exception.
 */
package com.garridor.algorithm.portal.cmp2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.garridor.algorithm.LocalProgram;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.OssClientPool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.jupiter.api.Test;

class OralScriptPlannersTest {
    /**
     * Every uploaded script URL must start with this directory, and the file name after its last
     * slash must start with ids taken from the request.
     */
    private static final String SCRIPT_DIR = "https://garridor-cmp2.127.0.0.1:19443/PROD/cmp2_oral_script/";

    /**
     * The planner manager takes the request as text, so it is serialized here; the answer comes
     * back already parsed.
     */
    private static JsonObject execute(String planner, JsonObject request) {
        return LocalProgram.plannerManager().execute(planner, request.toString());
    }

    private static JsonArray uploaded(String url) throws Exception {
        // The pool is fetched from the shared resources with the configuration path conf/oss/pool/
        // and then reads the object behind the full URL.
        OssClientPool pool = GlobalResource.getOrCreate(OssClientPool.class, new JsonPrimitive("conf/oss/pool/")).get();
        // The uploaded body must be a JSON array of pit entries, or getAsJsonArray fails the test.
        return JsonParser.parseString(pool.getContentByUrl(new URL(url))).getAsJsonArray();
    }

    /**
     * Builds one pit whose goodsTags and smartTagList hold one id each, or stay empty when the id
     * is zero or less, with bgmLevel starting at 0. For example, pit("收尾", 0, 31) has no goods tag
     * and smart tag 31. The text is spliced into the JSON unescaped, so it must not contain quotes
     * or backslashes.
     */
    private static JsonObject pit(String text, long goodsTag, long smartTag) {
        return JsonParser.parseString(String.format("{\"sentenceText\":\"%s\",\"oralMaterialInfo\":{\"goodsTags\":[%s],"
                + "\"smartTagList\":[%s],\"bgmLevel\":0}}", text, goodsTag > 0 ? "{\"id\":" + goodsTag + "}" : "",
                smartTag > 0 ? "{\"id\":" + smartTag + "}" : "")).getAsJsonObject();
    }

    @Test
    void oralScriptFromTemplatePits() throws Exception {
        // scriptId 123 and orderId 77 give the file-name prefix 123_77_ checked below, and
        // scriptVersion must be present, as the -4 case further down shows.
        JsonObject request = JsonParser.parseString("{\"scriptId\":123,\"scriptVersion\":2,\"order\":{\"widthHeightRatio\":\"9:16\"},"
                + "\"strategy\":{\"orderId\":77,\"audioType\":\"original\",\"videoDurationType\":[10,60]}}").getAsJsonObject();
        JsonArray pits = new JsonArray();
        pits.add(pit("开场", 11, 0));
        pits.add(pit("卖点", 12, 0));
        pits.add(pit("收尾", 0, 31));
        request.add("scriptInfo", pits);

        // The answer is passed as the assertion message so that a wrong resultCode prints the
        // whole response.
        JsonObject answer = execute("cmp2_oral_template", request);
        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        assertEquals(1, answer.get("resultCnt").getAsLong());
        String url = answer.getAsJsonArray("ossPath").get(0).getAsString();
        // For example, a URL ending in /123_77_ followed by any suffix passes, provided it also
        // starts with SCRIPT_DIR.
        assertTrue(url.startsWith(SCRIPT_DIR) && url.substring(url.lastIndexOf('/') + 1).startsWith("123_77_"), url);
        JsonArray script = uploaded(url);
        // The file in storage must equal scriptDetails in the answer, so either one can be read
        // for the segment checks.
        assertEquals(answer.getAsJsonArray("scriptDetails"), script);

        // Pit 1 takes the most relevant segment; pits 2 and 3 take the ones the consistency model
        // scores closest to the sentence before them, over segments ranked higher by the search.
        List<Long> ids = new ArrayList<>();
        long duration = 0;
        // Collects the segment ids in pit order and sums their durations.
        for (JsonElement one : script) {
            JsonObject info = one.getAsJsonObject().getAsJsonObject("oralMaterialInfo");
            ids.add(info.get("segmentId").getAsLong());
            duration += info.get("duration").getAsLong();
        }
        assertEquals(List.of(1101L, 1202L, 1301L), ids);
        // The three chosen segments' durations add up to 11500.
        assertEquals(11500, duration);
        JsonObject first = script.get(0).getAsJsonObject().getAsJsonObject("oralMaterialInfo");
        // The planner fills in the first pit: bgmLevel goes from the request's 0 to 2, needCut is
        // set with crop bounds 50 and 1329, the ASR text is attached, and goods tag 11 from pit 1
        // is kept.
        assertEquals(2, first.get("bgmLevel").getAsInt());
        assertTrue(first.get("needCut").getAsBoolean());
        assertEquals(50, first.get("leftCeilingY").getAsInt());
        assertEquals(1329, first.get("rightFloorY").getAsInt());
        assertEquals("这条连衣裙的面料很柔软", first.get("asrContent").getAsString());
        assertEquals(11, first.getAsJsonArray("goodsTags").get(0).getAsJsonObject().get("id").getAsLong());

        // Without a script version there is no seed, so no entity to search for.
        JsonObject noVersion = request.deepCopy();
        noVersion.remove("scriptVersion");
        assertEquals("-4", execute("cmp2_oral_template", noVersion).get("resultCode").getAsString());
        // A script without pits gives no entity to search for.
        request.add("scriptInfo", new JsonArray());
        // request itself is changed here, since this is its last use.
        assertEquals("-4", execute("cmp2_oral_template", request).get("resultCode").getAsString());
    }

    @Test
    void oralScriptsFromSellingPoints() throws Exception {
        // resultCount 3 asks for three scripts. maxDuration 15 shows up below as a cap of 15000 on
        // each script's summed segment durations.
        JsonObject request = JsonParser.parseString("{\"orderId\":78,\"widthHeightRatio\":\"9:16\",\"resultCount\":3,"
                + "\"minDuration\":5,\"maxDuration\":15,\"sellingPoints\":["
                + "{\"sellingPointId\":501,\"goodsAttrsList\":[\"1001_20_300_0\",\"1001_21_310_0\"]},"
                + "{\"sellingPointId\":502,\"goodsAttrsList\":[\"1001_22_320_0\"]}]}").getAsJsonObject();
        // Both planner names must meet the same contract over the same request.
        for (String planner : List.of("cmp2_selling_points", "cmp2_selling_points_merged")) {
            JsonObject answer = execute(planner, request);
            assertEquals("200", answer.get("resultCode").getAsString(), planner + ": " + answer);
            JsonArray urls = answer.getAsJsonArray("ossPath");
            JsonArray durations = answer.getAsJsonArray("scriptDurationList");
            assertEquals(urls.size(), answer.get("resultCnt").getAsInt(), planner);
            assertEquals(urls.size(), durations.size(), planner);
            assertEquals(3, urls.size(), planner + ": " + answer);
            // Holds each script's set of segment ids, so that add at the end of the loop fails
            // when two scripts use the same segments.
            Set<Set<Long>> scripts = new HashSet<>();
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i).getAsString();
                assertTrue(url.startsWith(SCRIPT_DIR) && url.substring(url.lastIndexOf('/') + 1).startsWith("78_"), url);
                Set<Long> ids = new HashSet<>();
                long duration = 0;
                for (JsonElement one : uploaded(url)) {
                    JsonObject info = one.getAsJsonObject().getAsJsonObject("oralMaterialInfo");
                    // Set.add returns false on a repeated id, so no script may use one segment
                    // twice.
                    assertTrue(ids.add(info.get("segmentId").getAsLong()), planner + ": " + url);
                    duration += info.get("duration").getAsLong();
                    // Segment 2102 (2102 / 100 = 21) must carry a top crop of 50 in whichever
                    // script it appears.
                    if (info.get("segmentId").getAsLong() == 2102) {
                        assertEquals(50, info.get("leftCeilingY").getAsInt());
                    }
                }
                // scriptDurationList is parallel to ossPath: entry i must equal the summed
                // durations of the script at URL i.
                assertEquals(durations.get(i).getAsLong(), duration, planner + ": " + url);
                assertTrue(duration <= 15000, planner + ": " + duration);
                // every script says something of both selling points
                assertTrue(ids.stream().anyMatch(id -> id / 100 == 21) && ids.stream().anyMatch(id -> id / 100 == 22), planner + ": " + ids);
                assertTrue(scripts.add(ids), planner + ": " + ids);
            }

            // An order without selling points gives nothing to search for.
            JsonObject empty = request.deepCopy();
            empty.add("sellingPoints", new JsonArray());
            assertEquals("-4", execute(planner, empty).get("resultCode").getAsString(), planner);
            // A missing resultCount also gives -4, so the count is required rather than defaulted.
            JsonObject noCount = request.deepCopy();
            noCount.remove("resultCount");
            assertEquals("-4", execute(planner, noCount).get("resultCode").getAsString(), planner);
        }
    }
}
