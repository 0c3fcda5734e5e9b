/*
 * Deprecated serializable request bean for speech synthesis: the text plus a speaker choice and
 * integer speech rate and volume, with Lombok-generated accessors.
 */
package com.garridor.algorithm.facade.vo;

import lombok.Data;

import java.io.Serializable;

@Data
@Deprecated
public class AliyunSpeechSynthesizerRequest implements Serializable {

    private static final long serialVersionUID = -1739119774295318993L;

    private String text;

    /**
     * 选择不同发音的发言人
     */
    private String audioSpeaker;


    /**
     * 语速
     */
    private Integer speechRate;

    /**
     * 音量
     */
    private Integer volume;


}
