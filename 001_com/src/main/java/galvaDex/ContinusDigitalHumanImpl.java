/*
 * Rewrites a movie protocol JSON so the digital-human picture is played by new video clips timed
 * to the narration. genDigitalHumanVideoProtocol scans every track for children whose webExtend
 * marks isDigitalHuman and hides those tracks. For each entry of the digital-man list, getMinMax
 * finds the span covered by that entry's oralAudio clips. A new video track is built with one clip
 * per entry and inserted before the first hidden track. Two static counters, reset on each call,
 * supply the new track and clip ids.
 */
package galvaDex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 生成数字人视频协议
 */
public class ContinusDigitalHumanImpl {

    private static final Logger log = LoggerFactory.getLogger(ContinusDigitalHumanImpl.class);

    /**
     * layer唯一值生成
     */
    private static int layerIndex = 0;

    /**
     * layer唯一值生成
     */
    private static int getIncreaseIndex() {
        // Post-increment returns the current value and then advances it.
        // genDigitalHumanVideoProtocol resets the counter to 798 on every call.
        return layerIndex++;
    }

    /**
     * track唯一值生成
     */
    private static int trackIndex = 0;

    /**
     * track唯一值生成
     */
    private static int getTrackIncreaseIndex() {
        // Same post-increment scheme as the layer counter; each protocol call resets it to 798 and
        // draws from it once, so the new track always gets trackId 798.
        return trackIndex++;
    }

    /**
     * 计算所有的relativeOralId中的最大值和最小值
     *
     * @throws Exception
     */
    private static JSONObject getMinMax(JSONObject videoJson, JSONObject digitalMan) throws Exception {
        try {
            JSONObject dstObj = new JSONObject();
            // maxValue collects the smallest startTime and minValue the largest endTime of the
            // matched clips; each starts at the opposite integer extreme so the first match
            // replaces it.
            int maxValue = Integer.MAX_VALUE;
            int minValue = Integer.MIN_VALUE;
            // Counts every pairing of an oral clip with a listed id, so success needs this to end
            // equal to the number of listed ids.
            int findCount = 0;

            JSONArray relativeOralIds = digitalMan.getJSONArray("relativeOralIds");
            JSONArray trackList = videoJson.getJSONArray("tracks");
            for (int trackPos = 0; trackPos < trackList.size(); trackPos++) {
                JSONObject trackObj = trackList.getJSONObject(trackPos);

                // 找到口播轨道
                if (Objects.equals(trackObj.getString("trackType"), "oralAudio")) {
                    JSONArray childrenList = trackObj.getJSONArray("children");
                    for (int childPos = 0; childPos < childrenList.size(); childPos++) {
                        JSONObject children = childrenList.getJSONObject(childPos);
                        String relativeOralId = children.getString("relativeOralId");
                        // Each oral clip is compared against every listed id, so a clip whose id
                        // appears twice in the list counts twice.
                        for (int idPos = 0; idPos < relativeOralIds.size(); idPos++) {
                            String resId = relativeOralIds.getString(idPos);
                            if (Objects.equals(resId, relativeOralId)) {
                                int startTime = children.getIntValue("startTime");
                                int endTime = children.getIntValue("endTime");

                                // Example: ids A (0 to 8050) and B (8050 to 13200) leave maxValue
                                // 0 and minValue 13200, with findCount 2.
                                maxValue = Math.min(startTime, maxValue);
                                minValue = Math.max(endTime, minValue);
                                findCount++;
                            }
                        }
                    }
                }
            }

            // Throws when the match count differs from the list size or nothing matched; an empty
            // relativeOralIds list leaves minValue at MIN_VALUE and so also throws.
            if (findCount != relativeOralIds.size() || minValue == Integer.MIN_VALUE || minValue == Integer.MAX_VALUE) {
                throw new Exception("数字人和口播relativeOralId不匹配, 查看relativeOralIds的值是否在口播中都存在");
            }

            dstObj.put("minValue", minValue);
            dstObj.put("maxValue", maxValue);
            return dstObj;
        } catch (Exception e) {
            // The failure is logged and rethrown unchanged, so the caller's own catch logs it
            // again before passing it on.
            log.warn("DigitalHumanProtocolImpl getMinMax {}", e.getMessage());
            throw e;
        }
    }

