/*
 * Holds the result of a digital human video algorithm task: task identity, source and scene
 * channels, a raw status string, and a nested record describing the produced video. Lombok
 * generates accessors, equals, hashCode and toString, and setters return the instance so calls can
 * be chained. The status stays a string, and statusEnum converts it on demand.
 */
package com.garridor.algorithm.facade.vo.task;

import com.garridor.algorithm.facade.vo.enums.AlgorithmTaskStatusEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 算法任务数字人视频响应结果
 */
@Data
@Accessors(chain = true)
public class DigitalHumanTaskResponse implements Serializable {

    private Long taskId;


    private String taskType;

    /**
     * 服务来源渠道获取数字人
     */
    private String serviceChannel;

    /**
     * 业务场景渠道获取数字人
     */
    private String bizSceneChannel;

    /**
     * 状态
     */
    private String status;

    /**
     * 数字人视频信息
     */
    private DigitalHumanInfo digitalHumanInfo;

    /**
     * Converts the stored string anew on each call, so a later setStatus is always reflected; the
     * result for null or unrecognised values is whatever AlgorithmTaskStatusEnum.of returns.
     */
    public AlgorithmTaskStatusEnum statusEnum() {
        return AlgorithmTaskStatusEnum.of(status);
    }

    /**
     * 数字人视频信息
     */
    @Data
    @Accessors(chain = true)
    public static class DigitalHumanInfo implements Serializable{

        /**
         * The nested record is Serializable too, which Java serialization requires for the
         * enclosing response's digitalHumanInfo field.
         */
        private Long id;

        /**
         * 数字人形象名称
         */
        private String videoName;

        /**
         * 失败原因
         */
        private String failReason;

        /**
         * 数字人视频容器
         */
        private String videoFormat;

        /**
         * 数字人视频地址
         */
        private String videoUrl;

        /**
         * 数字人视频地址
         */
        private String videoOssUrl;

        /**
         * 水平数字人视频地址
         */
        private String horizontal;

        /**
         * 垂直数字人视频地址
         */
        private String vertical;

        /**
         * 数字人视频时长
         */
        private String duration;

        /**
         * 数字人视频ms时长
         */
        private Long durationMs;

        /**
         * 数字人视频大小
         */
        private String videoSize;

        /**
         * 视频封面地址
         */
        private String coverUrl;

        /**
         * 数字人抠图原图
         */
        private String maskUrl;

        /**
         * srt文件地址
         */
        private String srtUrl;
    }
}
