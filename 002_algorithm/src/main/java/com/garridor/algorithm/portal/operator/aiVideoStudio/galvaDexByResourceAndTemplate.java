/*
 * An operator that reads a parameter string and a template string from the runtime context, passes
 * them to AITest.genAiClothesVideoProtocol, and stores the returned protocol string in the
 * context. initialize reads from the operator config the three context paths used, and it must
 * succeed before invoke will run. A missing input or a failed generation ends invoke with a
 * BizException instead of a false result.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.exception.BizException;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class galvaDexByResourceAndTemplate extends Operator {
    private static final Logger log = LoggerFactory.getLogger(galvaDexByResourceAndTemplate.class);

    /**
     * These paths locate, inside the operator config, the context paths where inputs are read and
     * the output is written.
     */
    @NonNull
    private static final ContextPath cp4InputParamStr = ContextPath.compile("$['input']['paramStr']").get();
    @NonNull
    private static final ContextPath cp4InputTemplateStr = ContextPath.compile("$['input']['templateStr']").get();
    @NonNull
    private static final ContextPath cp4OutputProtocol = ContextPath.compile("$['output']['protocol']").get();


    /**
     * Stay null until initialize reads them from the config.
     */
    private String inputParamStr = null;
    private String inputTemplateStr = null;
    private String outputProtocol = null;
    private boolean hasInitialized = false;

    /**
     * After the first successful call, later calls return true at once and ignore any new config.
     * If any of the three entries is missing or empty it returns false; values read before the
     * check are kept, but the operator stays uninitialized.
     */
    @Override
    public boolean initialize(JsonObject config,
                              ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {

        if (isInitialized()) {
            return true;
        }

        final ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputParamStr).ifPresent(x -> inputParamStr = x);
        contextReader.readAsString(cp4InputTemplateStr).ifPresent(x -> inputTemplateStr = x);
        contextReader.readAsString(cp4OutputProtocol).ifPresent(x -> outputProtocol = x);

        if (StringUtils.isAnyEmpty(inputParamStr, inputTemplateStr, outputProtocol)) {
            log.error("initialize: None of config entry should be empty/null");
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
            log.error("pitMergeAndMaterialMatch has not been initialized");
            return false;
        }
        // The value must be a JSON primitive at that path, and it is passed on as its string form.
        Optional<JsonPrimitive> paramStr = context.read(inputParamStr, JsonPrimitive.class);
        if (!paramStr.isPresent()) {
            log.error("paramStr not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "paramStr not found");
        }
        Optional<JsonPrimitive> templateStr = context.read(inputTemplateStr, JsonPrimitive.class);
        if (!templateStr.isPresent()) {
            log.error("templateStr not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "templateStr not found");
        }

        // Both are passed as their raw string content. AITest rethrows any failure, such as an
        // unreadable input or a failed TTS call.
        final String oneProtocol;
        try {
            oneProtocol = AITest.genAiClothesVideoProtocol(paramStr.get()
                    .getAsString(), templateStr.get()
                    .getAsString());
        } catch (Exception e) {
            // The cause's message is appended to the FAIL message, and the output path is left
            // unwritten.
            throw new BizException(ResultStatusEnum.FAIL.getCode(), ResultStatusEnum.FAIL.getMsg() + e.getMessage());
        }
        // true is returned only after the protocol has been stored.
        context.put(outputProtocol, oneProtocol);
        return true;
    }
}
