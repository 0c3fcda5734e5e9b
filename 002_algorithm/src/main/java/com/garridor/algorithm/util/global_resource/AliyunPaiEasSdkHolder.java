/*
 * Supplies a PredictClient configured from the modelName, endpoint and token fields of a JSON
 * object, as a GlobalResource, so one client is shared per distinct set of those three values.
 * getKey builds the cache key, initialize validates the values and configures the client, and get
 * hands the client out afterwards.
 */
package com.garridor.algorithm.util.global_resource;

import com.aliyun.openservices.eas.predict.http.HttpConfig;
import com.aliyun.openservices.eas.predict.http.PredictClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 调用阿里云算法模型, 算法模型部署在 "阿里云:机器学习PAI/在线模型服务EAS" 中
 */
public class AliyunPaiEasSdkHolder implements GlobalResource.Resource{
    private static final Logger log = LoggerFactory.getLogger(AliyunPaiEasSdkHolder.class);
    private static final ContextPath cp4modelName = ContextPath.compile("$['modelName']").get();
    private static final ContextPath cp4endpoint = ContextPath.compile("$['endpoint']").get();
    private static final ContextPath cp4token = ContextPath.compile("$['token']").get();
    private PredictClient client = null;

    @GlobalResource.ResourceIdentifier
    public static String getKey(JsonElement parameters) {
        // An empty key makes GlobalResource create no holder, so parameters lacking any of the
        // three fields never reach initialize.
        String result = "";
        if(parameters.isJsonObject()) {
            JsonObject kv =  new JsonObject();
            ContextReader reader = new ContextReader(parameters);
            reader.readAsString(cp4modelName).ifPresent(x -> kv.addProperty("modelName", x.trim()));
            reader.readAsString(cp4endpoint).ifPresent(x -> kv.addProperty("endpoint", x.trim()));
            reader.readAsString(cp4token).ifPresent(x -> kv.addProperty("token", x.trim()));
            // The key is a JSON object of the trimmed values in a fixed field order, so inputs
            // that differ only in surrounding spaces or field order share one client.
            if(kv.size() >= 3) result = kv.toString();
        }
        return result;
    }

    @Override
    public int initialize(JsonElement parameters) {
        ContextReader reader = new ContextReader(parameters);
        String modelName = reader.readAsString(cp4modelName).orElse("").trim();
        String endpoint = reader.readAsString(cp4endpoint).orElse("").trim();
        String token = reader.readAsString(cp4token).orElse("").trim();
        // A nonzero return makes GlobalResource discard this instance; blank values pass getKey
        // but fail here.
        if(StringUtils.isAnyBlank(modelName, endpoint, token)) {
            log.error("Invalid parameters for AliyunPaiEasSdk: {}", parameters);
            return -1;
        }
        client = new PredictClient(new HttpConfig());
        client.setToken(token);
        client.setEndpoint(endpoint);
        client.setModelName(modelName);
        return 0;
    }

    /**
     * Empty until initialize has succeeded.
     */
    public Optional<PredictClient> get() {
        return Optional.ofNullable(client);
    }
}
