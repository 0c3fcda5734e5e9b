/*
 * Loads shared data for video generation once, when the class is first loaded, from classpath
 * files. It reads four tag mapping files, one per category (clothes, beauty, food and default),
 * and one background-music list into public static collections. Fixed transition presets and
 * category id lists are also exposed. Any failure while reading a file raises BizException inside
 * the static initializer, so the class cannot load at all.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.google.gson.JsonObject;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.recommend.common.util.ErrorMessageUtil;
import com.garridor.common.util.AssertsUtil;
import com.garridor.common.util.exception.BizException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AIVideoStudioCommonResource {
    private static final Logger log = LoggerFactory.getLogger(AIVideoStudioCommonResource.class);

    /**
     * Filled by `readBGM` during static initialization; each entry comes from one non-blank line
     * of the "bgm_file" resource.
     */
    public static final ArrayList<JsonObject> bgmTemplates = new ArrayList<>();
    /**
     * Two transition presets, push and pull, each 1000 long, with times from 0 to 500 and easeIn.
     */
    public static final List<JsonObject> transitionsList = new ArrayList<JsonObject>() {{
        JsonObject transitions3 = new JsonObject();
        transitions3.addProperty("name", "push");
        transitions3.addProperty("effectId", "0");
        transitions3.addProperty("duration", 1000L);
        transitions3.addProperty("fromTime", 0L);
        transitions3.addProperty("toTime", 500L);
        transitions3.addProperty("func", "easeIn");
        add(transitions3);
        JsonObject transitions4 = new JsonObject();
        transitions4.addProperty("name", "pull");
        transitions4.addProperty("effectId", "0");
        transitions4.addProperty("duration", 1000L);
        transitions4.addProperty("fromTime", 0L);
        transitions4.addProperty("toTime", 500L);
        transitions4.addProperty("func", "easeIn");
        add(transitions4);
    }};
    public static List<Long> clothesCateId = new ArrayList<Long>() {{
        add(16L);
        add(30L);
        add(1625L);
        add(50006842L);
        add(50006843L);
        add(50008165L);
        add(50011699L);
        add(50011740L);
        add(50012029L);
        add(50013864L);
    }};
    public static List<Long> beautyCateId = new ArrayList<Long>() {{
        add(1801L);
        add(50010788L);
        add(50023282L);
    }};
    public static List<Long> foodCateId = new ArrayList<Long>() {{
        add(35L);
        add(50002766L);
        add(50016422L);
        add(50020275L);
        add(50026316L);
        add(50026800L);
        add(50050359L);
    }};
    /**
     * Keys are the text before ":" and values are the comma-separated parts after it, filled by
     * `readSentenceTag2SegmentTags`.
     */
    public static Map<Object, List> sentenceTag2SegmentTagsClothes = new HashMap<>();
    public static Map<Object, List> sentenceTag2SegmentTagsBeauty = new HashMap<>();
    public static Map<Object, List> sentenceTag2SegmentTagsFood = new HashMap<>();
    public static Map<Object, List> sentenceTag2SegmentTagsDefault = new HashMap<>();

    static {
        // The files are read in this order and each fills its own map; if one fails, the ones
        // after it are not read.
        readSentenceTag2SegmentTags("sentence_tag_2_segment_tags_file_clothes", sentenceTag2SegmentTagsClothes);
        readSentenceTag2SegmentTags("sentence_tag_2_segment_tags_file_beauty", sentenceTag2SegmentTagsBeauty);
        readSentenceTag2SegmentTags("sentence_tag_2_segment_tags_file_food", sentenceTag2SegmentTagsFood);
        readSentenceTag2SegmentTags("sentence_tag_2_segment_tags_file_default", sentenceTag2SegmentTagsDefault);
        readBGM("bgm_file", bgmTemplates);
    }

    /**
     * Expects lines shaped "key:v1,v2", e.g. "a:b,c" stores a → [b, c]. Blank lines are skipped,
     * and a repeated key keeps the later line's list. Values are not trimmed.
     */
    private static void readSentenceTag2SegmentTags(String fileName, Map<Object, List> sentenceTag2SegmentTags){
        InputStream resourceAsStream = null;
        BufferedReader reader = null;
        try {
            // The name is looked up relative to the classpath root. A missing resource gives null,
            // and the later dereference falls into the catch and raises BizException.
            resourceAsStream = AIVideoStudioCommonResource.class.getClassLoader().getResourceAsStream(fileName);
            assert resourceAsStream != null;
            reader = new BufferedReader(new InputStreamReader(resourceAsStream));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if(!StringUtils.isBlank(line)){
                    String[] kv = line.split(":");
                    AssertsUtil.isFalse(kv.length == 2, ResultStatusEnum.SERVICE_INIT_ERROR);
                    String[] vs = kv[1].split(",");
                    AssertsUtil.isFalse(vs.length > 0, ResultStatusEnum.SERVICE_INIT_ERROR);
                    sentenceTag2SegmentTags.put(kv[0], Arrays.asList(vs));
                }
            }
        } catch (Exception e) {
            log.error("FileNotFoundException: Failed to open file {}", fileName);
            log.error(ErrorMessageUtil.buildErrorMessage(e));
            // Every read or parse problem becomes the same init error; the original cause is only
            // logged.
            throw new BizException(ResultStatusEnum.SERVICE_INIT_ERROR);
        } finally {
            // The reader wraps the stream, so both are closed here; errors while closing are only
            // logged and do not hide the result.
            try {
                if (null != resourceAsStream) {
                    resourceAsStream.close();
                }
                if (null != reader) {
                    reader.close();
                }
            } catch (Exception e) {
                log.error("reader close exception: Failed to close file {}", fileName);
            }
        }
    }

    /**
     * Expects lines shaped "tag,title,url,duration", e.g. "x,y,u,3000" gives duration 3000 and
     * volume fixed at 1. A non-numeric duration throws and becomes the init error. Values are not
     * trimmed.
     */
    private static void readBGM(String fileName, ArrayList<JsonObject> bgmTemplates){
        InputStream resourceAsStream = null;
        BufferedReader reader = null;
        try {
            resourceAsStream = AIVideoStudioCommonResource.class.getClassLoader().getResourceAsStream(fileName);
            assert resourceAsStream != null;
            reader = new BufferedReader(new InputStreamReader(resourceAsStream));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if(!StringUtils.isBlank(line)){
                    String[] nameUrlTime = line.split(",");
                    AssertsUtil.isFalse(nameUrlTime.length == 4, ResultStatusEnum.SERVICE_INIT_ERROR);
                    JsonObject t = new JsonObject();
                    t.addProperty("tag", nameUrlTime[0]);
                    t.addProperty("title", nameUrlTime[1]);
                    t.addProperty("url", nameUrlTime[2]);
                    t.addProperty("duration", Long.valueOf(nameUrlTime[3]));
                    t.addProperty("volume", 1L);
                    bgmTemplates.add(t);
                }
            }
        } catch (Exception e) {
            log.error("FileNotFoundException: Failed to open file {}", fileName);
            log.error(ErrorMessageUtil.buildErrorMessage(e));
            throw new BizException(ResultStatusEnum.SERVICE_INIT_ERROR);
        } finally {
            try {
                if (null != resourceAsStream) {
                    resourceAsStream.close();
                }
                if (null != reader) {
                    reader.close();
                }
            } catch (Exception e) {
                log.error("reader close exception: Failed to close file {}", fileName);
            }
        }
    }


}
