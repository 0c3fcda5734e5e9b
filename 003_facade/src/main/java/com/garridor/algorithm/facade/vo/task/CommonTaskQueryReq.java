/*
 * Carries the filters for looking up common tasks: a task type and service channel as enums, a
 * free-text sub-channel, and task identifiers given either as a single taskId or as a taskIds
 * list. Setters return this so a query is assembled in one chain, and equality, hashing and
 * toString cover all five fields.
 */
package com.garridor.algorithm.facade.vo.task;

import com.garridor.algorithm.facade.vo.enums.CommonServiceChannelEnum;
import com.garridor.algorithm.facade.vo.enums.CommonTaskTypeEnum;

import java.io.Serializable;
import java.util.List;

/**
 * CommonTaskQueryReq
 *
 */
public class CommonTaskQueryReq implements Serializable {

    /**
     * Held as the enum type rather than a string, so only declared CommonTaskTypeEnum constants or
     * null can be set.
     */
    private CommonTaskTypeEnum taskTypeEnum;
    /**
     * KC 中央内容智能化
     */
    private CommonServiceChannelEnum serviceChannel;

    /**
     * KC 中央内容智能化子渠道值 eg:ROOM直播间
     */
    private String bizSceneChannel;


    /**
     * Both taskIds and taskId may be set at once; nothing in this class makes them exclusive or
     * checks that taskId appears in taskIds.
     */
    private List<Long> taskIds;

    private Long taskId;


    public CommonTaskTypeEnum getTaskTypeEnum() {
        return taskTypeEnum;
    }

    public CommonServiceChannelEnum getServiceChannel() {
        return serviceChannel;
    }

    public String getBizSceneChannel() {
        return bizSceneChannel;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * Returns this, so e.g. new CommonTaskQueryReq().setTaskTypeEnum(t).setTaskIds(ids) builds a
     * query in one expression.
     */
    public CommonTaskQueryReq setTaskTypeEnum(CommonTaskTypeEnum taskTypeEnum) {
        this.taskTypeEnum = taskTypeEnum;
        return this;
    }

    public CommonTaskQueryReq setServiceChannel(CommonServiceChannelEnum serviceChannel) {
        this.serviceChannel = serviceChannel;
        return this;
    }

    public CommonTaskQueryReq setBizSceneChannel(String bizSceneChannel) {
        this.bizSceneChannel = bizSceneChannel;
        return this;
    }

    public CommonTaskQueryReq setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
        return this;
    }

    public CommonTaskQueryReq setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    /**
     * Equal when all five fields match, with null matching only null; taskIds is compared by
     * List.equals, which is order-sensitive, so [1, 2] and [2, 1] differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CommonTaskQueryReq)) return false;
        final CommonTaskQueryReq other = (CommonTaskQueryReq) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$taskId = this.getTaskId();
        final Object other$taskId = other.getTaskId();
        if (this$taskId == null ? other$taskId != null : !this$taskId.equals(other$taskId)) return false;
        final Object this$taskTypeEnum = this.getTaskTypeEnum();
        final Object other$taskTypeEnum = other.getTaskTypeEnum();
        if (this$taskTypeEnum == null ? other$taskTypeEnum != null : !this$taskTypeEnum.equals(other$taskTypeEnum))
            return false;
        final Object this$serviceChannel = this.getServiceChannel();
        final Object other$serviceChannel = other.getServiceChannel();
        if (this$serviceChannel == null ? other$serviceChannel != null : !this$serviceChannel.equals(other$serviceChannel))
            return false;
        final Object this$bizSceneChannel = this.getBizSceneChannel();
        final Object other$bizSceneChannel = other.getBizSceneChannel();
        if (this$bizSceneChannel == null ? other$bizSceneChannel != null : !this$bizSceneChannel.equals(other$bizSceneChannel))
            return false;
        final Object this$taskIds = this.getTaskIds();
        final Object other$taskIds = other.getTaskIds();
        if (this$taskIds == null ? other$taskIds != null : !this$taskIds.equals(other$taskIds)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CommonTaskQueryReq;
    }

    /**
     * Same 59 multiplier and 43-for-null scheme over taskId, taskTypeEnum, serviceChannel,
     * bizSceneChannel and taskIds in that order; enum hashes are identity-based, so this value can
     * differ between JVM runs even for equal queries.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $taskId = this.getTaskId();
        result = result * PRIME + ($taskId == null ? 43 : $taskId.hashCode());
        final Object $taskTypeEnum = this.getTaskTypeEnum();
        result = result * PRIME + ($taskTypeEnum == null ? 43 : $taskTypeEnum.hashCode());
        final Object $serviceChannel = this.getServiceChannel();
        result = result * PRIME + ($serviceChannel == null ? 43 : $serviceChannel.hashCode());
        final Object $bizSceneChannel = this.getBizSceneChannel();
        result = result * PRIME + ($bizSceneChannel == null ? 43 : $bizSceneChannel.hashCode());
        final Object $taskIds = this.getTaskIds();
        result = result * PRIME + ($taskIds == null ? 43 : $taskIds.hashCode());
        return result;
    }

    /**
     * Prints the two enums through their own toString alongside the raw sub-channel and both id
     * fields.
     */
    @Override
    public String toString() {
        return "CommonTaskQueryReq(taskTypeEnum=" + this.getTaskTypeEnum() + ", serviceChannel=" + this.getServiceChannel() + ", bizSceneChannel=" + this.getBizSceneChannel() + ", taskIds=" + this.getTaskIds() + ", taskId=" + this.getTaskId() + ")";
    }
}
