/*
 * Describes an audio extraction task returned to callers: task identity, channels, status text and
 * a nested AudioClipInfo with the source and extracted audio locations plus the clip window.
 * Setters on both classes return this, so a response can be built in one chained expression. The
 * status is held as a raw string and turned into AlgorithmTaskStatusEnum only on demand through
 * statusEnum(). Equality and hashing on each class cover every field, and the outer class reaches
 * into the nested AudioClipInfo through its own equals and hashCode.
 */
package com.garridor.algorithm.facade.vo.task;

import com.garridor.algorithm.facade.vo.enums.AlgorithmTaskStatusEnum;

import java.io.Serializable;

/**
 * AudioClipTaskResponse 音频提取任务相关返回
 */
public class AudioClipTaskResponse implements Serializable {


    /**
     * 任务ID 内容创投任务ID
     */
    private Long taskId;


    /**
     * 任务类型
     */
    private String taskType;


    /**
     * 创投渠道标识 AD内容创投
     */
    private String serviceChannel;

    /**
     * 内容创投子渠道 eg:ROOM直播间
     */
    private String bizSceneChannel;

    /**
     * AlgorithmTaskStatusEnum
     * INIT 任务初始化 PROGRESS任务进行中 FINISHED任务完成 FAILURE任务失败
     */
    private String status;


    /**
     * 音频提取详情
     */
    private AudioClipInfo audioClipInfo;

