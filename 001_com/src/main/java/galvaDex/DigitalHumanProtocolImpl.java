/*
 * Rewrites a movie protocol JSON by replacing its digital-human layers with new tracks driven by a
 * digital-man list. genDigitalHumanVideoProtocol copies every child marked isDigitalHuman and
 * hides its track. It then fills a pagCompose track with pag layers that have a compose list, and
 * a video track with the other layers. Each copy is retimed and given the url of the entry whose
 * relativeOralIds holds its relativeOralId. Both tracks are inserted at the first digital-human
 * track position, then all hidden tracks are dropped, with track ids from a static counter reset
 * per call. The class also holds a continuity check over digital-human clips, a span helper over
 * oral clips, and a file reader feeding the sample run.
 */
package galvaDex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 生成数字人视频协议
 */
public class DigitalHumanProtocolImpl {

    private static final Logger log = LoggerFactory.getLogger(DigitalHumanProtocolImpl.class);

    /**
     * layer唯一值生成
     */
    private static int layerIndex = 0;

    /**
     * layer唯一值生成
     */
    private static int getIncreaseIndex() {
        // Post-increment: returns the current value and then advances the shared static counter.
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
        // Returns the current track id and advances; genDigitalHumanVideoProtocol resets it to 798
        // before drawing two ids.
        return trackIndex++;
    }

    /**
     * @description 判断数字人画面是否首尾连续
     */
    private static boolean isContinuousHumanVideo(JSONArray trackList) {

        // Collects copies of the digital-human children on tracks of type video, orders them by
        // startTime, and reports whether each clip ends exactly where the next begins.
        JSONArray allHumanList = new JSONArray();

        for (int trackPos = 0; trackPos < trackList.size(); trackPos++) {
            JSONObject trackObj = trackList.getJSONObject(trackPos);

            String trackType = trackObj.getString("trackType");

            if (Objects.equals(trackType, "video")) {
                JSONArray childrenList = trackObj.getJSONArray("children");
                for (int childPos = 0; childPos < childrenList.size(); childPos++) {
                    JSONObject children = childrenList.getJSONObject(childPos);
                    if (children.containsKey("webExtend")) {
                        JSONObject webExtend = children.getJSONObject("webExtend");

                        // A webExtend without the isDigitalHuman key is skipped; one holding false
                        // is read but not collected.
                        if (!webExtend.containsKey("isDigitalHuman")) {
                            continue;
                        }

                        boolean isDigitalHumanTrack = webExtend.getBooleanValue("isDigitalHuman");
                        if (isDigitalHumanTrack) {

                            // A re-parsed copy is stored, so sorting never reorders or touches the
                            // children inside the tracks.
                            allHumanList.add(JSONObject.parseObject(children.toJSONString()));

                        }
                    }
                }
            }
        }

        // Round-trips the array through a string to get a List of JSONObject that List.sort can
        // order.
        List<JSONObject> sortList = JSONArray.parseArray(allHumanList.toJSONString(), JSONObject.class);
        sortList.sort((o1, o2) -> {
            // startTime is compared as a double parsed from its string form, so numeric and
            // string-valued times sort the same way.
            double diff = Double.parseDouble(o1.get("startTime").toString()) - Double.parseDouble(o2.get("startTime").toString());
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        });

        // With zero or one clip the loop never runs and the result is true.
        for (int sortPos = 1; sortPos < sortList.size(); sortPos++) {
            JSONObject jsonObject = sortList.get(sortPos - 1);
            JSONObject nextObj = sortList.get(sortPos);

            float endTime = jsonObject.getFloatValue("endTime");
            float startTime = nextObj.getFloatValue("startTime");

            // Exact float equality: clips 0 to 2440 and 2440 to 5000 pass, while 0 to 2440 and
            // 2500 to 5000 return false at the first gap.
            if (endTime != startTime) {
                return false;
            }
        }

        return true;

    }

