/*
 * Keeps one OssClient per region, loaded from each *.json file in a directory whose path is given
 * as a JSON string, with the region taken from each file name. Each client is obtained through
 * GlobalResource.getOrCreate with that file's JSON object. getContentByUrl splits an OSS URL,
 * derives the region from the endpoint host, picks the matching client and reads the object from
 * the bucket and path in the URL. close does nothing, so the clients are never shut down here.
 */
package com.garridor.algorithm.util.global_resource;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.recommend.common.util.OssUtil;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.common.util.exception.BizException;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包含了多个oss客户端实例
 * 使用目录下的 *.json 配置文件初始化, 每个文件对应一个区域
 * 提供 getContentByUrl 和 get 方法
 */
public class OssClientPool implements GlobalResource.Resource, Closeable {

    private static final Logger log = LoggerFactory.getLogger(OssClientPool.class);

    /**
     * Set from the parameters by the first initialize.
     */
    private String directory = "";
    /**
     * Region name to client; a non-empty map is what counts as initialized.
     */
    private Map<String, OssClient> ossClients = Maps.newHashMap();

    @GlobalResource.ResourceIdentifier
    public static String resourceIdentifier(JsonElement parameters) {
        return FileUtilities.getPath(parameters != null && parameters.isJsonPrimitive() ?
                parameters.getAsJsonPrimitive().getAsString() :
                "");
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    protected void finalize() {
        log.debug("Finalize begin");
        try {
            close();
        } catch (IOException e) {
            log.error("Exception happened while closing oss_clients", e);
        } finally {
            log.debug("Finalize end");
        }
    }

    @Override
    public int initialize(JsonElement parameters) {
        // 防止重复初始化
        if (this.isInitialized()) {
            // A directory without any JSON file leaves the map empty, so a later call scans again.
            return 0;
        }
        // parameters must be a JSON string; getAsString throws for objects and arrays, and that
        // exception is not caught here.
        this.directory = parameters.getAsString();

        List<String> resourceFiles;
        try {
            resourceFiles = FileUtilities.getResourceFilesWithPattern(this.directory, "*.json");
        } catch (IOException e) {
            log.error("Failed to get resource files in " + this.directory, e);
            return -1;
        }

        log.info("init for ossclientpool, directory:{}, resourceFiles size: {}",
            this.directory, resourceFiles.size());

        for (String resourceFile : resourceFiles) {
            // 区域名取文件名中第一个 . 之前的部分
            String region = resourceFile.split("\\.")[0];
            // Plain concatenation, so the directory needs its trailing separator: "conf/oss/" and
            // "bj.json" give "conf/oss/bj.json".
            String fullPath = this.directory + resourceFile;
            try (Reader reader = FileUtilities.getReader(fullPath)) {
                // A file that does not parse to a JSON object passes null to getOrCreate.
                Optional<OssClient> ossClient =
                        GlobalResource.getOrCreate(OssClient.class,
                                JsonUtils.fromReader(reader, JsonObject.class).orElse(null));
                if (!ossClient.isPresent()) {
                    log.error("Failed to new OssClient instance with config: {}", fullPath);
                    // Regions added before the failing file stay in the map, and isInitialized
                    // then reports true.
                    return -1;
                }
                // Two files with the same region, such as "bj.a.json" and "bj.b.json", leave only
                // the client from the file read last.
                this.ossClients.put(region, ossClient.get());

                log.info("ossClient region: {}", region);

            } catch (Exception e) {
                log.error("Failed to new OssClient with config={}", fullPath);
                return -1;
            }
        }

        return 0;
    }

    public boolean isInitialized() {
        return !this.ossClients.isEmpty();
    }

    public Set<String> names() {
        // Key set view of the map itself, so it reflects later changes.
        return this.ossClients.keySet();
    }

    public Optional<OssClient> get(String name) {
        return Optional.ofNullable(this.ossClients.get(name));
    }

    /**
     * 根据url获取文本内容
     *
     * @param url oss地址
     * @return 内容文本
     * @throws BizException InternalServerError 500
     */
    public String getContentByUrl(URL url) throws BizException {
        if (!this.isInitialized() || url == null) {
            log.error("client is uninitialized or url is null");
            throw new BizException(500, "oss客户端未初始化/url为空");
        }

        String[] urlDetails = OssUtil.splitUrl(url);
        // Element 0 supplies the region, and elements 1 and 2 are passed to getContent as bucket
        // and object path; all three must be non-blank.
        if (urlDetails.length < 3 || StringUtils.isAnyBlank(urlDetails[0], urlDetails[1], urlDetails[2])) {
            log.error("Invalid url={}, details={}", url, urlDetails);
            throw new BizException(500, "无效的url");
        }

        for (int i = 0; i < urlDetails.length; i++) {
            log.info("oss url: {}", urlDetails[i]);
        }

        // 校验通过：从endpoint中取得区域名
        String region = urlDetails[0].split("\\.", 3)[0].split("://", 2)[1];

        OssClient ossClient = this.get(region).orElse(null);
        if (ossClient == null) {
            log.error("No oss client named {}", region);
            throw new BizException(500, "找不到指定的oss客户端");
        }

        // getContent may itself throw BizException from OssClient or OssUtil.
        return ossClient.getContent(urlDetails[1], urlDetails[2]);
    }

}
