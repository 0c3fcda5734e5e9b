/*
 * Holds one Aliyun OSS client built from an endpoint and an access key id and secret, given either
 * inline as a JSON object or as a JSON string naming a file that holds that object. Both forms are
 * parsed into ClientOptions, and the identifier is those options serialised back to JSON, so a
 * file and an inline object with the same fields give the same text. initialize creates the client
 * once; getContent, putObject and putObjectByFile throw BizException 500 before that and otherwise
 * delegate to OssUtil. close and finalize shut the client down.
 */
package com.garridor.algorithm.util.global_resource;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.recommend.common.util.OssUtil;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.common.util.exception.BizException;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 OssClient.ClientOptions 初始化oss的客户端
 * 提供 getContent、putObject 方法
 */
public class OssClient implements GlobalResource.Resource, Closeable {

    private static final Logger log = LoggerFactory.getLogger(OssClient.class);

    /**
     * Set only when initialize succeeds; "" before that.
     */
    private String endpoint = "";
    private OSSClient ossClient = null;

    private static boolean validateOptions(ClientOptions options) {
        // Fails for null options or when any of the three fields is null, empty or blank.
        return (options != null
                && !StringUtils.isAnyBlank(options.endpoint, options.accessKeyId, options.accessKeySecret));
    }

    @GlobalResource.ResourceIdentifier
    public static String resourceIdentifier(JsonElement parameters) {
        ClientOptions options = asOptions(parameters);
        // "" when the parameters could not be parsed into options.
        return options != null ? options.toJson().toString() : "";
    }

    private static ClientOptions asOptions(JsonElement parameters) {
        ClientOptions options = null;
        // parameters must not be null here, since isJsonObject is called on it directly. JSON
        // arrays and JSON null fall through and give null options.
        if (parameters.isJsonObject()) {
            options = ClientOptions.fromJson(parameters.getAsJsonObject());
        } else if (parameters.isJsonPrimitive()) {
            String path = parameters.getAsString();
            try (Reader reader = FileUtilities.getReader(path)) {
                // A file that does not parse to a JSON object, or any exception while opening or
                // reading it, is logged and leaves options null.
                JsonObject jsonObject = JsonUtils.fromReader(reader, JsonObject.class).orElse(null);
                if (jsonObject == null) {
                    log.error("Can't load json from file: {}", path);
                } else {
                    options = ClientOptions.fromJson(jsonObject);
                }
            } catch (Exception e) {
                log.error("Failed to get reader with config=" + path, e);
            }
        }
        return options;
    }

    @Override
    public void close() throws IOException {
        // Does nothing when never initialized. ossClient keeps its reference after shutdown, so
        // isInitialized still reports true afterwards.
        if (this.ossClient != null) {
            this.ossClient.shutdown();
        }
    }

    @Override
    protected void finalize() {

        log.debug("Finalize begin");
        try {
            close();
        } catch (IOException e) {
            log.error("Exception happened while closing oss_client", e);
        } finally {
            log.debug("Finalize end");
        }
    }

    @Override
    public int initialize(JsonElement parameters) {

        // 已经初始化过
        if (this.isInitialized()) {
            return 0;
        }

        ClientOptions options = asOptions(parameters);
        if (!validateOptions(options)) {
            return -1;
        }

        this.ossClient = new OSSClient(options.endpoint,
                new DefaultCredentialProvider(options.accessKeyId, options.accessKeySecret),
                null);

        // endpoint is recorded only after the client has been created.
        this.endpoint = options.endpoint;
        return 0;
    }

    public boolean isInitialized() {
        return this.ossClient != null;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public String getContent(String bucketName, String ossPath) throws BizException {
        if (this.ossClient == null) {
            log.error("OssClient is null, bucketName={}, ossPath={}", bucketName, ossPath);
            throw new BizException(500, "oss客户端未初始化");
        }
        return OssUtil.getContent(this.get(), bucketName, ossPath);
    }

    public String putObject(String bucketName, String objectKey, String objectContent) {
        if (this.ossClient == null) {
            log.error(
                    "OssClient is null, bucketName={}, objectKey={}, objectContent={}",
                    bucketName,
                    objectKey,
                    objectContent
            );
            throw new BizException(500, "oss客户端未初始化");
        }
        // Failed uploads are logged and return "" instead of throwing; success returns bucket and
        // key joined by "/", e.g. "b1" and "a/x.txt" give "b1/a/x.txt".
        String fullPath = "";
        try {
            OssUtil.putObjectByString(this.get(), bucketName, objectKey, objectContent);
            fullPath = bucketName + "/" + objectKey;
        } catch (BizException e) {
            log.error(
                    "Failed to put object with string, bucketName={}, objectKey={}, objectContent={}, exception={}",
                    bucketName,
                    objectKey,
                    objectContent,
                    e.getMessage()
            );
        }
        return fullPath;
    }

    public String putObjectByFile(String bucketName, String objectKey, Path tempFile) {
        if (this.ossClient == null) {
            log.error(
                "OssClient is null, bucketName={}, objectKey={}, objectContent={}",
                bucketName,
                objectKey,
                tempFile
            );
            throw new BizException(500, "oss客户端未初始化");
        }
        // Same contract as putObject: "" on BizException, "bucket/key" on success.
        String fullPath = "";
        try {
            OssUtil.putObjectByFile(this.get(), bucketName, objectKey, tempFile.toFile());
            fullPath = bucketName + "/" + objectKey;
        } catch (BizException e) {
            log.error(
                    "Failed to put object with File, bucketName={}, objectKey={}, tempFile={}, exception={}",
                    bucketName,
                    objectKey,
                    tempFile,
                    e.getMessage()
            );
        }
        return fullPath;
    }

    private final OSSClient get() {
        return this.ossClient;
    }

    /**
     * Its field names endpoint, accessKeyId and accessKeySecret are the JSON keys read by fromJson
     * and written by toJson.
     */
    protected static class ClientOptions implements Cloneable {

        String endpoint;
        String accessKeyId;
        String accessKeySecret;

        static ClientOptions fromJson(JsonObject parameters) {
            ClientOptions result = null;
            if (parameters != null) {
                // A failed conversion gives null, which validateOptions then rejects.
                result = JsonUtils.fromJson(parameters, ClientOptions.class).orElse(null);
            }
            return result;
        }

        JsonObject toJson() {
            return JsonUtils.toJsonTree(this).getAsJsonObject();
        }

    }
}