    /**
     * 数字人指令生成
     */
    public static String genDigitalHumanVideoProtocol(String cmpStr, String digitalHumanStr) throws Exception {
        // Takes the movie protocol and a JSON array of digital-man entries, each with
        // digitalManUrl and relativeOralIds, and returns the rewritten protocol as a string.
        try {
            // 生成movie协议
            int firstDigitalIndex = -1;
            JSONObject humanWebExtend = null;
            JSONArray fixedBoundbox = null;
            boolean hasDigitalHuman = false;
            int digitalWidth = 0;
            int digitalHeight = 0;

            JSONObject videoJson = JSONObject.parseObject(cmpStr);
            JSONArray trackList = videoJson.getJSONArray("tracks");
            // 屏蔽数字人画面轨道
            for (int trackPos = 0; trackPos < trackList.size(); trackPos++) {
                JSONObject trackObj = trackList.getJSONObject(trackPos);
                JSONArray childrenList = trackObj.getJSONArray("children");
                for (int childPos = 0; childPos < childrenList.size(); childPos++) {
                    JSONObject children = childrenList.getJSONObject(childPos);
                    if (children.containsKey("webExtend")) {
                        JSONObject webExtend = children.getJSONObject("webExtend");
                        // Only an empty webExtend is skipped here; a non-empty one without
                        // isDigitalHuman reaches getBooleanValue, which yields false for a missing
                        // key, so it is passed over too.
                        if (webExtend.isEmpty() && !webExtend.containsKey("isDigitalHuman")) {
                            continue;
                        }

                        boolean isDigitalHumanTrack = webExtend.getBooleanValue("isDigitalHuman");
                        if (isDigitalHumanTrack) {
                            // The whole track is hidden, not just the child, and it stays in the
                            // output with hide set.
                            trackObj.put("hide", true);
                            // Width, height and fixedBoundbox are overwritten by each
                            // digital-human child found, so the last one in scan order supplies
                            // them to all new clips.
                            digitalWidth = children.getIntValue("width");
                            digitalHeight = children.getIntValue("height");
                            fixedBoundbox = children.getJSONArray("fixedBoundbox");

                            // Records the first track holding a digital human; the new track is
                            // inserted at this position.
                            if (firstDigitalIndex < 0) {
                                firstDigitalIndex = trackPos;
                            }

                            hasDigitalHuman = true;
                            humanWebExtend = webExtend;
                        }
                    }
                }
            }

            // A protocol with no child marked isDigitalHuman true is rejected before any new track
            // is built.
            if (!hasDigitalHuman) {
                throw new Exception("不是数字人协议, 查看webExtend是否存在isDigitalHuman且为true");
            }

            JSONObject videoTrack = new JSONObject();
            videoTrack.put("hide", false);
            videoTrack.put("trackType", "video");
            // 给新增的track track id 从798开始递增; the children's layer ids likewise, once per call.
            layerIndex = 798;
            trackIndex = 798;
            videoTrack.put("trackId", getTrackIncreaseIndex());

            JSONArray childrenList = new JSONArray();
            // Each entry of the digital-man array becomes one clip, in array order.
            JSONArray digitalManList = JSONArray.parseArray(digitalHumanStr);
            for (int manPos = 0; manPos < digitalManList.size(); manPos++) {
                JSONObject digitalMan = digitalManList.getJSONObject(manPos);

                // 取relativeOralId的最大值和最小值
                JSONObject minMax = getMinMax(videoJson, digitalMan);
                // endTime takes the latest end and startTime the earliest start, so the clip
                // covers all of the entry's narration; with A and B above it runs 0 to 13200, and
                // fromTime and toTime repeat those values.
                int endTime = minMax.getIntValue("minValue");
                int startTime = minMax.getIntValue("maxValue");

                JSONObject children = new JSONObject();
                children.put("scaleMode", 2);
                children.put("format", "video");
                children.put("playRate", 1.0);
                children.put("url", digitalMan.getString("digitalManUrl"));
                children.put("fromTime", startTime);  // 数字人在画面上的可移动范围startTime
                children.put("startTime", startTime); // 数字人在画面上的可移动范围startTime
                children.put("toTime", endTime);      // 数字人在画面上的可移动范围endTime
                children.put("endTime", endTime);     // 数字人在画面上的可移动范围endTime
                // Children take "798", "799", ... in list order.
                children.put("id", String.valueOf(getIncreaseIndex()));
                children.put("muted", true);
                children.put("width", digitalWidth);
                children.put("height", digitalHeight);
                // webExtend is re-parsed for each clip so every clip holds its own copy, whereas
                // the same fixedBoundbox array is put into every clip.
                children.put("webExtend", JSONObject.parseObject(humanWebExtend.toString()));
                children.put("fixedBoundbox", fixedBoundbox);

                childrenList.add(children);
            }
            videoTrack.put("children", childrenList);

            // Inserting at firstDigitalIndex pushes that track and all later ones down one place,
            // so the new track sits just before the first hidden digital-human track.
            trackList.add(firstDigitalIndex, videoTrack);

            // The hidden tracks are still present in the returned JSON.
            return videoJson.toString();
        } catch (Exception e) {
            log.warn("DigitalHumanProtocolImpl genDigitalHumanVideoProtocol {}", e.getMessage());
            throw e;
        }
    }