    /**
     * Converts the stored status string on each call by delegating to AlgorithmTaskStatusEnum.of;
     * nothing is cached, so a later setStatus changes what this returns. The result for a null or
     * unrecognised string is whatever of decides.
     */
    public AlgorithmTaskStatusEnum statusEnum() {
        return AlgorithmTaskStatusEnum.of(this.status);
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getServiceChannel() {
        return serviceChannel;
    }

    public String getBizSceneChannel() {
        return bizSceneChannel;
    }

    public String getStatus() {
        return status;
    }

    public AudioClipInfo getAudioClipInfo() {
        return audioClipInfo;
    }

    /**
     * Returns this instead of void, so calls chain, e.g. new
     * AudioClipTaskResponse().setTaskId(1L).setStatus(s); this fluent shape differs from the
     * JavaBeans convention of void setters.
     */
    public AudioClipTaskResponse setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public AudioClipTaskResponse setTaskType(String taskType) {
        this.taskType = taskType;
        return this;
    }

    public AudioClipTaskResponse setServiceChannel(String serviceChannel) {
        this.serviceChannel = serviceChannel;
        return this;
    }

    public AudioClipTaskResponse setBizSceneChannel(String bizSceneChannel) {
        this.bizSceneChannel = bizSceneChannel;
        return this;
    }

    public AudioClipTaskResponse setStatus(String status) {
        this.status = status;
        return this;
    }

    public AudioClipTaskResponse setAudioClipInfo(AudioClipInfo audioClipInfo) {
        this.audioClipInfo = audioClipInfo;
        return this;
    }

    /**
     * Two responses are equal when all six fields match, with null equal only to null; the nested
     * audioClipInfo is compared by AudioClipInfo.equals, so clip contents, not object identity,
     * decide.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AudioClipTaskResponse)) return false;
        final AudioClipTaskResponse other = (AudioClipTaskResponse) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with this class, which keeps equals symmetric when a subclass adds fields.
        if (!other.canEqual((Object) this)) return false;
        final Object this$taskId = this.getTaskId();
        final Object other$taskId = other.getTaskId();
        if (this$taskId == null ? other$taskId != null : !this$taskId.equals(other$taskId)) return false;
        final Object this$taskType = this.getTaskType();
        final Object other$taskType = other.getTaskType();
        if (this$taskType == null ? other$taskType != null : !this$taskType.equals(other$taskType)) return false;
        final Object this$serviceChannel = this.getServiceChannel();
        final Object other$serviceChannel = other.getServiceChannel();
        if (this$serviceChannel == null ? other$serviceChannel != null : !this$serviceChannel.equals(other$serviceChannel))
            return false;
        final Object this$bizSceneChannel = this.getBizSceneChannel();
        final Object other$bizSceneChannel = other.getBizSceneChannel();
        if (this$bizSceneChannel == null ? other$bizSceneChannel != null : !this$bizSceneChannel.equals(other$bizSceneChannel))
            return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$audioClipInfo = this.getAudioClipInfo();
        final Object other$audioClipInfo = other.getAudioClipInfo();
        if (this$audioClipInfo == null ? other$audioClipInfo != null : !this$audioClipInfo.equals(other$audioClipInfo))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AudioClipTaskResponse;
    }

    /**
     * Folds the same six fields used by equals as result = result*59 + fieldHash, with 43 for a
     * null field; with every field null the first two steps give 1*59+43 = 102 and 102*59+43 =
     * 6061. Field order changes the value, so reordering these steps changes hashes though not
     * equality.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $taskId = this.getTaskId();
        result = result * PRIME + ($taskId == null ? 43 : $taskId.hashCode());
        final Object $taskType = this.getTaskType();
        result = result * PRIME + ($taskType == null ? 43 : $taskType.hashCode());
        final Object $serviceChannel = this.getServiceChannel();
        result = result * PRIME + ($serviceChannel == null ? 43 : $serviceChannel.hashCode());
        final Object $bizSceneChannel = this.getBizSceneChannel();
        result = result * PRIME + ($bizSceneChannel == null ? 43 : $bizSceneChannel.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $audioClipInfo = this.getAudioClipInfo();
        result = result * PRIME + ($audioClipInfo == null ? 43 : $audioClipInfo.hashCode());
        return result;
    }

    /**
     * Prints the nested info through AudioClipInfo.toString, so the clip URLs and times appear
     * inline.
     */
    @Override
    public String toString() {
        return "AudioClipTaskResponse(taskId=" + this.getTaskId() + ", taskType=" + this.getTaskType() + ", serviceChannel=" + this.getServiceChannel() + ", bizSceneChannel=" + this.getBizSceneChannel() + ", status=" + this.getStatus() + ", audioClipInfo=" + this.getAudioClipInfo() + ")";
    }


    /**
     * AudioClipInfo
     */
    public static class AudioClipInfo implements Serializable {

        /**
         * 原始音频OSS地址
         */
        private String originalAudioOssUrl;

        /**
         * 拆音频开始时间 单位时间戳 毫秒数
         */
        private Long startTime;

        /**
         * 拆音频结束时间 单位时间戳 毫秒数
         */
        private Long endTime;

        /**
         * 拆后音频OSS 地址
         */
        private String extractAudioOssUrl;

        public String getOriginalAudioOssUrl() {
            return originalAudioOssUrl;
        }

        /**
         * Per the field comment these are millisecond timestamps; nothing here checks that
         * startTime comes before endTime or that either is set.
         */
        public Long getStartTime() {
            return startTime;
        }

        public Long getEndTime() {
            return endTime;
        }

        public String getExtractAudioOssUrl() {
            return extractAudioOssUrl;
        }

        public AudioClipInfo setOriginalAudioOssUrl(String originalAudioOssUrl) {
            this.originalAudioOssUrl = originalAudioOssUrl;
            return this;
        }

        /**
         * Like the other setters here, returns this for chaining and accepts null, which equals
         * and hashCode both handle.
         */
        public AudioClipInfo setStartTime(Long startTime) {
            this.startTime = startTime;
            return this;
        }

        public AudioClipInfo setEndTime(Long endTime) {
            this.endTime = endTime;
            return this;
        }

        public AudioClipInfo setExtractAudioOssUrl(String extractAudioOssUrl) {
            this.extractAudioOssUrl = extractAudioOssUrl;
            return this;
        }

        /**
         * Compares startTime and endTime first, then the two URLs; the check order only affects
         * which mismatch ends the method early, not the result.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AudioClipInfo)) return false;
            final AudioClipInfo other = (AudioClipInfo) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$startTime = this.getStartTime();
            final Object other$startTime = other.getStartTime();
            if (this$startTime == null ? other$startTime != null : !this$startTime.equals(other$startTime))
                return false;
            final Object this$endTime = this.getEndTime();
            final Object other$endTime = other.getEndTime();
            if (this$endTime == null ? other$endTime != null : !this$endTime.equals(other$endTime)) return false;
            final Object this$originalAudioOssUrl = this.getOriginalAudioOssUrl();
            final Object other$originalAudioOssUrl = other.getOriginalAudioOssUrl();
            if (this$originalAudioOssUrl == null ? other$originalAudioOssUrl != null : !this$originalAudioOssUrl.equals(other$originalAudioOssUrl))
                return false;
            final Object this$extractAudioOssUrl = this.getExtractAudioOssUrl();
            final Object other$extractAudioOssUrl = other.getExtractAudioOssUrl();
            if (this$extractAudioOssUrl == null ? other$extractAudioOssUrl != null : !this$extractAudioOssUrl.equals(other$extractAudioOssUrl))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof AudioClipInfo;
        }

        /**
         * Uses the same 59/43 fold over startTime, endTime, originalAudioOssUrl and
         * extractAudioOssUrl in that order; a Long hashes as (int)(value ^ (value >>> 32)), so
         * startTime 1000L gives 1*59+1000 = 1059 after the first step, then 1059*59+43 = 62524 if
         * endTime is null.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $startTime = this.getStartTime();
            result = result * PRIME + ($startTime == null ? 43 : $startTime.hashCode());
            final Object $endTime = this.getEndTime();
            result = result * PRIME + ($endTime == null ? 43 : $endTime.hashCode());
            final Object $originalAudioOssUrl = this.getOriginalAudioOssUrl();
            result = result * PRIME + ($originalAudioOssUrl == null ? 43 : $originalAudioOssUrl.hashCode());
            final Object $extractAudioOssUrl = this.getExtractAudioOssUrl();
            result = result * PRIME + ($extractAudioOssUrl == null ? 43 : $extractAudioOssUrl.hashCode());
            return result;
        }

        /**
         * Prefixed with the outer class name to mark the nested type in log output.
         */
        @Override
        public String toString() {
            return "AudioClipTaskResponse.AudioClipInfo(originalAudioOssUrl=" + this.getOriginalAudioOssUrl() + ", startTime=" + this.getStartTime() + ", endTime=" + this.getEndTime() + ", extractAudioOssUrl=" + this.getExtractAudioOssUrl() + ")";
        }
    }


}
