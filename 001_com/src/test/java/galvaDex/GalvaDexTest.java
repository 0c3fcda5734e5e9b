/*
 * Runs the three galvaDex protocol generators on sample inputs and checks the JSON they produce.
 * Each test parses the generator's output with fastjson. The helpers flatten tracks and clips into
 * short strings, so one list comparison checks both content and order. The digital-human tests
 * read test.json and digital.json from the classpath. The AI-clothes test feeds an inline template
 * and parameter set and points the generator at a TTS server it starts on a free port and stops
 * afterwards.
 */
package galvaDex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garridor.localservers.TtsServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

/** The three galvaDex generators on the shipped sample (galvaDex/test.json, digital.json) and an inline AI-clothes input. */
class GalvaDexTest {

    /**
     * Reads a resource from the /galvaDex/ classpath folder as UTF-8 text. A missing resource
     * gives a null stream, so readAllBytes fails with a NullPointerException rather than returning
     * empty text.
     */
    private static String resource(String name) throws Exception {
        try (InputStream in = GalvaDexTest.class.getResourceAsStream("/galvaDex/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * One entry per track in output order, with "(hidden)" appended when hide is true;
     * getBooleanValue treats an absent hide as false.
     */
    private static List<String> trackTypes(JSONObject protocol) {
        return protocol.getJSONArray("tracks").stream()
                .map(t -> ((JSONObject) t).getString("trackType") + (((JSONObject) t).getBooleanValue("hide") ? "(hidden)" : ""))
                .collect(Collectors.toList());
    }

    /** "url startTime-endTime fromTime-toTime" of each child. */
    private static List<String> clips(JSONObject track) {
        // Uses get rather than getString for the times so they print as the stored numbers, for
        // example "a.webm 0-3000 0-3000".
        return track.getJSONArray("children").stream().map(c -> (JSONObject) c)
                .map(c -> c.getString("url") + " " + c.get("startTime") + "-" + c.get("endTime") + " " + c.get("fromTime") + "-" + c.get("toTime"))
                .collect(Collectors.toList());
    }

    @Test
    void digitalHumanProtocolRebuildsTheDigitalHumanLayers() throws Exception {
        JSONObject out = JSONObject.parseObject(DigitalHumanProtocolImpl.genDigitalHumanVideoProtocol(resource("test.json"), resource("digital.json")));

        // Five tracks in this order; the added digital-human track is the second of the two video
        // tracks.
        assertEquals(List.of("oralAudio", "video", "video", "pagCompose", "subtitle"), trackTypes(out));
        JSONArray tracks = out.getJSONArray("tracks");
        // the added tracks' ids differ from the movie's own
        assertEquals(tracks.size(), tracks.stream().map(t -> ((JSONObject) t).getInteger("trackId")).distinct().count());
        // The third track carries presenter_a as two back-to-back clips, each with its source
        // window equal to its timeline window.
        assertEquals(List.of("https://media.example/digital_man/presenter_a.webm 0-3000 0-3000",
                "https://media.example/digital_man/presenter_a.webm 3000-7000 3000-7000"), clips(tracks.getJSONObject(2)));
        // The pagCompose track's first child holds the second presenter as a compose layer rather
        // than as a video clip.
        JSONObject pag = tracks.getJSONObject(3).getJSONArray("children").getJSONObject(0);
        JSONObject compose = pag.getJSONArray("compose").getJSONObject(0);
        assertEquals("https://media.example/digital_man/presenter_b.webm", compose.getString("creativeMaterialProcessUrl"));
        // presenter_b's intercept window, 7000-12000, starts where presenter_a's last clip ends.
        assertEquals(List.of(7000, 12000), List.of(compose.getIntValue("gmtInterceptStart"), compose.getIntValue("gmtInterceptEnd")));
        assertEquals("https://media.example/pag/frame.pag", pag.getString("url"));
    }

    @Test
    void digitalHumanProtocolRejectsAProtocolWithoutDigitalHuman() {
        // A single visible video track whose only clip is marked as not a digital human; the
        // digital list passed with it is empty.
        String cmp = "{\"tracks\":[{\"hide\":false,\"trackType\":\"video\",\"children\":[{\"url\":\"a.webm\",\"webExtend\":{\"isDigitalHuman\":false}}]}]}";
        Exception e = assertThrows(Exception.class, () -> DigitalHumanProtocolImpl.genDigitalHumanVideoProtocol(cmp, "[]"));
        assertTrue(e.getMessage().contains("不是数字人协议"), e.getMessage());
    }

    @Test
    void continuousDigitalHumanGivesOneClipPerDigitalMan() throws Exception {
        JSONObject out = JSONObject.parseObject(ContinusDigitalHumanImpl.genDigitalHumanVideoProtocol(resource("test.json"), resource("digital.json")));

        // Six tracks: unlike the first generator's output, this one also holds a hidden video
        // track and a hidden pagCompose track.
        assertEquals(List.of("oralAudio", "video", "video", "video(hidden)", "pagCompose(hidden)", "subtitle"), trackTypes(out));
        JSONObject track = out.getJSONArray("tracks").getJSONObject(2);
        // One clip per digital man: presenter_a spans 0-7000 as a single clip, where the other
        // generator split it at 3000. presenter_b follows as a video clip instead of a compose
        // layer.
        assertEquals(List.of("https://media.example/digital_man/presenter_a.webm 0-7000 0-7000",
                "https://media.example/digital_man/presenter_b.webm 7000-12000 7000-12000"), clips(track));
        // The clip ids come out as strings, one per digital man, in timeline order.
        assertEquals(List.of("798", "799"), track.getJSONArray("children").stream().map(c -> ((JSONObject) c).getString("id")).collect(Collectors.toList()));
        JSONObject first = track.getJSONArray("children").getJSONObject(0);
        // The added clips are muted and sized 720 by 1280.
        assertTrue(first.getBooleanValue("muted"));
        assertEquals(List.of(720, 1280), List.of(first.getIntValue("width"), first.getIntValue("height")));
    }

    @Test
    void continuousDigitalHumanRejectsAnIdMissingFromTheOralTrack() {
        // The digital man claims two oral ids; the test expects s9 to match nothing on the
        // sample's oral track, which makes the whole call fail.
        String digital = "[{\"digitalManUrl\":\"a.webm\",\"relativeOralIds\":[\"s1\",\"s9\"]}]";
        Exception e = assertThrows(Exception.class, () -> ContinusDigitalHumanImpl.genDigitalHumanVideoProtocol(resource("test.json"), digital));
        assertTrue(e.getMessage().contains("relativeOralId不匹配"), e.getMessage());
    }

    /**
     * Template times are a thousand times finer than the output's milliseconds: duration 10000000
     * comes out as 10000 and gmtStuffStart 5000000 as 5000. Mark names give the role after "&":
     * three subtitle texts, two video layers, one placeholder video and one main image.
     */
    private static final String TEMPLATE = """
            {"basic":{"duration":10000000,"width":720,"height":960},"layer":[
             {"garridorType":"EdText","markName":"t_1&subtitles","gmtStuffStart":0,"gmtStuffEnd":5000000,"fontName":"Noto Sans","text":"t1"},
             {"garridorType":"EdText","markName":"t_2&subtitles","gmtStuffStart":5000000,"gmtStuffEnd":10000000,"text":"t2"},
             {"garridorType":"EdText","markName":"t_3&subtitles","gmtStuffStart":6000000,"gmtStuffEnd":8000000,"text":"t3"},
             {"garridorType":"EdVideo","markName":"v_1&video","gmtStuffStart":0,"gmtStuffEnd":4000000},
             {"garridorType":"EdVideo","markName":"v_2&video","gmtStuffStart":4000000,"gmtStuffEnd":6000000},
             {"garridorType":"EdVideo","markName":"v_3&placeholder","gmtStuffStart":6000000,"gmtStuffEnd":10000000},
             {"garridorType":"EdImage","markName":"i_1&mainImage","gmtStuffStart":0,"gmtStuffEnd":10000000}]}""";

    // The second title is voiced but empty: the generator skips it (no TTS call, no oral clip).
    private static final String PARAMS = """
            {"params":{"basicInfo":{"videoUniqueId":"vid-1","ossUrl":"https://b.example/vid-1.json"},"pag_oss_path":"https://b.example/t.pag","pag_info_oss_path":"https://b.example/t.json"},
             "images":[{"type":"mainItem","oss_path":"main.png"}],"videos":[{"oss_path":"a.mp4"}],"placeholder_videos":[{"oss_path":"p.mp4"}],
             "title_texts":[{"needTts":true,"text":"春装新款","speaker":"BV009","speechRate":0},{"needTts":true,"text":"","speaker":"BV009"},
                            {"needTts":true,"text":"轻薄透气舒适百搭","speaker":"BV009","speechRate":-500}],
             "bgm_audios":[{"oss_path":"bgm.wav"}]}""";

    @Test
    void aiClothesFillsTheTemplateAndVoicesTheTitles() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the port actually bound.
        HttpServer tts = TtsServer.start(0);
        JSONObject out;
        try {
            String url = "http://127.0.0.1:" + tts.getAddress().getPort() + "/api/realtime";
            out = JSONObject.parseObject(AiClothesProtocolImpl.genAiClothesVideoProtocol(url, PARAMS, TEMPLATE));
        } finally {
            // Stopping in finally frees the port even when the generator throws.
            tts.stop(0);
        }

        assertEquals(10000, out.getIntValue("duration"));
        // Three tracks: the filled template, the voiced titles and the background music.
        assertEquals(List.of("pagCompose", "oralAudio", "bgmAudio"), trackTypes(out));
        JSONArray tracks = out.getJSONArray("tracks");
        JSONObject pag = tracks.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("https://b.example/t.pag 0-10000 0-10000", clips(tracks.getJSONObject(0)).get(0));
        // Each compose layer flattens to markName, start, text, video url, intercept end and image
        // url; a field the layer lacks prints as null.
        List<String> layers = pag.getJSONArray("compose").stream().map(l -> (JSONObject) l)
                .map(l -> l.getString("markName") + " " + l.get("gmtStuffStart") + " " + l.getString("text") + " "
                        + l.getString("creativeMaterialProcessUrl") + " " + l.get("gmtInterceptEnd") + " " + l.getString("imageUrl"))
                .collect(Collectors.toList());
        // Worked values: v_1 runs from 0 to 4000000, so its intercept end is 4000. v_2 runs from
        // 4000000 to 6000000 and gets 2000, so gmtInterceptEnd holds the slot length, not its end.
        // Both video slots take the single a.mp4, the placeholder slot takes p.mp4 and the image
        // slot takes the mainItem image.
        assertEquals(List.of("t_1&subtitles 0 春装新款 null null null", "t_2&subtitles 5000  null null null",
                "t_3&subtitles 6000 轻薄透气舒适百搭 null null null", "v_1&video 0 null a.mp4 4000 null",
                "v_2&video 4000 null a.mp4 2000 null", "v_3&placeholder 6000 null p.mp4 4000 null",
                "i_1&mainImage 0 null null null main.png"), layers);

        // 4 characters at rate 0 take 1000 ms; 8 at rate -500 (half speed) take 4000 ms.
        JSONArray oral = tracks.getJSONObject(1).getJSONArray("children");
        // Drops the url and keeps the timeline and source windows: the second oral clip starts at
        // t_3's slot, 6000, with a source window from 0.
        assertEquals(List.of("0-1000 0-1000", "6000-10000 0-4000"), clips(tracks.getJSONObject(1)).stream()
                .map(c -> c.substring(c.indexOf(' ') + 1)).collect(Collectors.toList()));
        String audio = oral.getJSONObject(0).getString("url");
        // The audio key holds the request's videoUniqueId and ends in .mp3.
        assertTrue(audio.contains("/tts_audios/vid-1/") && audio.endsWith(".mp3"), audio);

        JSONObject bgm = tracks.getJSONObject(2).getJSONArray("children").getJSONObject(0);
        assertEquals("bgm.wav 0-10000 0-10000", clips(tracks.getJSONObject(2)).get(0));
        // The music volume is 0.7 during each oral clip (0-1000 and 6000-10000), and a full-length
        // entry at 1.0 carries fadeOut 2000.
        assertEquals(List.of("0.7 0-1000", "0.7 6000-10000", "1.0 0-10000 fadeOut 2000"), bgm.getJSONArray("fade").stream()
                .map(f -> (JSONObject) f)
                .map(f -> f.get("volume") + " " + f.get("startTime") + "-" + f.get("endTime") + (f.containsKey("fadeOut") ? " fadeOut " + f.get("fadeOut") : ""))
                .collect(Collectors.toList()));
    }
}