    /**
     * Sample run on an inline protocol whose second track holds the digital-human child, printing
     * the rewritten protocol.
     */
    public static void main(String[] args) throws Exception {
        String digitalMan = "[{\"digitalManUrl\":\"我是需要替换的数字人.webm\",\"relativeOralIds\":[\"pag1_1\",\"pag1_2\",,\"pag1_3\"]}]";
        String cmpStr = "{\"duration\":28350,\"width\":720,\"fps\":25,\"version\":\"2.0.0\",\"videoUniqueId\":\"28033032813011000_110_trace_28033032813011000_110_0\",\"tracks\":[{\"hide\":false,\"trackType\":\"oralAudio\",\"children\":[{\"format\":\"oral\",\"relativeOralId\":\"pag1_1\",\"title\":\"专门为青年设计的棉材质，采用纯净的白色作为主色调，能够给人一种干净利落的视觉感受\",\"url\":\"https://audio-store.example/qianniu/tts_audios/20230328/6bbc0210cd6311ed88884db87a6da410_0_0328_2024.mp3\",\"playRate\":1,\"duration\":8050,\"volume\":1,\"audioSpeaker\":\"zh_female_qingxin\",\"fromTime\":0,\"startTime\":0,\"endTime\":8050,\"id\":\"2\",\"muted\":false,\"toTime\":8050},{\"format\":\"oral\",\"relativeOralId\":\"pag1_2\",\"title\":\"同时，它还拥有多种颜色可供选择，满足不同的审美需求\",\"url\":\"https://audio-store.example/qianniu/tts_audios/20230328/6bbc07b0cd6311ed88884db87a6da410_1_0328_2024.mp3\",\"playRate\":1,\"duration\":5150,\"volume\":1,\"audioSpeaker\":\"zh_female_qingxin\",\"fromTime\":0,\"startTime\":8050,\"endTime\":13200,\"id\":\"5\",\"muted\":false,\"toTime\":5150},{\"format\":\"oral\",\"relativeOralId\":\"pag1_3\",\"title\":\"除此之外，还有着精致的logo标识点缀，彰显出品牌的精湛工艺，从而增添了更多的美观性，其次加上经过专业的测试，可以让你在否使用时更加方便，适合-年夏季的女性\",\"url\":\"https://audio-store.example/qianniu/tts_audios/20230328/6bbc1a3ecd6311ed88884db87a6da410_2_0328_2024.mp3\",\"playRate\":1,\"duration\":15150,\"volume\":1,\"audioSpeaker\":\"zh_female_qingxin\",\"fromTime\":0,\"startTime\":13200,\"endTime\":28350,\"id\":\"8\",\"muted\":false,\"toTime\":15150}],\"trackId\":1},{\"hide\":false,\"trackType\":\"video\",\"children\":[{\"scaleMode\":\"2\",\"format\":\"image\",\"playRate\":1,\"url\":\"https://media-store.example/test/webm/digital_man.webm\",\"alpha\":1,\"fromTime\":0,\"startTime\":0,\"endTime\":2440,\"id\":\"2\",\"muted\":false,\"toTime\":2440,\"needCut\":0,\"resourceMode\":\"\",\"width\":1088,\"height\":960,\"webExtend\":{\"isDigitalHuman\":true},\"fixedBoundbox\":[0,0,720,1280]}]},{\"hide\":false,\"trackType\":\"video\",\"children\":[{\"scaleMode\":\"2\",\"format\":\"image\",\"playRate\":1,\"url\":\"https://media-store.example/test/webm/digital_man.webm\",\"alpha\":1,\"fromTime\":0,\"startTime\":0,\"endTime\":2440,\"id\":\"2\",\"muted\":false,\"toTime\":2440,\"needCut\":0,\"resourceMode\":\"\",\"width\":1088,\"height\":960,\"webExtend\":{\"words\":{}},\"fixedBoundbox\":[0,0,720,1280]}]}],\"height\":540}";
        String jsonStr = genDigitalHumanVideoProtocol(cmpStr, digitalMan);

        System.out.println(jsonStr);
    }
}
