/*
 * Exercises the picture-pit planners from script to finished protocol. uploadScripts writes three
 * variants of a script fixture to the bucket once, request builds a planner request that points at
 * one of them, and run executes a planner and requires resultCode 200. Answers carry URLs of a
 * video protocol (ossPath) and a draft (draftOssPath). read maps a URL back to its bucket key and
 * parses the object, and track and segmentIds take clips out of the protocol's typed tracks.
 * pictureVideo caches one full generation so the replacement test can reuse its protocol URL, and
 * bad requests must throw BizException with the BAD_REQUEST code.
 */
package com.garridor.algorithm.portal.cmp2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.garridor.algorithm.LocalProgram;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.common.util.exception.BizException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CMP2 picture-pit planners against the stand-ins: a three-sentence script (one original
 * sentence, two TTS sentences) read from the OSS stand-in, segments from the ES stand-in, music from
 * the material-service stand-in; the protocols and drafts are read back from the OSS stand-in.
 */
class PicturePlannersTest {
    private static final String BUCKET = "cmp2-video";
    /**
     * Objects in the bucket are addressed by this prefix in requests and answers, and read strips
     * exactly this many characters to get the key back.
     */
    private static final String URL_PREFIX = "https://" + BUCKET + ".127.0.0.1:19443/";
    /**
     * Set once in uploadScripts and shared by every test for writing fixtures and reading results.
     */
    private static OSS oss;
    private static JsonArray script;
    /**
     * Filled lazily by pictureVideo; stays null until the first call.
     */
    private static JsonObject pictureVideo;

    @BeforeAll
    static void uploadScripts() throws Exception {
        // The local program's context is obtained before the client is built and before any
        // planner runs; its return value is not used.
        LocalProgram.context();
        oss = new OSSClientBuilder().build("https://127.0.0.1:19443", "local-access-key", "local-access-secret");
        // getResourceAsStream returns null for a missing resource, in which case setup fails with
        // an exception instead of uploading anything.
        try (InputStream in = PicturePlannersTest.class.getResourceAsStream("/cmp2/picture_script.json")) {
            script = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        }
        // Three objects go up: the full script, a script holding only sentence 0, and a copy whose
        // sentence 1 has no candidateEmbeddingList.
        put("scripts/9001.json", script);
        JsonArray original = new JsonArray();
        original.add(script.get(0));
        put("scripts/9001_original.json", original);
        // deepCopy keeps the cached script unchanged while sentence 1 loses its candidates.
        JsonArray noCandidates = script.deepCopy();
        noCandidates.get(1).getAsJsonObject().remove("candidateEmbeddingList");
        put("scripts/9001_no_candidates.json", noCandidates);
    }

