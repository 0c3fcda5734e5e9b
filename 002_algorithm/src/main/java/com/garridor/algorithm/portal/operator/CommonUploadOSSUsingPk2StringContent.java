/*
 * Uploads each string in a key-to-content map from the context to object storage, and records how
 * many uploads succeeded and the URLs they produced. initialize finds the OSS client in the global
 * resources by its configured id. It takes the bucket and path prefix from a scene config in the
 * global context, reached through a path that the config supplies. invoke then stores each entry
 * under prefix/day/key, where day is the current date formatted yyyy_MM_dd, and writes the success
 * count and the URL list to the configured context keys.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ClassUtils;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.OssClient;
import com.garridor.common.util.AssertsUtil;
import com.garridor.common.util.exception.BizException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUploadOSSUsingPk2StringContent extends Operator {
    private static final Logger log = LoggerFactory.getLogger(CommonUploadOSSUsingPk2StringContent.class);
    @NonNull
    private static final ContextPath cp4InputPK2StringContentName = ContextPath.compile("$['input']['pk2StringContentName']").get();
    @NonNull
    private static final ContextPath cp4OutputTotalCountName = ContextPath.compile("$['output']['totalCountName']").get();
    @NonNull
    private static final ContextPath cp4OutputOssPathListName = ContextPath.compile("$['output']['ossPathListName']").get();
    @NonNull
    private static final ContextPath cp4OptionOssBucketName = ContextPath.compile("$['ossBucketName']").get();
    @NonNull
    private static final ContextPath cp4OptionOssPathPrefix = ContextPath.compile("$['ossPathPrefix']").get();

    private String inoutPK2StringContentName = null;
    private String outputTotalCountName = null;
    private String outputOssPathListName = null;
    /**
     * Holds the Optional returned by ClassUtils.safeCast. It stays null until initialize runs,
     * which is why the check below tests for null as well as for empty.
     */
    private Optional<OssClient> ossClient;
    private String ossBucketName = null;
    private String ossPathPrefix = null;
    private Boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config, final ContextReader globalContext, final Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader configReader = new ContextReader(config, true);
        configReader.readAsString(cp4InputPK2StringContentName).ifPresent(x -> inoutPK2StringContentName = x);
        configReader.readAsString(cp4OutputTotalCountName).ifPresent(x -> outputTotalCountName = x);
        configReader.readAsString(cp4OutputOssPathListName).ifPresent(x -> outputOssPathListName = x);
        String ossClientId = ContextReader.getOrBlank(configReader, "$['option']['oss_client_id']");
        // A missing id and a resource that is not an OssClient both end up here and make
        // initialize fail.
        ossClient = ClassUtils.safeCast(globalResources.getOrDefault(ossClientId, null), OssClient.class);
        if (ossClient == null || !ossClient.isPresent()) {
            log.error("Missing oss client named {}: {}", ossClientId, config);
            return false;
        }
        // option.oss_scene is itself a path string. It is compiled and then read from
        // globalContext as a Map holding ossBucketName and ossPathPrefix. If any step fails to
        // match, bucket and prefix stay null, and the check below rejects them.
        configReader.read(ContextPath.compile("$['option']['oss_scene']").get(), JsonPrimitive.class)
                .ifPresent(x -> ContextPath.compile(x.getAsString()).ifPresent(path -> globalContext.read(path, Map.class).ifPresent(y -> {
                    ContextReader sceneConfig = new ContextReader(y);
                    sceneConfig.read(cp4OptionOssBucketName, String.class).ifPresent(value -> ossBucketName = value);
                    sceneConfig.read(cp4OptionOssPathPrefix, String.class).ifPresent(value -> ossPathPrefix = value);
                })));
        // This check runs after the client lookup, so a missing client is reported first even when
        // these values are also absent.
        if (StringUtils.isAnyEmpty(inoutPK2StringContentName, outputTotalCountName, outputOssPathListName, ossBucketName, ossPathPrefix)) {
            log.error("UploadOSS.initialize: None of (inoutPK2StringContentName, outputTotalCountName, outputOssPathListName, ossBucketName, ossPathPrefix) should be empty/null");
            return false;
        }

        hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(final Context context) {
        if (!isInitialized()) {
            log.error("CommonUploadOSSUsingPk2StringContent has not been initialized");
            return false;
        }
        Optional<Map> pk2StringContent = context.read(inoutPK2StringContentName, Map.class);
        if (!pk2StringContent.isPresent()) {
            log.error("CommonUploadOSSUsingPk2StringContent: pk2StringContent not found");
            return false;
        }
        // A new formatter is made on each call. SimpleDateFormat uses the default time zone, so
        // the day folder follows the server clock.
        SimpleDateFormat sdfDay = new SimpleDateFormat();
        sdfDay.applyPattern("yyyy_MM_dd");
        String requestDay = sdfDay.format(System.currentTimeMillis());
        try {
            AtomicReference<Long> uploadCount = new AtomicReference<>(0L);
            List<String> ossPathList = new ArrayList<>();
            // The counter and the list are written from inside the lambda, which can only capture
            // effectively final locals; hence the AtomicReference.
            pk2StringContent.get().forEach((pk, protocol) -> {
                String protocolOssFileName = ossPathPrefix + "/" + requestDay + "/" + pk;
                String fullOssFileName = String.format("https://%s.%s/%s", ossBucketName, ossClient.get().getEndpoint().substring(8), protocolOssFileName);
                try {
                    // A failure for one entry is logged and skipped, including a value that is not
                    // a String and fails the cast. The count and URL list then cover only the
                    // entries that got past this call.
                    AssertsUtil.isBlank(ossClient.get().putObject(ossBucketName, protocolOssFileName, (String) protocol), 500, "上传oss失败");
                    uploadCount.getAndSet(uploadCount.get() + 1);
                    ossPathList.add(fullOssFileName);
                    log.info("OssUtil uploadString file name :{}", fullOssFileName);
                } catch (Exception e) {
                    log.error("OssUtil uploadString file failed name:{}", fullOssFileName, e);
                }
            });
            // The count is stored as a Long and the paths as a Java List of strings, in map
            // iteration order.
            context.put(outputTotalCountName, uploadCount.get());
            context.put(outputOssPathListName, ossPathList);
        } catch (Exception e) {
            log.error("CommonUploadOSSUsingPk2StringContent uploadString file all failed", e);
            throw new BizException(ResultStatusEnum.OSS_PUSH_ERROR);
        }
        return true;
    }
}
