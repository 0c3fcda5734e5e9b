/*
 * Configures an operator from a JSON config: initialize reads input.esResponses and turns it into
 * a top-level context path, then reads the output.segments name, and marks the operator ready only
 * when both are valid. Once initialize has succeeded, later calls return true at once. invoke
 * refuses to run until then, and after that it reports success without reading or writing the
 * context.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperTemplate extends Operator {
    private static final Logger log = LoggerFactory.getLogger(OperTemplate.class);

    private boolean isOk = false;
    private Optional<ContextPath> cp4InputEsResponses = Optional.empty();
    private String outputSegments;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // A second call after success returns here, so the values read the first time are kept and
        // the new config is not read.
        if (this.isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);

        // The configured value is a key name; it is wrapped as $['name'] and compiled, and an
        // empty compile result fails the check below just like a missing key.
        contextReader.readAsString(com.garridor.algorithm.util.ContextPath.compile("$['input']['esResponses']").get())
                .ifPresent(x -> this.cp4InputEsResponses = com.garridor.algorithm.util.ContextPath.compile(String.format("$['%s']", x)));
        if (!this.cp4InputEsResponses.isPresent()) {
            log.error("Invalid input.esResponses in {}", config);
            return false;
        }

        contextReader.readAsString(com.garridor.algorithm.util.ContextPath.compile("$['output']['segments']").get())
                .ifPresent(x -> this.outputSegments = x);
        // isAnyBlank is also true for null, so a missing key, which leaves the field null, fails
        // here as well as an empty or whitespace value.
        if (StringUtils.isAnyBlank(outputSegments)) {
            log.error("Invalid output.segments in {}", config);
            return false;
        }

        this.isOk = true;
        return this.isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return isOk;
    }

    @Override
    public boolean invoke(Context context) {
        // Guards against use before a successful initialize, which is the only place isOk becomes
        // true.
        if (!this.isInitialized()) {
            log.error("{} has not been initialized", getClass().getSimpleName());
            return false;
        }

        return true;
    }

}
