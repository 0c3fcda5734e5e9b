/*
 * Checks request parameters in the context against two configured rule lists and reports each
 * result to AssertsUtil with status BAD_REQUEST. initialize requires option.mustHave, a JSON array
 * of context paths, and option.precondition, a JSON array of objects with parameterName and
 * preconditionName. invoke returns false until initialization succeeded, and true after the checks
 * run.
 */
package com.garridor.algorithm.portal.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.AssertsUtil;

import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterChecker extends Operator {
    private static final Logger log = LoggerFactory.getLogger(ParameterChecker.class);

    @NonNull
    private static final ContextPath cp4OptionMustHaveParameter = ContextPath.compile("$['option']['mustHave']").get();

    @NonNull
    private static final ContextPath cp4OptionPreconditionParameter = ContextPath.compile("$['option']['precondition']").get();

    /**
     * Both arrays are set together by initialize; each element of the second must be a JSON
     * object.
     */
    private JsonArray optionMustHaveParameter = null;
    private JsonArray optionPreconditionParameter = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(final JsonObject config,
                              final ContextReader globalVar,
                              final Map<String, GlobalResource.Resource> globalResources) {
        // Repeated calls return at once after the first success.
        if (isInitialized()) return true;
        ContextReader contextReader = new ContextReader(config, true);

        contextReader.read(cp4OptionMustHaveParameter, JsonArray.class).ifPresent(x -> this.optionMustHaveParameter = x);
        contextReader.read(cp4OptionPreconditionParameter, JsonArray.class).ifPresent(x -> this.optionPreconditionParameter = x);

        // A missing array fails initialization; an empty array is accepted and its check is
        // skipped.
        if (ObjectUtils.anyNull(optionMustHaveParameter, optionPreconditionParameter)) {
            log.error("初始化ParameterChacker出错：mustHave 或 precondition 未获取");
            return false;
        }

        this.hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return this.hasInitialized;
    }

    @Override
    public boolean invoke(final Context context) {
        if (!this.isInitialized()) {
            log.error("ParameterChacker has not been initialized");
            return false;
        }

        // For each listed path, AssertsUtil.isFalse receives whether the path is present in the
        // context with a value other than JsonNull. Each path is read twice, once for presence and
        // once for the value.
        if (null != optionMustHaveParameter && optionMustHaveParameter.size() > 0) {
            optionMustHaveParameter.forEach(x ->
                    AssertsUtil.isFalse(context.read(x.getAsString()).isPresent() && JsonNull.INSTANCE != context.read(x.getAsString()).get(),
                            ResultStatusEnum.BAD_REQUEST));
        }

        // For each rule, AssertsUtil.isTrue receives this: parameterName is present and not
        // JsonNull, and preconditionName is absent or JsonNull. With a and b, a=1 and b missing
        // gives true, a=1 and b=2 gives false, and a missing gives false.
        if (null != optionPreconditionParameter && optionPreconditionParameter.size() > 0) {
            optionPreconditionParameter.forEach(x ->
                    AssertsUtil.isTrue(context.read(x.getAsJsonObject().get("parameterName").getAsString(), JsonElement.class).isPresent()
                                    && JsonNull.INSTANCE != context.read(x.getAsJsonObject().get("parameterName").getAsString(), JsonElement.class).get()
                                    && (!context.read(x.getAsJsonObject().get("preconditionName").getAsString(), JsonElement.class).isPresent()
                                    || JsonNull.INSTANCE == context.read(x.getAsJsonObject().get("preconditionName").getAsString(), JsonElement.class).get()),
                            ResultStatusEnum.BAD_REQUEST));
        }

        return true;
    }
}
