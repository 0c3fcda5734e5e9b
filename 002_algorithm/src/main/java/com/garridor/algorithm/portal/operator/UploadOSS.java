/*
 * Uploads each banner protocol and its matching draft design to OSS, then builds a trimmed list of
 * recommended template records from the entries that succeeded. initialize reads context key names
 * and an OSS client id from the config, looks the client up among the global resources, and
 * resolves the bucket and path prefix through a scene path stored in the global variables. invoke
 * pairs each bannerProtocolMap entry with draftDesignMap by key and parses ids out of the key. It
 * then writes the total count, the record list and a task/template-id map back to the context. A
 * failing entry is skipped, and the run fails only if none succeed.
 */
package com.garridor.algorithm.portal.operator;

import cn.hutool.core.collection.CollectionUtil;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class UploadOSS extends Operator {

    private static final Logger log = LoggerFactory.getLogger(UploadOSS.class);


    /**
     * Each input/output path reads the name of a context key from the config, and invoke reads and
     * writes the context under these names.
     */
    @NonNull
    private static final ContextPath cp4InputBannerProtocolMap = ContextPath.compile("$['input']['bannerProtocolMap']").get();

    @NonNull
    private static final ContextPath cp4InputTaskId = ContextPath.compile("$['input']['taskId']").get();
    @NonNull
    private static final ContextPath cp4InputDraftDesignMap = ContextPath.compile("$['input']['draftDesignMap']").get();

    @NonNull
    private static final ContextPath cp4InputSize = ContextPath.compile("$['input']['size']").get();
    @NonNull
    private static final ContextPath cp4OutputTotalCount = ContextPath.compile("$['output']['totalCount']").get();
    @NonNull
    private static final ContextPath cp4OutputRecommendTemplateList = ContextPath.compile("$['output']['recommendTemplateList']").get();

    @NonNull
    private static final ContextPath cp4OutputTemplateIdCatch = ContextPath.compile("$['output']['templateIdCatch']").get();



    /**
     * These paths are read from the scene map found in globalVar, not from the operator config.
     */
    @NonNull
    private static final ContextPath cp4OptionOssBucketName = ContextPath.compile("$['ossBucketName']").get();
    @NonNull
    private static final ContextPath cp4OptionOssPathPrefix = ContextPath.compile("$['ossPathPrefix']").get();




    private String inputBannerProtocolMap = null;
    private String inputTaskId = null;
    private String inputDraftDesignMap = null;
    private String inputSize = null;
    private String outputTotalCount = null;
    private String outputRecommendTemplateList = null;
    private String outputTemplateIdCatch = null;

    /**
     * Holds the result of the safe cast, and invoke calls get on it for each upload.
     */
    private Optional<OssClient> ossClient;
    private String ossBucketName = null, ossPathPrefix = null;
    private Boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        // read context paths from config
        ContextReader configReader = new ContextReader(config, true);
        configReader.readAsString(cp4InputBannerProtocolMap).ifPresent(x -> this.inputBannerProtocolMap = x);

        configReader.readAsString(cp4InputTaskId).ifPresent(x -> this.inputTaskId = x);
        configReader.readAsString(cp4InputDraftDesignMap).ifPresent(x -> this.inputDraftDesignMap = x);

        configReader.readAsString(cp4InputSize).ifPresent(x -> this.inputSize = x);

        configReader.readAsString(cp4OutputTotalCount).ifPresent(x -> this.outputTotalCount = x);
        configReader.readAsString(cp4OutputRecommendTemplateList).ifPresent(x -> this.outputRecommendTemplateList = x);
        configReader.readAsString(cp4OutputTemplateIdCatch).ifPresent(x -> this.outputTemplateIdCatch = x);

        // check OSS client
        final String ossClientId = ContextReader.getOrBlank(configReader, "$['option']['oss_client_id']");
        ossClient = ClassUtils.safeCast(globalResources.getOrDefault(ossClientId, null), OssClient.class);
        // Both a null and an empty Optional stop initialization, logging the id and the full
        // config.
        if (ossClient == null || !ossClient.isPresent()) {
            log.error("Missing oss client named {}: {}", ossClientId, config);
            return false;
        }
        // read values from config
        final ContextPath cp4OptionOssScene = ContextPath.compile("$['option']['oss_scene']").get();
        // oss_scene holds a path string, not the values themselves. The bucket and prefix come
        // from the map that path names in globalVar. An unparsable path or a missing map leaves
        // both null, and the check below then fails.
        configReader.read(cp4OptionOssScene, JsonPrimitive.class).ifPresent(x -> {
            ContextPath.compile(x.getAsString()).ifPresent(path -> {
               globalVar.read(path, Map.class).ifPresent(y ->{
                   ContextReader sceneConfig = new ContextReader(y);
                   sceneConfig.read(cp4OptionOssBucketName, String.class).ifPresent(value -> this.ossBucketName = value);
                   sceneConfig.read(cp4OptionOssPathPrefix, String.class).ifPresent(value -> this.ossPathPrefix = value);
               });
            });
        });

        // This check also covers the scene-derived OSS values, so a scene lookup that found
        // nothing above is caught here.
        if (StringUtils.isAnyEmpty(inputBannerProtocolMap, inputTaskId, inputDraftDesignMap, outputTotalCount, outputRecommendTemplateList, outputTemplateIdCatch, ossBucketName, ossPathPrefix)) {
            log.error("UploadOSS.initialize: None of " +
                    "(backgroundColourThemeList, esTemplateEntryList, draftDesignList, " +
                    "inputDraftDesignMap, inputSubtitle,"
                    + "inputCommodityImgMaskBoundingBox, "
                    + "outputDraftDesignList, outputDraftDesignPKList,"
                    + "ossBucketName,"
                    + "ossPathPrefix) should be empty/null");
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
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("UploadOSS has not been initialized");
            return false;
        }
        // Each of the four inputs must be present, and any missing one returns false before any
        // upload.
        final Optional<Map> bannerProtocolMap = context.read(this.inputBannerProtocolMap, Map.class);
        if (!bannerProtocolMap.isPresent()) {
            log.error("UploadOSS: backgroundColourThemeList not found");
            return false;
        }
        final Optional<JsonPrimitive> taskId = context.read(this.inputTaskId, JsonPrimitive.class);
        if (!taskId.isPresent()) {
            log.error("UploadOSS: esTemplateEntryList not found");
            return false;
        }
        final Optional<Map> draftDesignMap = context.read(this.inputDraftDesignMap, Map.class);
        if (!draftDesignMap.isPresent()) {
            log.error("UploadOSS: backgroundColourThemeList not found");
            return false;
        }
        final Optional<JsonPrimitive> size = context.read(this.inputSize, JsonPrimitive.class);
        if (!size.isPresent()) {
            log.error("UploadOSS: size not found");
            return false;
        }

            // Computed once per invoke in the JVM default time zone, so every file of one run goes
            // under the same day folder below ossPathPrefix.
            SimpleDateFormat sdfDay = new SimpleDateFormat();
            sdfDay.applyPattern("yyyy_MM_dd");
            String requestDay = sdfDay.format(System.currentTimeMillis());
        try {
            // A map that is not a LinkedHashMap throws ClassCastException here, and the outer
            // catch turns it into OSS_PUSH_ERROR. The map's iteration order sets the order of the
            // records below.
            LinkedHashMap<String, String> bannerProtocolMapGet = (LinkedHashMap<String, String>)bannerProtocolMap.get();
            List<JsonObject> recommendTemplateList = new ArrayList<>();
            // The lambda adds through this final alias, because recommendTemplateList itself is
            // reassigned by the trimming below.
            final List<JsonObject> finalRecommendTemplateList = recommendTemplateList;
            Set<String> recommendTemplateIdSet = new HashSet<>();
            bannerProtocolMapGet.entrySet().forEach(ent -> {
                // taskId is a JsonPrimitive, so concatenation uses its JSON text and a string id
                // keeps its quotes. task_id below uses getAsString instead.
                String pk = taskId.get() + "_" + ent.getKey();
                String protocol = ent.getValue();
                // Each name takes its own currentTimeMillis, so the protocol and draft suffixes
                // may differ. Draft files go into a draft subfolder of the same task folder.
                String protocolOssFileName = ossPathPrefix + requestDay + "/" + taskId.get() + "/" + pk + "_" + System.currentTimeMillis();
                String draftOssFileName = ossPathPrefix + requestDay + "/" + taskId.get() + "/draft/" + pk + "_" + System.currentTimeMillis();
                try {
                    // Any exception in this block drops only the current entry and the loop
                    // continues. Both uploads run before the key is parsed.
                    // A key missing from draftDesignMap throws here, and only that entry is
                    // skipped.
                    String draft = draftDesignMap.get().get(ent.getKey()).toString();
                    // Each putObject result goes to AssertsUtil.isBlank with code 500. Anything
                    // thrown by the second call comes after the protocol file was already
                    // uploaded.
                    AssertsUtil.isBlank(
                            ossClient.get().putObject(
                                    ossBucketName,
                                    protocolOssFileName,
                                    protocol
                            ), 500, "上传oss失败"
                    );
                    AssertsUtil.isBlank(
                            ossClient.get().putObject(
                                    ossBucketName,
                                    draftOssFileName,
                                    draft
                            ), 500, "上传oss失败"
                    );
                    // pk ends with colorThemeIndex_templateId_subTemplateId_rankScore
                    String[] splitedPk = pk.split("_");
                    // Reading from the end lets the task id contain underscores. For example, key
                    // 2_T1_S3_0.95 gives rankScore 0.95, subTemplateId S3, templateId T1 and
                    // colorThemeIndex 2. Fewer than four parts throws
                    // ArrayIndexOutOfBoundsException after both uploads.
                    String rankScore = splitedPk[splitedPk.length - 1];
                    String subTemplateId = splitedPk[splitedPk.length - 2];
                    String templateId = splitedPk[splitedPk.length - 3];
                    String colorThemeIndex = splitedPk[splitedPk.length - 4];
                    // The set is filled before trimming, so template_id lists the template of
                    // every parsed entry, including ones cut by the size and multiple-of-6 limits.
                    // Duplicates collapse to one.
                    recommendTemplateIdSet.add(templateId);

                    JsonObject uploadedT = new JsonObject();
                    uploadedT.addProperty("rankScore", rankScore);
                    uploadedT.addProperty("templateId", templateId);
                    uploadedT.addProperty("subTemplateId", subTemplateId);
                    uploadedT.addProperty("colorThemeIndex", colorThemeIndex);
                    // templateJsonPk points at the draft file and templateJsonUrl at the protocol
                    // file, both written as bucket/path.
                    uploadedT.addProperty("templateJsonPk", ossBucketName + "/" + draftOssFileName);
                    uploadedT.addProperty("templateJsonUrl", ossBucketName + "/" + protocolOssFileName);
                    uploadedT.addProperty("originalTemplateUrl", "https://templates-test.example/banner_template/test/layers/" + templateId + "/" + subTemplateId + ".html");
                    finalRecommendTemplateList.add(uploadedT);
                    log.info("OssUtil uploadString file name :{}", protocolOssFileName);
                } catch (Exception e) {
                    log.error("OssUtil uploadString file failed name:{}, {}", protocolOssFileName,draftOssFileName, e);
                }
            });
            // Thrown inside the try, so the outer catch logs it and throws a new BizException with
            // the same status.
            if (recommendTemplateList.size() <= 0){
                throw new BizException(ResultStatusEnum.OSS_PUSH_ERROR);
            }
            // Trims to the requested size first. For example, 25 uploaded entries with size 20
            // keep the first 20.
            if (recommendTemplateList.size() > size.get().getAsInt()){
                recommendTemplateList = CollectionUtil.sub(recommendTemplateList, 0 , size.get().getAsInt());
            }
            // keep only a multiple of 6 templates
            if (recommendTemplateList.size() % 6 > 0){
                // For example, 20 entries become 18 (20 % 6 = 2). A list of 1 to 5 entries becomes
                // empty, and totalCount is then 0 without an error.
                recommendTemplateList = CollectionUtil.sub(recommendTemplateList, 0, recommendTemplateList.size() - recommendTemplateList.size() % 6);
            }
            context.put(outputTotalCount, recommendTemplateList.size() );
            context.put(outputRecommendTemplateList, recommendTemplateList);

            Map<String, Object> templateIdCatch = new HashMap<>();
            // template_id is an Object array of the ids in the set, in HashSet iteration order.
            templateIdCatch.put("task_id", taskId.get().getAsString());
            templateIdCatch.put("template_id", recommendTemplateIdSet.toArray());
            context.put(outputTemplateIdCatch, templateIdCatch);
        } catch (Exception e){
            // Any exception from the cast, the empty-list check, trimming or writing outputs
            // surfaces as OSS_PUSH_ERROR, so past the input checks invoke either returns true or
            // throws.
            log.error("OssUtil uploadString file all failed", e);
            throw new BizException(ResultStatusEnum.OSS_PUSH_ERROR);
        }

        return true;
    }
}