    /**
     * 计算所有的relativeOralId中的最大值和最小值
     *
     * @throws Exception
     */
    private static JSONObject getMinMax(JSONObject videoJson, JSONObject digitalMan) throws Exception {
        // 给新增的track track id 从798开始递增
        layerIndex = 798;
        // Both id counters are reset to 798 before the span is computed.
        trackIndex = 798;
        try {
            JSONObject dstObj = new JSONObject();
            // As in the loop below, maxValue ends as the earliest startTime and minValue as the
            // latest endTime among the oral clips whose relativeOralId is listed.
            int maxValue = Integer.MAX_VALUE;
            int minValue = Integer.MIN_VALUE;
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
                        for (int idPos = 0; idPos < relativeOralIds.size(); idPos++) {
                            String resId = relativeOralIds.getString(idPos);
                            if (Objects.equals(resId, relativeOralId)) {
                                int startTime = children.getIntValue("startTime");
                                int endTime = children.getIntValue("endTime");

                                maxValue = Math.min(startTime, maxValue);
                                minValue = Math.max(endTime, minValue);
                                findCount++;
                            }
                        }
                    }
                }
            }

            // Throws when the match count differs from the list size, including an empty list,
            // where nothing matches and both values keep their starting extremes.
            if (findCount != relativeOralIds.size() || minValue == Integer.MIN_VALUE || maxValue == Integer.MAX_VALUE) {
                throw new Exception("数字人和口播relativeOralId不匹配, 查看relativeOralIds的值是否在口播中都存在");
            }

            dstObj.put("minValue", minValue);
            dstObj.put("maxValue", maxValue);
            return dstObj;
        } catch (Exception e) {
            log.warn("DigitalHumanProtocolImpl getMinMax {}", e.getMessage());
            throw e;
        }
    }

    /**
     * 数字人指令生成
     */
    public static String genDigitalHumanVideoProtocol(String cmpStr, String digitalHumanStr) throws Exception {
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
            JSONArray humanLayerList = new JSONArray();
            for (int trackPos = 0; trackPos < trackList.size(); trackPos++) {
                JSONObject trackObj = trackList.getJSONObject(trackPos);
                JSONArray childrenList = trackObj.getJSONArray("children");
                for (int childPos = 0; childPos < childrenList.size(); childPos++) {
                    JSONObject children = childrenList.getJSONObject(childPos);
                    if (children.containsKey("webExtend")) {
                        JSONObject webExtend = children.getJSONObject("webExtend");

                        if (!webExtend.containsKey("isDigitalHuman")) {
                            continue;
                        }

                        boolean isDigitalHumanTrack = webExtend.getBooleanValue("isDigitalHuman");
                        if (isDigitalHumanTrack) {
                            // A snapshot is taken before the track is hidden, so later edits never
                            // reach the original child.
                            humanLayerList.add(JSONObject.parseObject(children.toJSONString()));

                            // The whole track is hidden, and at the end every hidden track is
                            // removed, together with any non-human children it carried.
                            trackObj.put("hide", true);
                            digitalWidth = children.getIntValue("width");
                            digitalHeight = children.getIntValue("height");
                            fixedBoundbox = children.getJSONArray("fixedBoundbox");

                            // The first track holding a digital human is where both new tracks are
                            // inserted.
                            if (firstDigitalIndex < 0) {
                                firstDigitalIndex = trackPos;
                            }

                            hasDigitalHuman = true;

                            // 取其中一层保存起来
                            humanWebExtend = webExtend;

                        }
                    }
                }
            }

            // A protocol with no child marked isDigitalHuman true is rejected.
            if (!hasDigitalHuman) {
                throw new Exception("不是数字人协议, 查看webExtend是否存在isDigitalHuman且为true");
            }

            JSONArray pagChildrenList = new JSONArray();
            JSONArray childrenList = new JSONArray();

            JSONArray digitalManList = JSONArray.parseArray(digitalHumanStr);
            for (int humanPos = 0; humanPos < humanLayerList.size(); humanPos++) {
                // Another copy is made per layer, so edits below never change the entry in
                // humanLayerList.
                JSONObject children = JSONObject.parseObject(humanLayerList.getJSONObject(humanPos).toJSONString());
                String relativeOralId = children.getString("relativeOralId");
                String format = children.getString("format");

                // Only a pag layer that also has a compose key goes to the pagCompose track; every
                // other digital-human layer becomes a plain video clip.
                if (Objects.equals(format, "pag") && children.containsKey("compose")) {

                    for (int manPos = 0; manPos < digitalManList.size(); manPos++) {
                        JSONObject digitalMan = digitalManList.getJSONObject(manPos);

                        JSONArray relativeOralIds = digitalMan.getJSONArray("relativeOralIds");
                        // A layer whose relativeOralId no entry lists yields no clip; one listed
                        // by two entries yields two clips, one per entry.
                        boolean contains = relativeOralIds.contains(relativeOralId);

                        if (!contains) {
                            continue;
                        }


                        // Only the first compose element is set, and it is overwritten for each
                        // matching entry; the re-parsed copy added below captures that entry's
                        // values. Example: a layer 0 to 2440 gets gmtInterceptStart 0 and
                        // gmtInterceptEnd 2440.
                        JSONArray composeList = children.getJSONArray("compose");
                        JSONObject compose = composeList.getJSONObject(0);
                        compose.put("creativeMaterialProcessUrl", digitalMan.getString("digitalManUrl"));
                        compose.put("gmtInterceptStart", children.get("startTime"));
                        compose.put("gmtInterceptEnd", children.get("endTime"));
                        pagChildrenList.add(JSONObject.parseObject(children.toJSONString()));
                    }

                } else {
                    for (int manPos = 0; manPos < digitalManList.size(); manPos++) {
                        JSONObject digitalMan = digitalManList.getJSONObject(manPos);

                        JSONArray relativeOralIds = digitalMan.getJSONArray("relativeOralIds");
                        boolean contains = relativeOralIds.contains(relativeOralId);

                        if (!contains) {
                            continue;
                        }

                        // The layer keeps its startTime and endTime; fromTime and toTime are set
                        // equal to them, the url becomes the entry's, and format is forced to
                        // video, while other fields such as webExtend carry over.
                        children.put("fromTime", children.get("startTime"));
                        children.put("toTime", children.get("endTime"));
                        children.put("url", digitalMan.getString("digitalManUrl"));
                        children.put("format", "video");
                        childrenList.add(JSONObject.parseObject(children.toString()));
                    }
                }
            }

            JSONObject pagVideoTrack = new JSONObject();
            pagVideoTrack.put("hide", false);
            pagVideoTrack.put("trackType", "pagCompose");
            // 给新增的track track id 从798开始递增. The counter is reset here, so each call
            // yields 798 and 799.
            trackIndex = 798;
            // The counter reset just above makes the pagCompose track draw its trackId first.
            pagVideoTrack.put("trackId", getTrackIncreaseIndex());
            pagVideoTrack.put("children", pagChildrenList);

            // Inserted at the first digital-human track position, ahead of that track.
            trackList.add(firstDigitalIndex, pagVideoTrack);

            JSONObject videoTrack = new JSONObject();
            videoTrack.put("hide", false);
            videoTrack.put("trackType", "video");
            videoTrack.put("trackId", getTrackIncreaseIndex());
            videoTrack.put("children", childrenList);

            // Inserted at the same index after the pag track, so the order becomes video,
            // pagCompose, then the displaced track. Example: with firstDigitalIndex 1, tracks read
            // original 0, video, pagCompose, original 1.
            trackList.add(firstDigitalIndex, videoTrack);

            // delete hide == true
            JSONArray oldTrackList = videoJson.getJSONArray("tracks");
            JSONArray newTrackList = new JSONArray();

            for (int oldPos = 0; oldPos < oldTrackList.size(); oldPos++) {
                JSONObject trackObj = oldTrackList.getJSONObject(oldPos);
                // getBoolean returns a Boolean that is unboxed here, so every track must carry a
                // hide key.
                boolean hide = trackObj.getBoolean("hide");
                if (hide) {
                    continue;
                }
                // Kept tracks are added as re-parsed copies, and the filtered list replaces tracks
                // below.
                newTrackList.add(JSONObject.parseObject(trackObj.toString()));
            }

            videoJson.put("tracks", newTrackList);

            return videoJson.toJSONString();
        } catch (Exception e) {
            log.warn("DigitalHumanProtocolImpl genDigitalHumanVideoProtocol {}", e.getMessage());
            throw e;
        }
    }

    /**
     * 按行读取文件内容并直接拼接
     */
    private static String readFile(String path) {
        // Lines are joined with no separator between them, so content split across lines is glued
        // together, which JSON still parses.
        String tempString;
        StringBuilder lastStr = new StringBuilder();
        File file = new File(path);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while ((tempString = reader.readLine()) != null) {
                lastStr.append(tempString);
            }
        } catch (IOException e) {
            // On a read error it logs and returns whatever text was read so far instead of
            // throwing.
            log.info("FileReadUtil error: " + e.getMessage());
            e.printStackTrace();
        }

        return lastStr.toString();
    }

    /**
     * Sample run reading the digital-man list and movie protocol from the sample files, with paths
     * relative to the repository root.
     */
    public static void main(String[] args) throws Exception {
        // Both paths are relative, so the run depends on the working directory.
        String digitalPath = "001_com/src/main/resources/galvaDex/digital.json";
        String path = "001_com/src/main/resources/galvaDex/test.json";

        String digitalMan = readFile(digitalPath);
        String cmpStr = readFile(path);

        String jsonStr = genDigitalHumanVideoProtocol(cmpStr, digitalMan);

        System.out.println(jsonStr);
    }
}
