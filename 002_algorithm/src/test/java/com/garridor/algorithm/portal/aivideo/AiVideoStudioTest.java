/*
 * Drives the AI video planners (oral mixed cut, PAG template and clothes protocol) end to end
 * through the local program. The tests seed inputs in a local OSS endpoint and read the stored
 * protocol and draft JSON back by URL. start must run first: it builds the program context and the
 * one OSS client that oralRequest, pagRequest, byPit and read all use. Each request builder
 * uploads the input files it points to before returning, and baseRequest adds the fields that oral
 * and PAG runs share. Assertions pin counts, durations, segment choice, track layout, transitions,
 * the digital human output, the cached access token, and code 400 for refused input.
 */
package com.garridor.algorithm.portal.aivideo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.garridor.algorithm.LocalProgram;
import com.garridor.common.client.redis.RedisCache;
import com.garridor.common.util.exception.BizException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The three AI video studio planners through the program, against the stand-ins (OSS, material service, TTS, digital human, Redis). */
class AiVideoStudioTest {
    private static final String OSS = "https://127.0.0.1:19443";
    private static final String INPUT_BUCKET = "ai-video-input";
    /**
     * Set once in start and shared by every helper that uploads or reads objects, so no test may
     * run before start.
     */
    private static OSS oss;

    @BeforeAll
    static void start() {
        // Called for its effect of building the program context before any planner runs; the same
        // context later supplies the RedisCache bean.
        LocalProgram.context();
        oss = new OSSClientBuilder().build(OSS, "local-access-key", "local-access-secret");
    }

