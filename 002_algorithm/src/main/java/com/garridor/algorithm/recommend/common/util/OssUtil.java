/*
 * Static helpers over an OSS client read an object as UTF-8 text, write text or a file as an
 * object, and split an object URL into endpoint, bucket and key. Every exception from a read or
 * write is rethrown as a BizException with code 500. Its message names the bucket and key and
 * appends the cause's message.
 */
package com.garridor.algorithm.recommend.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.OSSObject;
import com.garridor.common.util.exception.BizException;

/**
 * Object reads and writes through the OSS SDK; failures come back as BizException.
 */
public final class OssUtil {
    private OssUtil() {
    }

    public static String getContent(OSS client, String bucketName, String objectPath) {
        // Both the object and its content stream are closed when the read ends, on success or
        // failure.
        try (OSSObject object = client.getObject(bucketName, objectPath);
             InputStream content = object.getObjectContent()) {
            return new String(content.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new BizException(500, "oss读取失败: " + bucketName + "/" + objectPath + ", " + e.getMessage());
        }
    }

    public static void putObjectByString(OSS client, String bucketName, String objectKey, String content) {
        try {
            client.putObject(bucketName, objectKey, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new BizException(500, "oss上传失败: " + bucketName + "/" + objectKey + ", " + e.getMessage());
        }
    }

    public static void putObjectByFile(OSS client, String bucketName, String objectKey, File file) {
        try {
            client.putObject(bucketName, objectKey, file);
        } catch (Exception e) {
            throw new BizException(500, "oss上传失败: " + bucketName + "/" + objectKey + ", " + e.getMessage());
        }
    }

    /**
     * Splits an object URL {@code scheme://bucket.endpoint-host/object/path} into
     * {@code {scheme://endpoint-host, bucket, object/path}}; a part the URL lacks is blank.
     */
    public static String[] splitUrl(URL url) {
        String authority = url.getAuthority();
        int dot = authority.indexOf('.');
        String path = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
        if (dot <= 0 || path.isEmpty()) {
            return new String[]{url.getProtocol() + "://" + authority, "", ""};
        }
        return new String[]{url.getProtocol() + "://" + authority.substring(dot + 1), authority.substring(0, dot), path};
    }
}
