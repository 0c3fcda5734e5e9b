/*
 * Carries a request to create a digital-human task: caller channel as an enum with a free-text
 * sub-channel, the user and creator, a nested ParamInfo with audio and scene inputs, and a
 * JSONObject of pass-through values. Both classes use fluent setters that return this, and each
 * defines equality, hashing and toString over all its fields, with the outer class delegating to
 * ParamInfo for the params field.
 */
package com.garridor.algorithm.facade.vo.task;

import com.alibaba.fastjson.JSONObject;
import com.garridor.algorithm.facade.vo.enums.CommonServiceChannelEnum;

import java.io.Serializable;

/**
 * digitalHuman 数字人-请求
 */
public class DigitalHumanTaskCreateReq implements Serializable {

    /**
     * KC 中央内容智能化
     */
    private CommonServiceChannelEnum serviceChannel;

    /**
     * KC 中央内容智能化子渠道值 eg:183
     */
    private String bizSceneChannel;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 创建操作人 indieCode
     */
    private String creator;

    /**
     * 参数
     */
    private ParamInfo params;

    /**
     * 透传参数
     */
    private JSONObject revealExpand;

    public CommonServiceChannelEnum getServiceChannel() {
        return serviceChannel;
    }

    public String getBizSceneChannel() {
        return bizSceneChannel;
    }

    public Long getUserId() {
        return userId;
    }

    public String getCreator() {
        return creator;
    }

    public ParamInfo getParams() {
        return params;
    }

    /**
     * Returns the stored JSONObject itself, so changes a caller makes through it show up in this
     * request and in its equals and hashCode.
     */
    public JSONObject getRevealExpand() {
        return revealExpand;
    }

    public DigitalHumanTaskCreateReq setServiceChannel(CommonServiceChannelEnum serviceChannel) {
        this.serviceChannel = serviceChannel;
        return this;
    }

    public DigitalHumanTaskCreateReq setBizSceneChannel(String bizSceneChannel) {
        this.bizSceneChannel = bizSceneChannel;
        return this;
    }

    /**
     * userId is a boxed Long and may be left null; equals and hashCode treat null as its own
     * distinct value.
     */
    public DigitalHumanTaskCreateReq setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public DigitalHumanTaskCreateReq setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public DigitalHumanTaskCreateReq setParams(ParamInfo params) {
        this.params = params;
        return this;
    }

    /**
     * Stores the given JSONObject by reference; mutating it afterwards changes this request,
     * including its hash, which matters if the request sits in a hash-based collection.
     */
    public DigitalHumanTaskCreateReq setRevealExpand(JSONObject revealExpand) {
        this.revealExpand = revealExpand;
        return this;
    }

    /**
     * Equal when userId, both channels, creator, params and revealExpand all match, null matching
     * only null; params goes through ParamInfo.equals and revealExpand through JSONObject's own
     * equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DigitalHumanTaskCreateReq)) return false;
        final DigitalHumanTaskCreateReq other = (DigitalHumanTaskCreateReq) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$serviceChannel = this.getServiceChannel();
        final Object other$serviceChannel = other.getServiceChannel();
        if (this$serviceChannel == null ? other$serviceChannel != null : !this$serviceChannel.equals(other$serviceChannel))
            return false;
        final Object this$bizSceneChannel = this.getBizSceneChannel();
        final Object other$bizSceneChannel = other.getBizSceneChannel();
        if (this$bizSceneChannel == null ? other$bizSceneChannel != null : !this$bizSceneChannel.equals(other$bizSceneChannel))
            return false;
        final Object this$creator = this.getCreator();
        final Object other$creator = other.getCreator();
        if (this$creator == null ? other$creator != null : !this$creator.equals(other$creator)) return false;
        final Object this$params = this.getParams();
        final Object other$params = other.getParams();
        if (this$params == null ? other$params != null : !this$params.equals(other$params)) return false;
        final Object this$revealExpand = this.getRevealExpand();
        final Object other$revealExpand = other.getRevealExpand();
        if (this$revealExpand == null ? other$revealExpand != null : !this$revealExpand.equals(other$revealExpand))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DigitalHumanTaskCreateReq;
    }

    /**
     * Folds the six fields as result*59 + hash, 43 standing for null; a request with only userId
     * 7L set goes 1*59+7 = 66, then 66*59+43 = 3937 for the null serviceChannel, and so on. The
     * serviceChannel enum hash is identity-based, so values differ between JVM runs.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $serviceChannel = this.getServiceChannel();
        result = result * PRIME + ($serviceChannel == null ? 43 : $serviceChannel.hashCode());
        final Object $bizSceneChannel = this.getBizSceneChannel();
        result = result * PRIME + ($bizSceneChannel == null ? 43 : $bizSceneChannel.hashCode());
        final Object $creator = this.getCreator();
        result = result * PRIME + ($creator == null ? 43 : $creator.hashCode());
        final Object $params = this.getParams();
        result = result * PRIME + ($params == null ? 43 : $params.hashCode());
        final Object $revealExpand = this.getRevealExpand();
        result = result * PRIME + ($revealExpand == null ? 43 : $revealExpand.hashCode());
        return result;
    }

    /**
     * Includes params through ParamInfo.toString and the JSONObject through its own toString, so
     * audio URLs appear in full in any log line built from this.
     */
    @Override
    public String toString() {
        return "DigitalHumanTaskCreateReq(serviceChannel=" + this.getServiceChannel() + ", bizSceneChannel=" + this.getBizSceneChannel() + ", userId=" + this.getUserId() + ", creator=" + this.getCreator() + ", params=" + this.getParams() + ", revealExpand=" + this.getRevealExpand() + ")";
    }