    @Test
    void oralMixedCutStoresOneProtocolAndDraftPerPitWithTagsTransitionsAndDigitalHuman() throws Exception {
        // 2450 ms at 8 kHz is 19600 data bytes; the same array is hashed at the end to show this
        // audio was passed to the digital human.
        byte[] firstAudio = wav(2450);
        oss.putObject("ai-video-tts", "pit0_s0.wav", new ByteArrayInputStream(firstAudio));
        // The 3:4 ratio is accepted here; the refusal test reuses this builder with 5:4.
        JsonObject request = oralRequest("3:4");

        JsonObject answer = LocalProgram.plannerManager().execute("ai_video_oral_mixed_cut", request.toString());

        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        // Three pits give three protocols and three drafts, one of each per pit.
        assertEquals(3, answer.get("protocolCount").getAsInt());
        assertEquals(3, answer.get("draftCount").getAsInt());
        assertEquals("[true,false,false]", answer.get("useDigitalHuman").toString()); // the first audio of pits 1 and 2 does not exist
        // Only the set of values is compared, so it proves indices 0, 1 and 2 each appear, and the
        // next line ties the keys to the stored URLs.
        assertEquals(Set.of(0, 1, 2), answer.getAsJsonObject("videoProtocolOssPath2indexMap").entrySet().stream()
                .map(e -> e.getValue().getAsInt()).collect(Collectors.toSet()));
        // the index map names the protocols where they are stored
        assertEquals(urls(answer.getAsJsonArray("protocolOssPathList")), answer.getAsJsonObject("videoProtocolOssPath2indexMap").keySet());
        // Both maps are keyed by pit, so drafts.get(n) and protocols.get(n) describe the same pit.
        Map<Integer, JsonObject> drafts = byPit(answer.getAsJsonArray("draftOssPathList"));
        Map<Integer, JsonObject> protocols = byPit(answer.getAsJsonArray("protocolOssPathList"));
        // Durations differ per pit, 13120 ms for pit 0 against 12500 ms for pit 1.
        assertEquals(13120, drafts.get(0).getAsJsonObject("baseInfo").get("duration").getAsLong());
        assertEquals(12500, drafts.get(1).getAsJsonObject("baseInfo").get("duration").getAsLong());

        for (int pit = 0; pit < 3; pit++) {
            // This local segments shadows nothing; the name is reused after the loop for pit 0's
            // list.
            JsonArray segments = drafts.get(pit).getAsJsonArray("videoImageSegmentList");
            // the bad-label picture 104 is never used
            segments.forEach(s -> assertNotEquals("104", s.getAsJsonObject().get("materialId").getAsString()));
            // every subtitle layer has its font size, the second of a sentence too
            protocols.get(pit).getAsJsonArray("tracks").asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(t -> "subtitle".equals(t.get("trackType").getAsString()))
                    .flatMap(t -> t.getAsJsonArray("children").asList().stream())
                    .forEach(c -> assertTrue(c.getAsJsonObject().has("fontSize"), c.toString()));
            // the draft's transition reaches the touching pictures of the protocol's main video track
            String transition = drafts.get(pit).getAsJsonArray("transitions").get(0).getAsJsonObject().get("name").getAsString();
            // Track index 2 is taken as the main video track here, and index 3 holds the digital
            // human clip checked later.
            JsonArray mainTrack = protocols.get(pit).getAsJsonArray("tracks").get(2).getAsJsonObject().getAsJsonArray("children");
            // At least one image child must carry a transitionIn whose name equals the draft's
            // first transition.
            assertTrue(mainTrack.asList().stream().map(JsonElement::getAsJsonObject).anyMatch(c -> "image".equals(c.get("format").getAsString())
                    && c.has("transitionIn") && transition.equals(c.getAsJsonObject("transitionIn").get("name").getAsString())), mainTrack.toString());
        }
        // the first sentence of pit 0 is tagged 1001_20_300: its segment is the tagged 9001, not the better-fitting 9002
        assertEquals("9001", drafts.get(0).getAsJsonArray("videoImageSegmentList").get(0).getAsJsonObject().get("segmentId").getAsString());
        // Without a tag pinning it, pit 1's first sentence takes 9002.
        assertEquals("9002", drafts.get(1).getAsJsonArray("videoImageSegmentList").get(0).getAsJsonObject().get("segmentId").getAsString());
        // pit 2 (picture, video, picture, picture): the touching pictures after the video carry the transition too
        assertEquals(List.of("image 0-6000", "video 6000-9200", "image 9200-12700 in", "image 12700-16200 out"),
                protocols.get(2).getAsJsonArray("tracks").get(2).getAsJsonObject().getAsJsonArray("children").asList().stream().map(e -> {
                    // Each child is rendered as "format start-end" plus " in" or " out" flags;
                    // every start equals the previous end, so the track has no gaps.
                    JsonObject c = e.getAsJsonObject();
                    // For pit 2 the transition spans the 12700 ms boundary: the image ending there
                    // has transitionIn, and the one starting there has transitionOut.
                    return c.get("format").getAsString() + " " + c.get("startTime") + "-" + c.get("endTime")
                            + (c.has("transitionIn") ? " in" : "") + (c.has("transitionOut") ? " out" : "");
                }).collect(Collectors.toList()));

        // digital human of pit 0: made by the stand-in from the 2450 ms audio, downloaded and stored in OSS
        JsonArray segments = drafts.get(0).getAsJsonArray("videoImageSegmentList");
        // The digital human segment is appended as the last segment of pit 0.
        JsonObject human = segments.get(segments.size() - 1).getAsJsonObject();
        assertTrue(human.get("isDigitalHuman").getAsBoolean());
        assertEquals(2450, human.get("duration").getAsLong());
        // The clip is portrait, 1080 wide and 1920 high.
        assertEquals(List.of(1080L, 1920L), List.of(human.get("width").getAsLong(), human.get("height").getAsLong()));
        String humanUrl = human.get("url").getAsString();
        // The stored clip lives in bucket ai-video-digital-human under the
        // ai_video_studio/digital_human/ key prefix.
        assertTrue(humanUrl.startsWith("https://ai-video-digital-human.127.0.0.1:19443/ai_video_studio/digital_human/"), humanUrl);
        // The same URL replaces the audio path of pit 0's first oral subtitle.
        assertEquals(humanUrl, drafts.get(0).getAsJsonArray("oralSubtitleList").get(0).getAsJsonObject().get("audio_oss_path").getAsString());
        String video = new String(read(humanUrl), StandardCharsets.UTF_8);
        // The generated video's text ends with its duration, size and the lowercase hex MD5 of the
        // input audio, so matching it shows firstAudio itself was used.
        assertTrue(video.endsWith("2450 ms, 1080x1920, audio md5 " + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(firstAudio))), video);
        assertEquals(humanUrl, protocols.get(0).getAsJsonArray("tracks").get(3).getAsJsonObject()
                .getAsJsonArray("children").get(0).getAsJsonObject().get("url").getAsString());
        // Pit 1 had no first audio, so its draft records useDigitalHuman as false.
        assertFalse(drafts.get(1).getAsJsonObject("baseInfo").get("useDigitalHuman").getAsBoolean());
        // the access token is cached in Redis for about two hours
        JsonObject token = JsonParser.parseString(LocalProgram.context().getBean(RedisCache.class).get("GUIYU_ACCESS_TOKEN")).getAsJsonObject();
        // 7,000,000 ms is 7000 s, or 1 h 56 min 40 s after the stored timestamp.
        assertEquals(token.get("timestamp").getAsLong() + 7_000_000, token.get("expiresIn").getAsLong());
    }

    @Test
    void oralMixedCutRefusesAnUnknownRatio() {
        // An unknown ratio escapes from execute as a BizException rather than coming back as a
        // result code in the answer.
        BizException e = assertThrows(BizException.class,
                () -> LocalProgram.plannerManager().execute("ai_video_oral_mixed_cut", oralRequest("5:4").toString()));
        assertEquals(400, e.getCode());
    }

    @Test
    void pagTemplateFillsLayersByLabelAndRatioAndPicksMusicFromTheMaterialService() throws Exception {
        // The request carries its own default.mp3, but the assertions below expect the material
        // service's track instead.
        JsonObject answer = LocalProgram.plannerManager().execute("ai_video_pag_template", pagRequest(true).toString());

        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        assertEquals(1, answer.get("protocolCount").getAsInt());
        // As in the oral test, every stored protocol URL must appear as a key of the index map.
        assertEquals(urls(answer.getAsJsonArray("protocolOssPathList")), answer.getAsJsonObject("videoProtocolOssPath2indexMap").keySet());
        JsonObject protocol = JsonParser.parseString(new String(read(answer.getAsJsonArray("protocolOssPathList").get(0).getAsString()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject draft = JsonParser.parseString(new String(read(answer.getAsJsonArray("draftOssPathList").get(0).getAsString()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Maps each filled layer's paddingId to its URL, with the intercept window appended for
        // cut video layers.
        Map<Integer, String> filled = new HashMap<>();
        protocol.getAsJsonArray("tracks").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject()
                .getAsJsonArray("compose").forEach(l -> {
                    JsonObject layer = l.getAsJsonObject();
                    // imageUrl wins over creativeMaterialProcessUrl; layers with neither give null
                    // and are left out, so text layers do not appear.
                    JsonElement url = layer.has("imageUrl") ? layer.get("imageUrl") : layer.get("creativeMaterialProcessUrl");
                    if (url != null) {
                        filled.put(layer.get("paddingId").getAsInt(), url.getAsString()
                                + (layer.has("gmtInterceptEnd") ? " " + layer.get("gmtInterceptStart") + "-" + layer.get("gmtInterceptEnd") : ""));
                    }
                });
        // v_1&product prefers the labelled segment 9001; v_2 takes the best-fitting 9002; both i_1 layers the square picture
        assertEquals(Map.of(501, "https://media.127.0.0.1/video/201.mp4 0-2500", 502, "https://media.127.0.0.1/picture/103.jpg",
                503, "https://media.127.0.0.1/video/202.mp4 1000-3600", 504, "https://media.127.0.0.1/picture/103.jpg"), filled);
        // Track 1 holds the music, which runs to 10000 ms.
        JsonObject music = protocol.getAsJsonArray("tracks").get(1).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject();
        assertEquals("https://127.0.0.1:19443/material/bgm/summer-breeze.mp3", music.get("url").getAsString());
        assertEquals(10000, music.get("endTime").getAsInt());
        // The draft names the service's track, Summer Breeze, not the request's "default" entry.
        assertEquals("Summer Breeze", draft.getAsJsonArray("bgm_audios").get(0).getAsJsonObject().get("text").getAsString());
        // Four image_video entries match the four filled layers 501 to 504.
        assertEquals(4, draft.getAsJsonArray("image_video").size());
        // the stored draft names where it and its protocol are
        JsonObject basicInfo = draft.getAsJsonObject("params").getAsJsonObject("basicInfo");
        // The draft stored in OSS records its own URL as ossDraftPath and its protocol's URL as
        // ossUrl.
        assertEquals(List.of(answer.getAsJsonArray("protocolOssPathList").get(0).getAsString(), answer.getAsJsonArray("draftOssPathList").get(0).getAsString()),
                List.of(basicInfo.get("ossUrl").getAsString(), basicInfo.get("ossDraftPath").getAsString()));
    }

    @Test
    void pagTemplateRefusesAResultWithoutMusic() {
        // With bgm_audios empty the planner refuses with code 400.
        BizException e = assertThrows(BizException.class,
                () -> LocalProgram.plannerManager().execute("ai_video_pag_template", pagRequest(false).toString()));
        assertEquals(400, e.getCode());
    }

    @Test
    void aiClothesProtocolVoicesTitlesThroughTtsAndFillsTheTemplate() throws Exception {
        JsonObject request = new JsonObject();
        // paramStr and templateStr hold whole JSON documents as string properties, not as nested
        // objects.
        request.addProperty("paramStr", text("clothes_params.json"));
        request.addProperty("templateStr", text("clothes_template.json"));

        JsonObject answer = LocalProgram.plannerManager().execute("ai_clothes_protocol", request.toString());

        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        // Unlike the other planners, this one returns the protocol inline as a JSON string rather
        // than an OSS path.
        JsonObject protocol = JsonParser.parseString(answer.get("protocol").getAsString()).getAsJsonObject();
        assertEquals("PAGClothes", protocol.get("CSVersion").getAsString());
        assertEquals(9000, protocol.get("duration").getAsInt());
        JsonArray tracks = protocol.getAsJsonArray("tracks");
        // The three tracks must come in this fixed order, so the index-based lookups below rely on
        // it.
        assertEquals(List.of("pagCompose", "oralAudio", "bgmAudio"),
                tracks.asList().stream().map(t -> t.getAsJsonObject().get("trackType").getAsString()).collect(Collectors.toList()));
        Map<String, String> compose = new HashMap<>();
        tracks.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("compose").forEach(l -> {
            JsonObject layer = l.getAsJsonObject();
            // A layer's value is its imageUrl, else its creativeMaterialProcessUrl, else its text,
            // keyed by markName.
            String value = layer.has("imageUrl") ? layer.get("imageUrl").getAsString()
                    : layer.has("creativeMaterialProcessUrl") ? layer.get("creativeMaterialProcessUrl").getAsString() : layer.get("text").getAsString();
            compose.put(layer.get("markName").getAsString(), value);
        });
        assertEquals(Map.of("t_1&subtitles", "轻盈面料", "t_2&subtitles", "限时优惠", "t_3&subtitles", "显瘦又百搭",
                "i_1&mainImage", "https://media.127.0.0.1/clothes/main.png", "i_2&modelImage", "https://media.127.0.0.1/clothes/model.png",
                "v_1&video", "https://media.127.0.0.1/clothes/show.mp4", "v_2&placeholder", "https://media.127.0.0.1/clothes/empty_lens.mp4"), compose);
        // the voiced titles 0 and 2 are spoken from their text layer's start, for as long as the TTS stand-in says (250 ms a character)
        List<String> oral = new ArrayList<>();
        tracks.get(1).getAsJsonObject().getAsJsonArray("children").forEach(c -> {
            JsonObject clip = c.getAsJsonObject();
            // Every oral clip is a TTS audio URL under the tts_audios/clothes_001/ prefix.
            assertTrue(clip.get("url").getAsString().startsWith("http://127.0.0.1:18600/tts_audios/clothes_001/"), clip.toString());
            oral.add(clip.get("startTime").getAsInt() + "-" + clip.get("endTime").getAsInt());
        });
        // At 250 ms a character, 0-1000 is a 4-character title at the start, and 6000-7250 is a
        // 5-character title starting at 6000.
        assertEquals(List.of("0-1000", "6000-7250"), oral);
        JsonObject music = tracks.get(2).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject();
        // The music drops to 0.7 during each oral clip, and a 1.0 entry covers the whole 9000 ms.
        assertEquals("[0.7, 0-1000, 0.7, 6000-7250, 1.0, 0-9000]", music.getAsJsonArray("fade").asList().stream()
                .map(f -> f.getAsJsonObject().get("volume") + ", " + f.getAsJsonObject().get("startTime") + "-" + f.getAsJsonObject().get("endTime"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void aiClothesProtocolKeepsAPlainImageLayerWhenThereAreNoImages() throws Exception {
        JsonObject params = JsonParser.parseString(text("clothes_params.json")).getAsJsonObject();
        // With images emptied and the mark renamed from i_2&modelImage to i_2&image, the planner
        // must still succeed.
        params.add("images", new JsonArray());
        JsonObject request = new JsonObject();
        request.addProperty("paramStr", params.toString());
        request.addProperty("templateStr", text("clothes_template.json").replace("i_2&modelImage", "i_2&image"));

        JsonObject answer = LocalProgram.plannerManager().execute("ai_clothes_protocol", request.toString());

        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
    }

    @Test
    void aiClothesProtocolRefusesAMissingTemplate() {
        JsonObject request = new JsonObject();
        // No templateStr is given, which makes the planner answer with code 400.
        request.addProperty("paramStr", "{}");
        BizException e = assertThrows(BizException.class,
                () -> LocalProgram.plannerManager().execute("ai_clothes_protocol", request.toString()));
        assertEquals(400, e.getCode());
    }

    private static JsonObject oralRequest(String ratio) throws Exception {
        // The subtitles file is uploaded on each call, so the path set below always resolves
        // whichever test runs first.
        oss.putObject(INPUT_BUCKET, "oral/subtitles.json", new ByteArrayInputStream(text("oral_subtitles.json").getBytes(StandardCharsets.UTF_8)));
        JsonObject request = baseRequest("ORAL", ratio);
        // The path uses the bucket-as-host form that read and the planner resolve back to bucket
        // and key.
        request.addProperty("oralSubtitleResultOssPath", "https://" + INPUT_BUCKET + ".127.0.0.1:19443/oral/subtitles.json");
        request.add("usedResourceIdList", new JsonArray());
        // Requests a digital human, which is only produced where a pit's first audio exists in
        // OSS.
        request.addProperty("needDigitalHuman", true);
        request.add("itemCategory", JsonParser.parseString("[\"女装/女士精品\"]"));
        return request;
    }

    private static JsonObject pagRequest(boolean withMusic) throws Exception {
        // The PAG info is uploaded under the key that pag_info_oss_path names below.
        oss.putObject(INPUT_BUCKET, "pag/template_1.json", new ByteArrayInputStream(text("pag_info.json").getBytes(StandardCharsets.UTF_8)));
        // The ratio is fixed at 1:1, the one the square picture 103 fits.
        JsonObject request = baseRequest("PAG", "1:1");
        request.add("algJsonResult", JsonParser.parseString("{\"params\": {\"pag_oss_path\": \"https://media.127.0.0.1/pag/template_1.pag\","
                + "\"pag_info_oss_path\": \"https://" + INPUT_BUCKET + ".127.0.0.1:19443/pag/template_1.json\","
                + "\"basicInfo\": {\"templateId\": 2123312122557244}}, \"images\": [], \"title_texts\": [{\"text\": \"春季上新\"}],"
                + "\"bgm_audios\": " + (withMusic ? "[{\"text\": \"default\", \"oss_path\": \"https://media.127.0.0.1/bgm/default.mp3\"}]" : "[]") + "}"));
        return request;
    }

    private static JsonObject baseRequest(String videoType, String ratio) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("orderId", 12);
        request.addProperty("taskId", 34);
        // The time enters stored object names (orderId_taskId_index_millis), so each call writes
        // new keys.
        request.addProperty("currentTimeMillis", System.currentTimeMillis());
        request.addProperty("videoType", videoType);
        request.addProperty("widthHeightRatio", ratio);
        // Both oral and PAG runs pick from the same material list.
        request.add("materialList", JsonParser.parseString(text("materials.json")));
        return request;
    }

    /** Each stored object of the list, by the pit index in its name (orderId_taskId_index_millis.json). */
    private static Map<Integer, JsonObject> byPit(JsonArray urls) throws Exception {
        Map<Integer, JsonObject> objects = new HashMap<>();
        for (JsonElement url : urls) {
            // Splitting the file name on "_" puts the pit index at position 2, as in
            // "12_34_1_1700000000000.json", which gives 1.
            String[] name = url.getAsString().substring(url.getAsString().lastIndexOf('/') + 1).split("_");
            // A second object for the same pit would replace the first in the map.
            objects.put(Integer.valueOf(name[2]), JsonParser.parseString(new String(read(url.getAsString()), StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return objects;
    }

    private static Set<String> urls(JsonArray list) {
        // Collected as a set so comparisons ignore order and duplicates.
        return list.asList().stream().map(JsonElement::getAsString).collect(Collectors.toSet());
    }

    /** An object of the OSS stand-in by its URL https://bucket.127.0.0.1:19443/key. */
    private static byte[] read(String url) throws Exception {
        URL parsed = new URL(url);
        // The bucket is the host up to its first dot, so "ai-video-input.127.0.0.1" gives
        // "ai-video-input"; the key is the path without its leading slash.
        String bucket = parsed.getHost().substring(0, parsed.getHost().indexOf('.'));
        // try-with-resources closes the object stream once its bytes are read.
        try (InputStream in = oss.getObject(bucket, parsed.getPath().substring(1)).getObjectContent()) {
            return in.readAllBytes();
        }
    }

    private static String text(String name) throws Exception {
        // Resources come from the /aivideo/ folder on the test classpath; a missing one leaves in
        // null.
        try (InputStream in = AiVideoStudioTest.class.getResourceAsStream("/aivideo/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A silent 8 kHz 8-bit mono WAV of the given length. */
    private static byte[] wav(int ms) {
        // At 8000 samples a second and one byte per sample, each millisecond is 8 bytes.
        int samples = 8 * ms;
        // The canonical PCM header is 44 bytes, followed by the sample data.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: RIFF size (36 + data), fmt chunk size 16, PCM format 1, one channel,
        // 8000 Hz, 8000 bytes a second, block align 1, 8 bits, then the data size.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) {
            // For unsigned 8-bit PCM, 0x80 is the midpoint, so every sample is silence.
            wav.put((byte) 0x80);
        }
        return wav.array();
    }
}
