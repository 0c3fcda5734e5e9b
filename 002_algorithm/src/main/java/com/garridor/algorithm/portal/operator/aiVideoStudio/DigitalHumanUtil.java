/*
 * Picks a stock digital-human presenter that suits the item category and the voice gender, has a
 * remote avatar service render a video from the first narration clip, and copies the finished
 * video into OSS. getDigitalHumanByTts drives the flow: getPlayer chooses a presenter from the two
 * tables parsed at class load, sendDHRequest submits the job, and tryGetVideoObj is polled once a
 * second until the job appears with a video URL, which uploadVideoFromUrl then copies into OSS.
 * Every remote call first goes through getTokenObj, which shares one access token across processes
 * through a Redis key and refreshes it with queryGuiyuToken when it expires.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.OssClient;
import com.garridor.algorithm.util.global_resource.SpeakerZoo;
import com.garridor.common.client.redis.RedisCache;
import com.garridor.common.util.AssertsUtil;
import com.garridor.common.util.SpringContextUtil;
import com.garridor.common.util.http.HttpUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalHumanUtil {

    private static final Logger log = LoggerFactory.getLogger(pitMergeAndMaterialMatch.class);
    /**
     * Item categories that rule out any presenter: if any category of the item is in this list,
     * getPlayer returns null and no video is requested.
     */
    private static List<String> noDigitalCategory = new ArrayList<String>() {
        {
            add("中老年男装");
            add("中老年女装");
        }
    };
    /**
     * Category requirements, with entries split by '#' and fields by ';': category name, minimum
     * age, maximum age, comma-separated dress codes, and comma-separated postures. Order matters,
     * because getPlayer uses the last entry only as a fallback when no earlier entry matches.
     */
    private static String configString4Request = "流行男鞋;25;35;生活化;站姿#" +
            "男装;25;35;生活化;中景站姿,站姿#" +
            "女士内衣/男士内衣/家居服;25;35;生活化;中景站姿,站姿#" +
            "女鞋;25;35;生活化;站姿#" +
            "女装/女士精品;25;35;生活化;中景站姿,站姿#" +
            "箱包皮具/热销女包/男包;25;35;生活化;中景站姿,站姿#" +
            "基础建材;25;35;生活化;中景站姿,站姿#" +
            "家装主材;25;35;生活化,半正装;中景站姿,站姿#" +
            "全屋定制;25;35;生活化,半正装;中景站姿,站姿#" +
            "商业/办公家具;25;35;生活化,半正装;中景站姿,站姿#" +
            "五金/工具;25;35;生活化;中景站姿,站姿#" +
            "住宅家具;25;35;生活化,半正装;中景站姿,站姿#" +
            "装修设计/施工/监理;25;35;生活化,半正装;中景站姿,站姿#" +
            "茶;25;65;半正装;桌前坐姿#" +
            "酒类;25;65;半正装;桌前坐姿#" +
            "电动车/配件/交通工具;25;35;生活化;中景站姿,站姿#" +
            "户外/登山/野营/旅行用品;25;35;生活化,运动;中景站姿,站姿#" +
            "运动/瑜伽/健身/球迷用品;25;35;生活化,运动;中景站姿,站姿#" +
            "运动包/户外包/配件;25;35;生活化,运动;中景站姿,站姿#" +
            "运动服/休闲服装;25;35;生活化,运动;中景站姿,站姿#" +
            "运动鞋new;25;35;生活化,运动;站姿#" +
            "自行车/骑行装备/零配件;25;35;生活化;中景站姿,站姿#" +
            "摩托车/装备/配件;25;35;生活化;中景站姿,站姿#" +
            "汽车用品/电子/清洗/改装;25;35;生活化;中景站姿,站姿#" +
            "新车/二手车;25;35;生活化;中景站姿,站姿#" +
            "文具电教/文化用品/商务用品;25;35;教育职业;中景站姿#" +
            "保健用品;25;65;半正装,正装;桌前坐姿,桌前站姿,中景站姿#" +
            "保健食品/膳食营养补充食品;25;65;半正装,正装;桌前坐姿,桌前站姿,中景站姿#" +
            "其他;25;35;生活化;中景站姿,站姿";
    /**
     * Parsed from configString4Request in the static block, in the same order; each map holds
     * CATEGORY_NAME, AGE_FROM, AGE_TO, DRESS_CODE and POSTURE.
     */
    private static List<Map> categoryDemandMap = new ArrayList<>();
    /**
     * Presenter table, with entries split by '#' and fields by ';': id, name, age, gender, dress
     * code, posture, scene id, scene code, six x/y percentages for the 1:1, 3:4 and 9:16 ratios,
     * and an out-box extend factor. The field positions must match the indexes read in the static
     * block.
     */
    private static String configString4DigitalHuman = "6533;宁歌;29;FEMALE;半正装;桌前坐姿;10154;358333201825861;0.5;0.12;0.47;0.3;0.37;0.38;1.0#" +
            "3728;正浩;28;MALE;正装;桌前坐姿;6853;321486924406853;0.5;0.12;0.47;0.3;0.37;0.38;1.0#" +
            "7373;玉冷;29;FEMALE;半正装;中景站姿;11858;374258807291973;0.45;0.2;0.4;0.225;0.25;0.34;1.0#" +
            "7060;才锋;28;MALE;生活化;站姿;11718;372162067390533;0.45;0.45;0.25;0.45;0.25;0.5;1.2#" +
            "6780;宁世;28;FEMALE;半正装;桌前坐姿;10744;363302857834565;0.5;0.1;0.47;0.28;0.37;0.36;1.2#" +
            "7088;宁初;29;MALE;半正装;中景站姿;11732;373135326072901;0.45;0.2;0.4;0.225;0.25;0.34;1.1#" +
            "3848;美若;28;FEMALE;运动;中景站姿;6989;324286595792965;0.45;0.2;0.4;0.225;0.25;0.34;1.0#" +
            "3828;宁依;25;FEMALE;生活化;站姿;6628;317213543387205;0.45;0.45;0.25;0.45;0.25;0.5;1.2";
    /**
     * Parsed from configString4DigitalHuman; SCENE_ID and SCENE_CODE are kept as strings, while
     * age and the percentages are numeric.
     */
    private static List<Map> digitalHumanMap = new ArrayList<>();

    static {
        // Parses both tables once at class initialisation. A malformed number or a missing field
        // throws here, which makes the class fail to initialise.
        Arrays.stream(configString4Request.split("#")).forEach(s -> {
            String[] ss = s.split(";");
            Map<String, Object> map = new HashMap<>();
            map.put("CATEGORY_NAME", ss[0]);
            map.put("AGE_FROM", Integer.valueOf(ss[1]));
            map.put("AGE_TO", Integer.valueOf(ss[2]));
            map.put("DRESS_CODE", Arrays.asList(ss[3].split(",")));
            map.put("POSTURE", Arrays.asList(ss[4].split(",")));

            categoryDemandMap.add(map);
        });
        Arrays.stream(configString4DigitalHuman.split("#")).forEach(s -> {
            String[] ss = s.split(";");
            Map<String, Object> map = new HashMap<>();
            map.put("DIGITAL_HUMAN_ID", Integer.valueOf(ss[0]));
            map.put("NAME", ss[1]);
            map.put("AGE", Integer.valueOf(ss[2]));
            map.put("GENDER", ss[3]);
            map.put("DRESS_CODE", ss[4]);
            map.put("POSTURE", ss[5]);
            map.put("SCENE_ID", ss[6]);
            map.put("SCENE_CODE", ss[7]);
            map.put("1_1_X_PERCENT", Double.valueOf(ss[8]));
            map.put("1_1_Y_PERCENT", Double.valueOf(ss[9]));
            map.put("3_4_X_PERCENT", Double.valueOf(ss[10]));
            map.put("3_4_Y_PERCENT", Double.valueOf(ss[11]));
            map.put("9_16_X_PERCENT", Double.valueOf(ss[12]));
            map.put("9_16_Y_PERCENT", Double.valueOf(ss[13]));
            map.put("OUT_BOX_EXTEND", Double.valueOf(ss[14]));

            digitalHumanMap.add(map);
        });
    }

    /**
     * Redis key under which the token JSON (accessToken, timestamp, expiresIn) is stored and
     * shared by every caller of getTokenObj.
     */
    private static String REDIS_KEY_GUIYU_TOKEN = "GUIYU_ACCESS_TOKEN";

    /**
     * Sent as appId and prefixed to the timestamp when queryGuiyuToken builds the MD5 sign.
     */
    private static String ACCESS_KEY = "YOUR_ACCESS_KEY";

    private static String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * The base address is read from the digitalHuman.url system property once, when the class
     * loads; the endpoint URIs below are built from it at that moment.
     */
    private static String BASE_URI = System.getProperty("digitalHuman.url", "https://meta.guiji.ai");

    private static String TOKEN_URI = BASE_URI + "/openapi/oauth/token";

    private static String CREATE_URI = BASE_URI + "/openapi/video/v2/create";

    private static String LIST_URI = BASE_URI + "/openapi/video/v2/pageList";

    /**
     * Picks a digital human for the first subtitle's speaker gender and item category, requests a
     * video for that first audio clip, then polls until it is uploaded to OSS. Returns the record
     * with videoOssUrl and chosenPlayer added, or null on empty inputs, no matching player, a
     * failed request, timeout or interruption.
     */
    public static JsonObject getDigitalHumanByTts(
            JsonObject baseInfo,
            JsonArray oralSubtitleList,
            JsonArray videoImageSegmentList,
            Optional<JsonArray> itemCategory,
            Optional<OssClient> ossClient,
            String ossBucketName,
            String ossPathPrefix
            ) {

        // An absent Optional and an empty category array are both treated as missing input, so
        // getPlayer always receives a non-empty array.
        if (oralSubtitleList.size() == 0 || videoImageSegmentList.size() == 0 || !itemCategory.isPresent() || itemCategory.get().isEmpty()) {
            return null;
        }

        // Only the first subtitle is used: its audio file, its timing and its speaker decide the
        // whole request.
        String firstOralUrl = oralSubtitleList.get(0).getAsJsonObject().getAsJsonPrimitive("audio_oss_path").getAsString();
        Long firstOralStart = oralSubtitleList.get(0).getAsJsonObject().getAsJsonPrimitive("audio_start").getAsLong();
        Long firstOralEnd = oralSubtitleList.get(0).getAsJsonObject().getAsJsonPrimitive("audio_end").getAsLong();
        // The timings are treated as milliseconds. For example, start 2000 and end 6000 give a
        // duration of 4000, so the timeout is 4000*3/1000 + 60 = 72 seconds. The division is
        // integer division, so a 500 ms clip gives 1 + 60 = 61.
        Long firstOralDuration = firstOralEnd - firstOralStart;
        //等待时长: 音频时长的3倍再加60秒
        Long timeoutSeconds = (firstOralDuration * 3/1000) + 60;

        String audioSpeakerName = oralSubtitleList.get(0).getAsJsonObject().getAsJsonPrimitive("audio_speaker").getAsString();
        // A presenter can only match if the returned gender string equals one of the GENDER values
        // in the table exactly (MALE or FEMALE).
        String audioSpeakerGender = SpeakerZoo.getSpeakerGender(audioSpeakerName);

        Map chosenPlayer = getPlayer(audioSpeakerGender, itemCategory.get());
        if (null == chosenPlayer) return null;
        // SCENE_ID was stored as a string, so it is converted to a Long through its text.
        Long sceneId = Long.valueOf(String.valueOf(chosenPlayer.get("SCENE_ID")));
        // A retry count of 1 allows up to two submission attempts.
        Long videoId = sendDHRequest(baseInfo, firstOralUrl, sceneId, 1);
        if (null == videoId) return null;

        // Each pass sleeps one second before polling, so timeoutSeconds is roughly the number of
        // polls and the minimum wait.
        for (int i = 0; i < timeoutSeconds; i ++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return null;
            }

            JsonObject videoInfo = tryGetVideoObj(videoId, ossClient, ossBucketName, ossPathPrefix);
            if (null != videoInfo) {
                // Attaches the full presenter map, including the placement percentages, so that
                // later steps can position the video.
                videoInfo.add("chosenPlayer", JsonUtils.toJsonTree(chosenPlayer));
                return videoInfo;
            }
        }
        log.error("timeout for guiyu cideo request: " + videoId);
        return null;
    }

    private static JsonObject tryGetVideoObj(Long videoId, Optional<OssClient> ossClient, String ossBucketName, String ossPathPrefix) {
        // The token is fetched again on every poll; getTokenObj returns the cached one until it
        // expires.
        JsonObject tokenObj = getTokenObj();
        if (null != tokenObj) {
            String token = tokenObj.getAsJsonPrimitive("accessToken").getAsString();
            String url = LIST_URI + "?access_token=" + token;

            JsonObject requestObj = new JsonObject();
            // Only the first page of up to 100 records is searched for videoId.
            requestObj.addProperty("page", "0");
            requestObj.addProperty("size", "100");
            String result = HttpUtil.getInstance().doPost(url, requestObj.toString());

            Optional<JsonObject> resultObjOp = JsonUtils.fromJson(result, JsonObject.class);

            if (resultObjOp.isPresent() &&
                    resultObjOp.get().getAsJsonPrimitive("code").getAsInt() == 0 &&
                    JsonUtils.checkJsonExists(resultObjOp.get(), "data", JsonObject.class) &&
                    JsonUtils.checkJsonExists(resultObjOp.get().getAsJsonObject("data"), "records", JsonArray.class)) {

                JsonArray records = resultObjOp.get().getAsJsonObject("data").getAsJsonArray("records");

                for (JsonElement oneRecord: records) {
                    // A record is accepted only once it has the id plus videoUrl, horizontal,
                    // vertical and durationMs. Until then the method falls through to null, and
                    // the caller's loop polls again.
                    if (
                            JsonUtils.checkJsonExists(oneRecord.getAsJsonObject(), "id", JsonPrimitive.class)
                        && videoId.equals(oneRecord.getAsJsonObject().getAsJsonPrimitive("id").getAsLong())
                        && JsonUtils.checkJsonExists(oneRecord.getAsJsonObject(), "videoUrl", JsonPrimitive.class)
                        && JsonUtils.checkJsonExists(oneRecord.getAsJsonObject(), "horizontal", JsonPrimitive.class)
                        && JsonUtils.checkJsonExists(oneRecord.getAsJsonObject(), "vertical", JsonPrimitive.class)
                        && JsonUtils.checkJsonExists(oneRecord.getAsJsonObject(), "durationMs", JsonPrimitive.class)
                    ) {
                        String videoUrl = oneRecord.getAsJsonObject().getAsJsonPrimitive("videoUrl").getAsString();
                        // An upload failure ends this attempt with null, so the caller keeps
                        // polling, and later polls repeat the download and upload.
                        String videoOssUrl = uploadVideoFromUrl(videoUrl, ossClient, ossBucketName, ossPathPrefix);
                        if (null != videoOssUrl) {
                            oneRecord.getAsJsonObject().addProperty("videoOssUrl", videoOssUrl);
                            return oneRecord.getAsJsonObject();
                        } else {
                            log.error("uploadVideoFromUrl fail, guiyu videoId:{}, videoUrl:{}", videoId, videoUrl);
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String uploadVideoFromUrl(String dhVideoUrl, Optional<OssClient> ossClient, String ossBucketName, String ossPathPrefix) {
        Path tempFile = null;
        try {
            // The download goes to a temp file first, because the OSS upload takes a file path.
            tempFile = Files.createTempFile("temp_video_", ".mp4");
            URL videoUrl = new URL(dhVideoUrl);
            HttpURLConnection httpConn = (HttpURLConnection) videoUrl.openConnection();
            // Connect and read timeouts are 5 seconds each. A non-200 status throws and ends in
            // the outer catch, which returns null.
            httpConn.setConnectTimeout(5 * 1000);
            httpConn.setReadTimeout(5 * 1000);
            httpConn.setRequestMethod("GET");
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Failed to download guiyu video from " + dhVideoUrl + ", response code: " + httpConn.getResponseCode());
            }

            try (InputStream in = httpConn.getInputStream()) {
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            SimpleDateFormat sdfDay = new SimpleDateFormat();
            sdfDay.applyPattern("yyyy_MM_dd");
            // Uploads are grouped into a folder per day, for example prefix/2024_01_31/, using the
            // local time zone.
            String requestDay = sdfDay.format(System.currentTimeMillis());

            String pk = null;
            // The object name is the last path segment of the source URL. For example, .../abc.mp4
            // gives abc.mp4, so videos with the same file name on the same day overwrite each
            // other. A URL without '/' returns null, and the finally block still removes the temp
            // file.
            int lastIndex = dhVideoUrl.lastIndexOf('/');
            if (lastIndex == -1) return null;
            pk = dhVideoUrl.substring(lastIndex + 1);
            String protocolOssFileName = ossPathPrefix + "/" + requestDay + "/" + pk;
            String fullOssFileName = String.format("https://%s.%s/%s", ossBucketName, ossClient.get().getEndpoint().substring(8), protocolOssFileName);

            try {
                // Any exception from the upload or from the assertion on its result is logged, and
                // the method returns null instead of the URL.
                AssertsUtil.isBlank(ossClient.get().putObjectByFile(ossBucketName, protocolOssFileName, tempFile), 500, "上传oss失败");
                log.info("OssUtil upload guiyu file name :{}", fullOssFileName);
            } catch (Exception e) {
                log.info("OssUtil upload guiyu file failed name:{}", fullOssFileName);
                return null;
            }
            Files.deleteIfExists(tempFile);
            return  fullOssFileName;
        } catch (Exception e) {
            System.err.println("An error occurred while uploading the guiyu video: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // The finally block also removes the temp file on the early returns and after
            // exceptions; deleting a file that is already gone is harmless.
            if (null != tempFile) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Submits one render job and returns the service's videoId, or null when no token is available
     * or the reply lacks code 0 or data.videoId. On failure it calls itself with retryTimes - 1,
     * so the total number of attempts is retryTimes + 1.
     */
    private static Long sendDHRequest(JsonObject baseInfo, String audioUrl, Long sceneId, int retryTimes) {
        Long videoId = null;
        JsonObject tokenObj = getTokenObj();
        if (null != tokenObj) {
            JsonObject dhRequestObj = new JsonObject();
            dhRequestObj.addProperty("audioUrl", audioUrl);
            dhRequestObj.addProperty("sceneId", String.valueOf(sceneId));
            dhRequestObj.addProperty("bitRate", "1M");
            dhRequestObj.addProperty("mask", "1");
            dhRequestObj.addProperty("callbackUrl", "http://127.0.0.1/openapi/callback");
            dhRequestObj.addProperty("pixFmt", "yuv444p");
            dhRequestObj.addProperty("videoFormat", "webm");
            // baseInfo must carry fps as a primitive; without it getAsJsonPrimitive yields null
            // and this line throws.
            dhRequestObj.addProperty("fps", baseInfo.getAsJsonPrimitive("fps").getAsString());
            dhRequestObj.addProperty("access_token", tokenObj.getAsJsonPrimitive("accessToken").getAsString());

            // The token is sent both in the request body and as the access_token query parameter.
            String url = CREATE_URI + "?access_token=" + tokenObj.getAsJsonPrimitive("accessToken").getAsString();
            String result = HttpUtil.getInstance().doPost(url, dhRequestObj.toString());

            Optional<JsonObject> resultObjOp = JsonUtils.fromJson(result, JsonObject.class);
            if (resultObjOp.isPresent() &&
                    resultObjOp.get().getAsJsonPrimitive("code").getAsInt() == 0 &&
                    JsonUtils.checkJsonExists(resultObjOp.get(), "data", JsonObject.class) &&
                    JsonUtils.checkJsonExists(resultObjOp.get().getAsJsonObject("data"), "videoId", JsonPrimitive.class)
            ) {
                videoId = resultObjOp.get().getAsJsonObject("data").getAsJsonPrimitive("videoId").getAsLong();
            }
        }
        if (null == videoId && retryTimes > 0) {
            return sendDHRequest(baseInfo, audioUrl, sceneId, retryTimes - 1);
        }
        return videoId;
    }

    /**
     * Returns the cached token object while it is still valid, and otherwise fetches and caches a
     * new one. Any exception, including a cached value that lacks a field, is logged and turns
     * into null.
     */
    private static JsonObject getTokenObj() {
        RedisCache redisCache = (RedisCache) SpringContextUtil.getBean("redisCache");
        //去redis拿取token
        try {
            String tokenString = redisCache.get(REDIS_KEY_GUIYU_TOKEN);
            // A missing value is read once more after 100 ms before a new token is requested.
            if (null == tokenString) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                tokenString = redisCache.get(REDIS_KEY_GUIYU_TOKEN);
            }
            Long nowTimestamp = System.currentTimeMillis();
            if (null != tokenString && JsonUtils.fromJson(tokenString, JsonObject.class).isPresent()) {
                JsonObject tokenObj = JsonUtils.fromJson(tokenString, JsonObject.class).get();
                String accessToken = tokenObj.getAsJsonPrimitive("accessToken").getAsString();
                Long timestamp = tokenObj.getAsJsonPrimitive("timestamp").getAsLong();
                Long expiresIn = tokenObj.getAsJsonPrimitive("expiresIn").getAsLong();
                //未失效则直接返回, 已失效则重新获取token
                if (nowTimestamp < expiresIn) {
                    return tokenObj;
                } else {
                    return queryGuiyuToken(redisCache, nowTimestamp);
                }
            } else {
                return queryGuiyuToken(redisCache, nowTimestamp);
            }
        } catch (Exception e) {
            log.info("get get guiyu TokenObj error: " + e.getMessage());
            return null;
        }
    }
    /**
     * Requests a token using a sign-based grant, where sign is the MD5 of ACCESS_KEY + timestamp +
     * SECRET_KEY with the same millisecond timestamp that is sent. The result is written to Redis
     * for other callers.
     */
    private static JsonObject queryGuiyuToken(RedisCache redisCache, Long nowTimestamp){
        //计算sign
        Map<String, Object> queryMap = new HashMap<String, Object>() {
            {
                put("grant_type", "sign");
                put("timestamp", String.valueOf(nowTimestamp));
                put("sign", calculateMD5(ACCESS_KEY + nowTimestamp + SECRET_KEY));
                put("appId", ACCESS_KEY);
            }
        };

        String result = HttpUtil.getInstance().doGet(TOKEN_URI, queryMap);

        Optional<JsonObject> tokenResultObjOp = JsonUtils.fromJson(result, JsonObject.class);
        if (tokenResultObjOp.isPresent()) {
            JsonObject tokenResultObj = tokenResultObjOp.get();
            // The code is compared as text, so both a numeric 0 and a string "0" are accepted.
            if (JsonUtils.checkJsonExists(tokenResultObj, "code", JsonPrimitive.class) &&
                    tokenResultObj.getAsJsonPrimitive("code").getAsString().equals("0")) {

                JsonObject dataObj = tokenResultObj.getAsJsonObject("data");
                String accessToken = dataObj.getAsJsonPrimitive("access_token").getAsString();
                JsonObject tokenObj = new JsonObject();
                tokenObj.addProperty("accessToken", accessToken);
                tokenObj.addProperty("timestamp", nowTimestamp);
                // The token is treated as valid for 7,000,000 ms, about 1 hour 56 minutes 40
                // seconds, after the moment it was requested.
                tokenObj.addProperty("expiresIn", nowTimestamp + 7000000);
                redisCache.set(REDIS_KEY_GUIYU_TOKEN, tokenObj.toString());

                return tokenObj;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Returns the MD5 digest as 32 lowercase hex characters. The input is encoded with the
     * platform default charset, so non-ASCII input depends on that setting.
     */
    public static String calculateMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest) {
                // Formatting a Byte with %x adds 256 to negative values, so -1 becomes "ff" and
                // each byte gives exactly two digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error calculating MD5: " + e.getMessage(), e);
        }
    }

    /**
     * Collects every presenter that fits any matching category row, then picks one at random. For
     * example, for MALE and the tea category (ages 25–65, posture 桌前坐姿), only presenter 3728 fits.
     */
    private static Map getPlayer(String audioSpeakerGender, JsonArray itemCategory) {
        List<String> itemCategoryList = new ArrayList<>();
        for (JsonElement element: itemCategory) {
            itemCategoryList.add(element.getAsString());
        }
        if (checkContains(itemCategoryList, noDigitalCategory)) return null;
        // A HashSet compares the maps by their contents, so a presenter that fits several matching
        // categories is counted once and is not favoured in the random choice.
        Set<Map> finalList = new HashSet<>();

        // The loop stops before the last row, which is kept as the catch-all fallback below.
        for (int i = 0; i < categoryDemandMap.size() - 1; i ++) {
            if (checkContains((String) categoryDemandMap.get(i).get("CATEGORY_NAME"), itemCategoryList)) {
                Map demand = categoryDemandMap.get(i);
                for (int j = 0; j < digitalHumanMap.size(); j ++) {
                    Map digitalHuman = digitalHumanMap.get(j);
                    if (checkDemands(demand, audioSpeakerGender, digitalHuman)) {
                        finalList.add(digitalHuman);
                    }
                }
            }
        }
        // If no category row matches, the last row decides. For MALE that row (25–35, 中景站姿 or 站姿)
        // admits 7060 and 7088, each with a one-in-two chance.
        if (finalList.isEmpty()) {
            Map demand = categoryDemandMap.get(categoryDemandMap.size() - 1);
            for (int j = 0; j < digitalHumanMap.size(); j ++) {
                Map digitalHuman = digitalHumanMap.get(j);
                if (checkDemands(demand, audioSpeakerGender, digitalHuman)) {
                    finalList.add(digitalHuman);
                }
            }
        }
        if (finalList.isEmpty()) return null;
        return selectRandom(finalList);
    }

    /**
     * Copies the elements into a list and returns one picked uniformly with a new Random, or null
     * when there are none.
     */
    public static <T> T selectRandom(Iterable<T> iterable) {
        // 将 Iterable 转换为 List
        List<T> list = new ArrayList<>();
        for (T element : iterable) {
            list.add(element);
        }

        if (list.isEmpty()) {
            return null; // 如果集合为空，则返回 null
        }

        Random rand = new Random();
        int index = rand.nextInt(list.size()); // 获取随机索引
        return list.get(index); // 返回随机元素
    }


    /**
     * Requires the same gender, an age within the inclusive range, and the presenter's single
     * posture appearing among the demand's postures; dress code plays no part in the match.
     */
    private static boolean checkDemands(Map demand, String audioSpeakerGender, Map digitalHuman) {

        if (
                ((String) digitalHuman.get("GENDER")).equals(audioSpeakerGender) &&
                        ((Integer) digitalHuman.get("AGE")) >= ((Integer) demand.get("AGE_FROM")) &&
                        ((Integer) digitalHuman.get("AGE")) <= ((Integer) demand.get("AGE_TO")) &&
                        checkContains((String) digitalHuman.get("POSTURE"), (List) demand.get("POSTURE"))
        ) {
            return true;
        }
        return false;
    }

    /**
     * True if any query string appears in the target list; an empty query list gives false.
     */
    private static Boolean checkContains(List<String> queryList, List<String> targetList) {
        for (int i = 0; i < queryList.size(); i ++) {
            String query = queryList.get(i);
            if (checkContains(query, targetList)) return true;
        }
        return false;
    }

    /**
     * Compares by exact string equality, with no trimming and case-sensitive.
     */
    private static Boolean checkContains(String query, List<String> targetList) {
        for (int i = 0; i < targetList.size(); i ++) {
            String target = targetList.get(i);
            if (target.equals(query)) return true;
        }
        return false;
    }
}