    /**
     * ParamInfo
     */
    public static class ParamInfo implements Serializable {

        /**
         * 音频URL
         */
        private String audioUrl;

        /**
         * 音频文件URL MD5
         */
        private String audioFileMd5;

        /**
         * 任务使用人 TRT 人物ID
         */
        private String sceneId;

        /**
         * TRT 生成帧率 eg: 25
         */
        private String fps;

        /**
         * None of the four ParamInfo fields is validated here; audioUrl and audioFileMd5 are
         * stored independently, so nothing ensures the digest belongs to the file at the URL.
         */
        public String getAudioUrl() {
            return audioUrl;
        }

        public String getAudioFileMd5() {
            return audioFileMd5;
        }

        public String getSceneId() {
            return sceneId;
        }

        /**
         * fps is kept as a String, so a value like "25" is passed along as text and never parsed
         * or range-checked in this class.
         */
        public String getFps() {
            return fps;
        }

        /**
         * Returns this, so params can be built inline, e.g. new
         * ParamInfo().setAudioUrl(u).setSceneId(s) passed straight to setParams.
         */
        public ParamInfo setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
            return this;
        }

        public ParamInfo setAudioFileMd5(String audioFileMd5) {
            this.audioFileMd5 = audioFileMd5;
            return this;
        }

        public ParamInfo setSceneId(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }

        public ParamInfo setFps(String fps) {
            this.fps = fps;
            return this;
        }

        /**
         * Compares audioUrl, audioFileMd5, sceneId and fps as strings; fps "25" and "25.0" count
         * as different since no numeric parsing happens.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ParamInfo)) return false;
            final ParamInfo other = (ParamInfo) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$audioUrl = this.getAudioUrl();
            final Object other$audioUrl = other.getAudioUrl();
            if (this$audioUrl == null ? other$audioUrl != null : !this$audioUrl.equals(other$audioUrl)) return false;
            final Object this$audioFileMd5 = this.getAudioFileMd5();
            final Object other$audioFileMd5 = other.getAudioFileMd5();
            if (this$audioFileMd5 == null ? other$audioFileMd5 != null : !this$audioFileMd5.equals(other$audioFileMd5))
                return false;
            final Object this$sceneId = this.getSceneId();
            final Object other$sceneId = other.getSceneId();
            if (this$sceneId == null ? other$sceneId != null : !this$sceneId.equals(other$sceneId)) return false;
            final Object this$fps = this.getFps();
            final Object other$fps = other.getFps();
            if (this$fps == null ? other$fps != null : !this$fps.equals(other$fps)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ParamInfo;
        }

        /**
         * Same 59/43 fold over the four strings in equals order; String.hashCode depends only on
         * content, so equal ParamInfo values hash the same across JVM runs.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $audioUrl = this.getAudioUrl();
            result = result * PRIME + ($audioUrl == null ? 43 : $audioUrl.hashCode());
            final Object $audioFileMd5 = this.getAudioFileMd5();
            result = result * PRIME + ($audioFileMd5 == null ? 43 : $audioFileMd5.hashCode());
            final Object $sceneId = this.getSceneId();
            result = result * PRIME + ($sceneId == null ? 43 : $sceneId.hashCode());
            final Object $fps = this.getFps();
            result = result * PRIME + ($fps == null ? 43 : $fps.hashCode());
            return result;
        }

        /**
         * Prefixed with the outer class name to show the nesting in log output.
         */
        @Override
        public String toString() {
            return "DigitalHumanTaskCreateReq.ParamInfo(audioUrl=" + this.getAudioUrl() + ", audioFileMd5=" + this.getAudioFileMd5() + ", sceneId=" + this.getSceneId() + ", fps=" + this.getFps() + ")";
        }
    }


}
