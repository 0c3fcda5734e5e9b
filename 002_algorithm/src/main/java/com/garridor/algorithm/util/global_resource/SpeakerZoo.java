/*
 * Static lookup tables of speaker voice IDs: a map from each ID to a Chinese display label, and
 * four lists grouping the IDs by gender into plain and optimized sets. getSpeakerGender classifies
 * an ID only by membership in those lists. All fields are public, static and mutable, so any
 * change a caller makes is seen everywhere.
 */
package com.garridor.algorithm.util.global_resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 发音人名称、描述及按性别的分组
public class SpeakerZoo {
    /**
     * Holds all 13 IDs; each ID in the four lists below is also a key here.
     */
    public static Map<String, String> audioSpeakerDesc = new HashMap<String, String>() {{
        put("zh_male_qinqie", "亲切男声");
        put("zh_male_chunhou", "醇厚男声");
        put("zh_female_qingxin", "清新女声");
        put("zh_female_qiaopi", "俏皮女声");
        put("BV025_streaming", "台湾女生");
        put("BV063_streaming", "动漫海绵");
        put("BV021_streaming", "东北老铁");
        put("BV001_fast_streaming", "小姐姐");
        put("BV409_streaming", "TVB女声");
        put("BV408_streaming", "译制片男");
        put("zh_male_xionger_stream", "熊二");
        put("zh_male_silang_stream", "四郎");
        put("zh_female_guli_stream", "顾姐");
    }};

    /**
     * Each ID appears in exactly one of the four gender lists.
     */
    public static List<String> male = new ArrayList<String>() {{
        add("zh_male_qinqie");
        add("zh_male_chunhou");
    }};

    public static List<String> female = new ArrayList<String>() {{
        add("zh_female_qingxin");
        add("zh_female_qiaopi");
    }};

    public static List<String> maleOptimized = new ArrayList<String>() {{
        add("BV063_streaming");
        add("BV021_streaming");
        add("BV408_streaming");
        add("zh_male_xionger_stream");
        add("zh_male_silang_stream");
    }};

    public static List<String> femaleOptimized = new ArrayList<String>() {{
        add("BV025_streaming");
        add("BV001_fast_streaming");
        add("BV409_streaming");
        add("zh_female_guli_stream");
    }};

    public static String getSpeakerGender(String speakerName) {
        // The male lists are checked first, but since no ID is in both a male and a female list,
        // the order never changes the result.
        if (male.contains(speakerName) || maleOptimized.contains(speakerName)) {
            return "MALE";
        } else if (female.contains(speakerName) || femaleOptimized.contains(speakerName)) {
            return "FEMALE";
        }

        // Null, unlisted IDs and IDs present only in audioSpeakerDesc all give "UNKNOWN".
        return "UNKNOWN";
    }
}
