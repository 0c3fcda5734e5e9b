/*
 * Carries the list of file URLs for a sell-point extraction request as a serializable value
 * object, with equality, hashing and text form all derived from that one list.
 */
package com.garridor.algorithm.facade.vo;

import java.io.Serializable;
import java.util.List;

/**
 * sellPoint 商品卖点提取-Request
 */
public class SellPointExtractionGenerateRequest implements Serializable {

    /**
     * May be null; equals, hashCode and toString all read it through the getter, and a null list
     * is equal only to another null list.
     */
    private List<String> fileUrls;

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SellPointExtractionGenerateRequest)) return false;
        final SellPointExtractionGenerateRequest other = (SellPointExtractionGenerateRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$fileUrls = this.getFileUrls();
        final Object other$fileUrls = other.getFileUrls();
        if (this$fileUrls == null ? other$fileUrls != null : !this$fileUrls.equals(other$fileUrls)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SellPointExtractionGenerateRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $fileUrls = this.getFileUrls();
        // A null list hashes to 1*59+43 = 102; otherwise the list's own hash is added to 59.
        result = result * PRIME + ($fileUrls == null ? 43 : $fileUrls.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SellPointExtractionGenerateRequest(fileUrls=" + this.getFileUrls() + ")";
    }
}
