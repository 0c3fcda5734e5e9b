/*
 * Wraps a RocketMQ producer configured by a JSON object with server, group, timeout and unitName
 * fields. Both the resource identifier and initialize read these fields into the same Options
 * through precompiled context paths, so equal configurations yield equal identifier strings.
 * initialize builds the producer through MqMsgUtils, and sendMessage forwards to it. When no
 * producer was built, sendMessage returns CONSUME_SUCCESS without sending anything.
 */
package com.garridor.algorithm.util.global_resource;

import com.google.gson.JsonElement;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.message.MqMsgUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqProducer implements GlobalResource.Resource {

    private static final Logger log = LoggerFactory.getLogger(MqProducer.class);

    /**
     * Compiled once in the static block below; .get() there throws if a path fails to compile,
     * which makes class initialization fail.
     */
    private static final ContextPath cp4Server;
    private static final ContextPath cp4Group;
    private static final ContextPath cp4Timeout;
    private static final ContextPath cp4UnitName;

    /**
     * Stays empty until initialize builds a producer.
     */
    private Optional<DefaultMQProducer> producer = Optional.empty();

    static {
        cp4Server = ContextPath.compile("$['server']").get();
        cp4Group = ContextPath.compile("$['group']").get();
        cp4Timeout = ContextPath.compile("$['timeout']").get();
        cp4UnitName = ContextPath.compile("$['unitName']").get();
    }

    @GlobalResource.ResourceIdentifier
    public static String resourceIdentifier(JsonElement parameters) {

        Options options = getOptions(parameters);
        if (!options.isValid()) {
            log.error("Invalid server/group/timeout/unitName in {}", parameters);
            // An empty identifier marks a configuration that initialize would also reject.
            return "";
        }

        // Example: server "s1", group "g", timeout "3000" and no unitName give
        // "s1^g^3000^DefaultMQProducer".
        return options.toString();
    }

    private static Options getOptions(JsonElement parameters) {
        ContextReader reader = new ContextReader(parameters);
        String server = reader.readAsString(cp4Server).orElse("");
        String group = reader.readAsString(cp4Group).orElse("");
        String timeout = reader.readAsString(cp4Timeout).orElse("");
        // Only unitName has a non-blank default; a missing server, group or timeout becomes "" and
        // fails isValid.
        String unitName = reader.readAsString(cp4UnitName).orElse("DefaultMQProducer");
        return new Options(server, group, timeout, unitName);
    }

    @Override
    public int initialize(JsonElement parameters) {

        Options options = getOptions(parameters);
        if (!options.isValid()) {
            log.error("Invalid parameters for MqProducer: {}", parameters);
            return -1;
        }

        // toMap uses the same key names as the JSON fields: server, group, timeout and unitName.
        this.producer = MqMsgUtils.buildProducer(options.toMap());
        if (!this.producer.isPresent()) {
            log.error("Failed to build producer with {}", options);
            return -1;
        }
        return 0;
    }

    public ConsumeConcurrentlyStatus sendMessage(Pair<String, String> topicTag, String messageKey, String messageStr) {

        // Also the result when initialize never succeeded, since no send is attempted then.
        ConsumeConcurrentlyStatus result = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        if (this.producer.isPresent()) {
            result = MqMsgUtils.sendMessage(this.producer.get(), topicTag, messageKey, messageStr);
        }
        return result;
    }

    private static class Options {

        private final String server;
        private final String group;
        private final String timeout;
        private final String unitName;

        Options(String server, String group, String timeout, String unitName) {
            this.server = server;
            this.group = group;
            this.timeout = timeout;
            this.unitName = unitName;
        }

        boolean isValid() {
            // isNoneBlank rejects null, empty and whitespace-only values.
            return StringUtils.isNoneBlank(this.server, this.group, this.timeout, this.unitName);
        }

        @Override
        public String toString() {
            return String.format("%s^%s^%s^%s", this.server, this.group, this.timeout, this.unitName);
        }

        public Map<String, String> toMap() {
            // Anonymous HashMap subclass filled by an instance initializer; it holds a reference
            // to this Options instance.
            return new HashMap<String, String>() {{
                put("server", Options.this.server);
                put("group", Options.this.group);
                put("timeout", Options.this.timeout);
                put("unitName", Options.this.unitName);
            }};
        }
    }
}
