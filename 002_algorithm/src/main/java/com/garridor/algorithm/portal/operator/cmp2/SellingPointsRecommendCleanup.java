/*
 * Turns a list of OSS paths into a list of script durations, taken in path order, by looking up
 * each path's file name in a duration map; both inputs are read from context keys named in the
 * config. `initialize` resolves those key names and the output key once and must succeed before
 * `invoke` does any work. A path whose file name has no duration aborts the whole call with a
 * `BizException`, so no partial list is written.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.exception.BizException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SellingPointsRecommendCleanup extends Operator {

    private static final Logger log = LoggerFactory.getLogger(SellingPointsRecommendCleanup.class);
    private static final JsonPrimitive emptyStrJsonElement = new JsonPrimitive("");
    /**
     * Set only when both inputs and the output key resolved; `invoke` refuses to run while false.
     */
    private boolean isOk = false;
    /**
     * Holds a top-level context path built from the configured key name, or stays empty when the
     * config omits it.
     */
    private Optional<ContextPath> cp4InputOssPath = Optional.empty();
    private Optional<ContextPath> cp4InputScriptDuration = Optional.empty();
    private String outputScriptDurationList;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized())
            return true;
        ContextReader contextReader = new ContextReader(config, true);
        // The config value names a context key, which is wrapped as a top-level path: a value of
        // `paths` becomes `$['paths']`.
        contextReader.readAsString(ContextPath.compile("$['input']['ossPath']").get())
                .ifPresent(x -> cp4InputOssPath = ContextPath.compile(String.format("$['%s']", x)));
        contextReader.readAsString(ContextPath.compile("$['input']['ScriptDuration']").get())
                .ifPresent(x -> cp4InputScriptDuration = ContextPath.compile(String.format("$['%s']", x)));
        // Both inputs are required; a missing one leaves the operator uninitialized, so a later
        // `initialize` call tries again.
        if (!cp4InputOssPath.isPresent() || !cp4InputScriptDuration.isPresent()) {
            log.error("Invalid input.cp4InputScriptDuration/cp4InputOssPath in {}", config);
            return false;
        }
        contextReader.readAsString(ContextPath.compile("$['output']['ScriptDurationList']").get())
                .ifPresent(x -> outputScriptDurationList = x);
        // Rejects a missing output key as well as one that is empty or only whitespace.
        if (StringUtils.isAnyBlank(outputScriptDurationList)) {
            log.error("Invalid output.outputScriptDurationList in {}", config);
            return false;
        }
        isOk = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return isOk;
    }

    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("{} has not been initialized", this.getClass().getSimpleName());
            return false;
        }
        Optional<List> ossPath = context.read(cp4InputOssPath.get(), List.class);
        Optional<Map> ScriptDuration = context.read(cp4InputScriptDuration.get(), Map.class);
        if (!ossPath.isPresent() || !ScriptDuration.isPresent()) {
            log.error("Missing ossPath/ScriptDuration in context");
            return false;
        }
        List<Long> scriptDurationList = new ArrayList<>();
        // Output keeps the input order: the nth duration belongs to the nth path.
        ossPath.get().forEach(path -> {
            // durations are keyed by the last path segment (file name)
            String[] split = String.valueOf(path).split("/");
            // For `a/b/c.mp4` the key is `c.mp4`; a path without `/` is used whole, and `a/b/`
            // gives `b` because split drops trailing empty parts.
            if (ScriptDuration.get().containsKey(split[split.length - 1])) {
                // The stored value must be a `Long`; any other numeric type fails this cast.
                scriptDurationList.add((Long) ScriptDuration.get().get(split[split.length - 1]));
            } else {
                log.error("上传OSS的脚本时长未找到");
                throw new BizException(ResultStatusEnum.OSS_PUSH_ERROR);
            }
        });
        context.put(outputScriptDurationList, scriptDurationList);
        return true;
    }

}
