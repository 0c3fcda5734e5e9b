/*
 * Builds the RocketMQ wiring for a task-handling service from a YAML config file: two producers
 * (task output and context), two push consumers (task input and context), and a MsgMigration fed
 * from a list of extra source settings. Construction is all-or-nothing, because any producer or
 * consumer that cannot be built makes the constructor throw a RuntimeException. The producers are
 * built first because both listeners are handed the same two producers and topic/tag pairs, so
 * either listener can publish to either destination.
 */
package com.garridor.algorithm.consumer.aidesigner;

import com.google.common.collect.Lists;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.message.MqMsgUtils;
import com.garridor.algorithm.util.message.MsgMigration;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

@Deprecated
public class AiDesigner {

    private static final Logger log = LoggerFactory.getLogger(AiDesigner.class);
    private final MsgMigration msgMigration;
    private final Optional<DefaultMQProducer> producer4TaskOutput;
    private final Optional<DefaultMQProducer> producer4Context;
    private Optional<DefaultMQPushConsumer> consumer4TaskInput;
    private Optional<DefaultMQPushConsumer> consumer4Context;

    public AiDesigner(String configPath) {
        final ContextReader config;
        // Any failure while opening or parsing the file, not only while creating the reader, ends
        // in the same RuntimeException. Try-with-resources closes the reader in both cases.
        try (
            Reader configReader = FileUtilities.getReader(configPath)
        ) {
            // The YAML root is loaded as a plain Map and wrapped so later settings can be
            // addressed by path strings such as $['rocketmq']['producer']['task_out']['group'].
            config = new ContextReader(new Yaml().loadAs(configReader, Map.class));
        } catch (Exception e) {
            throw new RuntimeException("Failed to create file reader for " + configPath);
        }

        // A missing key becomes an empty string through getOrBlank, so an incomplete section still
        // reaches buildProducer, with blank values. Only an empty Optional from buildProducer
        // stops construction.
        producer4TaskOutput = MqMsgUtils.buildProducer(new HashMap<String, String>() {{
            put("server", getOrBlank(config, "$['rocketmq']['producer']['task_out']['name_server']"));
            put("group", getOrBlank(config, "$['rocketmq']['producer']['task_out']['group']"));
            put("timeout", getOrBlank(config, "$['rocketmq']['producer']['task_out']['timeout']"));
        }});
        if (!producer4TaskOutput.isPresent()) {
            throw new RuntimeException("Failed to build producer for task output");
        }

        producer4Context = MqMsgUtils.buildProducer(new HashMap<String, String>() {{
            put("server", getOrBlank(config, "$['rocketmq']['producer']['context']['name_server']"));
            put("group", getOrBlank(config, "$['rocketmq']['producer']['context']['group']"));
            put("timeout", getOrBlank(config, "$['rocketmq']['producer']['context']['timeout']"));
        }});
        if (!producer4Context.isPresent()) {
            throw new RuntimeException("Failed to build producer for context");
        }

        // Topic/tag pairs are resolved once and shared: contextTopicTag goes to both listeners and
        // to the migration.
        Pair<String, String> taskOutTopicTag = Pair.of(
            getOrBlank(config, "$['rocketmq']['producer']['task_out']['topic']"),
            getOrBlank(config, "$['rocketmq']['producer']['task_out']['tag']")
        );

        Pair<String, String> contextTopicTag = Pair.of(
            getOrBlank(config, "$['rocketmq']['producer']['context']['topic']"),
            getOrBlank(config, "$['rocketmq']['producer']['context']['tag']")
        );

        TaskListener taskListener = new TaskListener(producer4Context.get(), producer4TaskOutput.get(), contextTopicTag, taskOutTopicTag);
        // The name entries are fixed labels; server, topic, tag and group come from the task_in
        // section.
        consumer4TaskInput = MqMsgUtils.buildConsumer(taskListener, new HashMap<String, String>() {{
            put("name", "consumer4InputTask");
            put("server", getOrBlank(config, "$['rocketmq']['consumer']['task_in']['name_server']"));
            put("topic", getOrBlank(config, "$['rocketmq']['consumer']['task_in']['topic']"));
            put("tag", getOrBlank(config, "$['rocketmq']['consumer']['task_in']['tag']"));
            put("group", getOrBlank(config, "$['rocketmq']['consumer']['task_in']['group']"));
        }});
        if (!consumer4TaskInput.isPresent()) {
            throw new RuntimeException("Failed to build consumer for task input");
        }

        ContextListener contextListener = new ContextListener(producer4Context.get(), producer4TaskOutput.get(), contextTopicTag, taskOutTopicTag, config);
        consumer4Context = MqMsgUtils.buildConsumer(contextListener, new HashMap<String, String>() {{
            put("name", "consumer4Context");
            put("server", getOrBlank(config, "$['rocketmq']['consumer']['context']['name_server']"));
            put("topic", getOrBlank(config, "$['rocketmq']['consumer']['context']['topic']"));
            put("tag", getOrBlank(config, "$['rocketmq']['consumer']['context']['tag']"));
            put("group", getOrBlank(config, "$['rocketmq']['consumer']['context']['group']"));
        }});
        if (!consumer4Context.isPresent()) {
            throw new RuntimeException("Failed to build consumer for context");
        }

        List<Map<String, String>> sourceConsumersParams = Lists.newArrayList();
        // The context_source list is optional, and when it is absent the list stays empty. Entries
        // that are not maps are skipped, keys are stringified and null values become empty
        // strings, so {a: 1, b: null} becomes {"a": "1", "b": ""}.
        config.read(ContextPath.compile("$['rocketmq']['context_source']").get(), List.class).ifPresent(params -> params.forEach(param -> {
            if (Map.class.isInstance(param)) {
                sourceConsumersParams.add(new HashMap<String, String>() {{
                    Map.class.cast(param).forEach((k, v) -> put(k.toString(), v != null ? v.toString() : ""));
                }});
            }
        }));
        // MsgMigration is given the context producer and contextTopicTag, the same destination
        // TaskListener forwards valid tasks to.
        msgMigration = new MsgMigration(sourceConsumersParams, producer4Context.get(), contextTopicTag);
    }

    /**
     * Reads a string at a path and returns "" when the value is absent, so the constructor never
     * handles Optional. Lombok throws a NullPointerException if either argument is null.
     */
    protected static String getOrBlank(
        @NonNull ContextReader config,
        @NonNull String path
    ) {
        return config.readAsString(ContextPath.compile(path).get()).orElse("");
    }
}