    private static void put(String key, JsonElement content) {
        // Stores the compact JSON text as UTF-8 bytes under the given key.
        oss.putObject(BUCKET, key, new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static JsonObject read(JsonElement url) throws Exception {
        // For example, URL_PREFIX + "scripts/9001.json" becomes the key "scripts/9001.json".
        try (InputStream in = oss.getObject(BUCKET, url.getAsString().substring(URL_PREFIX.length())).getObjectContent()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Only the script object, audioType and ratio vary between calls. Every other value is fixed,
     * and the tests depend on it: sentenceIndex 1, endVideoRequired [501], music tag 7101, one
     * 720x1280 picture with id 8801, and three caption types with their font sizes.
     */
    private static String request(String script, String audioType, String ratio) {
        return "{\"scriptInfoTypeUrl\": \"" + URL_PREFIX + "scripts/" + script + "\", \"scriptId\": 123, \"scriptVersion\": 2,"
                + " \"taskId\": 555, \"sentenceIndex\": 1,"
                + " \"strategy\": {\"orderId\": 9001, \"audioType\": \"" + audioType + "\", \"endVideoRequired\": [501]},"
                + " \"order\": {\"widthHeightRatio\": \"" + ratio + "\", \"musicRequired\": [7101],"
                + "  \"pictureRequired\": [{\"attrValueId\": 21232100926023, \"id\": 8801, \"imagePath\": \"" + URL_PREFIX
                + "order/8801.png\", \"width\": 720, \"height\": 1280, \"fileSubType\": \"png\"}],"
                + "  \"textRequired\": [{\"captionType\": \"Chinese\", \"fontSize\": 40}, {\"captionType\": \"English\","
                + " \"fontSize\": 36}, {\"captionType\": \"keyWord\", \"fontSize\": 44}]}}";
    }

    /**
     * Any answer other than 200 fails the calling test and prints the full answer.
     */
    private static JsonObject run(String planner, String request) {
        JsonObject answer = LocalProgram.plannerManager().execute(planner, request);
        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        return answer;
    }

    /**
     * Returns the children of the first track whose trackType matches, or an empty array when none
     * does, so callers see a count of 0 instead of a null.
     */
    private static JsonArray track(JsonObject protocol, String type) {
        for (JsonElement track : protocol.getAsJsonArray("tracks")) {
            if (type.equals(track.getAsJsonObject().get("trackType").getAsString())) {
                return track.getAsJsonObject().getAsJsonArray("children");
            }
        }
        return new JsonArray();
    }

    /**
     * Segment ids of the video track, in clip order.
     */
    private static List<Long> segmentIds(JsonObject protocol) {
        List<Long> ids = new ArrayList<>();
        track(protocol, "video").forEach(clip -> ids.add(clip.getAsJsonObject().get("segmentId").getAsLong()));
        return ids;
    }

    /**
     * synchronized so that only the first caller runs the planner. Later callers in any test
     * method get the same answer, and the replacement test refers to the very protocol this test
     * checked.
     */
    private static synchronized JsonObject pictureVideo() {
        if (pictureVideo == null) {
            pictureVideo = run("cmp2_picture_pit", request("9001.json", "nonOriginal", "9:16"));
        }
        return pictureVideo;
    }

    private static void assertBadRequest(String planner, String request) {
        // The planner must throw rather than return an error code, and the exception's message is
        // shown when the code differs.
        BizException e = assertThrows(BizException.class, () -> LocalProgram.plannerManager().execute(planner, request));
        assertEquals(ResultStatusEnum.BAD_REQUEST.getCode(), e.getCode(), e.getMessage());
    }

    @Test
    void pictureVideoWithOneEmbeddingSetPerSentence() throws Exception {
        JsonObject answer = pictureVideo();
        assertEquals(1, answer.get("resultCnt").getAsInt());
        JsonObject protocol = read(answer.getAsJsonArray("ossPath").get(0));
        // The protocol takes its 720x1280 size from the ordered picture, which matches the 9:16
        // ratio.
        assertEquals(720, protocol.get("width").getAsInt());
        assertEquals(1280, protocol.get("height").getAsInt());
        assertEquals(8000, protocol.get("duration").getAsInt());
        // The only 7101-tagged music that lasts 1.2 times the video.
        assertEquals("7001", track(protocol, "bgmAudio").get(0).getAsJsonObject().get("materialId").getAsString());
        // One oral audio clip per script sentence.
        assertEquals(3, track(protocol, "oralAudio").size());
        assertEquals("8801", track(protocol, "photo").get(0).getAsJsonObject().get("materialId").getAsString());
        // The oral segment, then one picture per pit: subtitles 3 and 4 share an embedding and make one pit,
        // whose untagged TTS item sets no goods-tag filter but whose end of video asks for smart tag 501.
        List<Long> ids = segmentIds(protocol);
        // The membership sets allow any of the equally valid picks for each picture pit, and the
        // HashSet size check forbids using one segment in two pits.
        assertEquals(4, ids.size(), ids.toString());
        assertEquals(7701L, ids.get(0));
        assertTrue(Set.of(101L, 102L).contains(ids.get(1)) && Set.of(101L, 102L, 103L).contains(ids.get(2))
                && Set.of(103L, 105L).contains(ids.get(3)) && new HashSet<>(ids).size() == 4, ids.toString());
        // Maps each subtitle text to its font class; a repeated text keeps the class of its last
        // occurrence.
        Map<String, String> fonts = new HashMap<>();
        for (JsonElement clip : track(protocol, "subtitle")) {
            clip.getAsJsonObject().getAsJsonArray("texts").forEach(t ->
                    fonts.put(t.getAsJsonObject().get("text").getAsString(), t.getAsJsonObject().get("fontClassify").getAsString()));
        }
        // The three caption types of the request map one to one: Chinese to NORMAL, English to
        // ENGLISH and keyWord to KEYWORD.
        assertEquals("NORMAL", fonts.get("好^"));
        assertEquals("ENGLISH", fonts.get("x"));
        assertEquals("KEYWORD", fonts.get("看"));
        JsonObject draft = read(answer.getAsJsonArray("draftOssPath").get(0));
        // Draft and protocol describe the same video, so their videoUniqueId values must match.
        assertEquals(protocol.get("videoUniqueId"), draft.getAsJsonObject("baseInfo").get("videoUniqueId"));

        // With only the original sentence and audioType original, the video is just oral segment
        // 7701, yet it still gets music 7001.
        JsonObject original = read(run("cmp2_picture_pit", request("9001_original.json", "original", "9:16"))
                .getAsJsonArray("ossPath").get(0));
        assertEquals(List.of(7701L), segmentIds(original));
        assertEquals("7001", track(original, "bgmAudio").get(0).getAsJsonObject().get("materialId").getAsString());

        // A 5:7 ratio is refused as a bad request instead of being rendered.
        assertBadRequest("cmp2_picture_pit", request("9001.json", "nonOriginal", "5:7"));
    }

    @Test
    void pictureVideoWithCandidateStrategies() throws Exception {
        JsonObject answer = run("cmp2_picture_pit_v2", request("9001.json", "nonOriginal", "9:16"));
        JsonObject protocol = read(answer.getAsJsonArray("ossPath").get(0));
        // Sentence 2: the one-pit strategy (best segment 101) beats the two-pit one (101, 102);
        // sentence 3: the best free 501-tagged segment.
        assertEquals(List.of(7701L, 101L, 103L), segmentIds(protocol));
        assertEquals(3, track(protocol, "oralAudio").size());
        assertEquals("7001", track(protocol, "bgmAudio").get(0).getAsJsonObject().get("materialId").getAsString());

        // Once sentence 1 has no candidateEmbeddingList, v2 refuses the request.
        assertBadRequest("cmp2_picture_pit_v2", request("9001_no_candidates.json", "nonOriginal", "9:16"));
    }

    @Test
    void draftsForTheCandidatesOfOneSentence() throws Exception {
        JsonObject answer = run("cmp2_picture_one_sentence", request("9001.json", "nonOriginal", "9:16"));
        // sentenceIndex 1 gives two candidate drafts for that single sentence.
        assertEquals(2, answer.get("resultCnt").getAsInt());
        Map<Integer, JsonObject> drafts = new HashMap<>();
        for (JsonElement url : answer.getAsJsonArray("draftOssPath")) {
            JsonObject draft = read(url);
            String key = url.getAsString();
            // Each draft's videoUniqueId is the last path segment of its own URL.
            assertEquals(key.substring(key.lastIndexOf('/') + 1), draft.getAsJsonObject("baseInfo").get("videoUniqueId").getAsString());
            // Drafts are keyed by their number of image segments, and the check below requires one
            // candidate with one segment and one with two.
            drafts.put(draft.getAsJsonArray("videoImageSegmentList").size(), draft);
        }
        assertEquals(Set.of(1, 2), drafts.keySet());
        for (JsonElement url : answer.getAsJsonArray("ossPath")) {
            JsonObject protocol = read(url);
            // Each protocol covers only the chosen sentence: 5000 long, with one oral audio clip.
            assertEquals(5000, protocol.get("duration").getAsInt());
            assertEquals(1, track(protocol, "oralAudio").size());
            List<Long> ids = segmentIds(protocol);
            assertTrue(Set.of(101L, 102L).contains(ids.get(0)) && new HashSet<>(ids).size() == ids.size(), ids.toString());
        }

        // replace rewrites only the exact text "\"sentenceIndex\": 1" as request formats it,
        // asking for sentence 3, which is refused.
        assertBadRequest("cmp2_picture_one_sentence", request("9001.json", "nonOriginal", "9:16").replace("\"sentenceIndex\": 1", "\"sentenceIndex\": 3"));
    }

    @Test
    void replacementCandidatesForOnePitOfAGeneratedVideo() {
        // Reuses the cached generation so that the pit being replaced exists in a stored protocol.
        String protocolUrl = pictureVideo().getAsJsonArray("ossPath").get(0).getAsString();
        // The stuff window 5500 to 8000 ends at the protocol's total duration of 8000.
        // requestSegmentId 105 is one of the two segments the last pit may hold, and the one match
        // expected is 103.
        String request = "{\"pitId\": 3, \"scriptInfoTypeUrl\": \"" + URL_PREFIX + "scripts/9001.json\", \"videoProtocolOssPath\": \""
                + protocolUrl + "\", \"gmtStuffStart\": 5500, \"gmtStuffEnd\": 8000, \"pageStart\": 0, \"pageSize\": 10,"
                + " \"orderId\": 9001, \"requestSegmentId\": 105, \"endVideoRequired\": [501]}";
        // The embedding of subtitle 4 overlaps most (goods attribute 1_20); the stuff ends the video (smart tag 501).
        JsonObject answer = run("cmp2_picture_replace", request);
        assertEquals(1, answer.get("matchedSegmentCount").getAsLong());
        assertEquals(103, answer.getAsJsonArray("matchedSegmentList").get(0).getAsJsonObject().get("segment_id").getAsLong());

        // The key is removed together with its trailing comma so the JSON stays valid, and without
        // a start time the request is refused.
        assertBadRequest("cmp2_picture_replace", request.replace("\"gmtStuffStart\": 5500,", ""));
    }

    @Test
    void mockPictureSegments() {
        JsonObject answer = run("cmp2_picture_mock", "{\"orderId\": 9001}");
        assertEquals(2, answer.get("resultCnt").getAsInt());
        // The mock answers a fixed orderId that differs from the 9001 sent.
        assertEquals(1234567890L, answer.get("orderId").getAsLong());
        assertEquals(2, answer.getAsJsonArray("segmentList").size());
    }
}
