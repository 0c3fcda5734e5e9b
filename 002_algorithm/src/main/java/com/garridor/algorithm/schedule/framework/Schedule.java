/*
 * Builds one message-driven processing pipeline from a JSON config: an input adapter, a list of
 * output adapters, two queue producers (task output and context), a list of asynchronous operators
 * and two queue consumers. initializeFromReader runs these steps in a fixed order and stops at the
 * first one that fails. The order matters because each operator's ContextProducer and both
 * listeners are built from the producers, and the context listener is handed the operator and
 * output adapter lists. Any "server" value in a queue section may be a path, which is replaced by
 * the value read from the global variables. Only a fully successful run sets hasInitialized, so a
 * failed schedule can be initialized again, and each step resets its own fields before rebuilding
 * them.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.portal.strategy.BranchCondition;
import com.garridor.algorithm.util.ClassUtils;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.MqProducer;
import com.garridor.algorithm.util.message.MqMsgUtils;
import com.garridor.algorithm.util.message.ProducerWrapper;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;

@Slf4j
public class Schedule {
    /**
     * The same list instance is given to ContextListener, so it is cleared and refilled rather
     * than replaced.
     */
    private final List<AsyncOperator> operators = Lists.newArrayList();
    private final List<OutputAdapter> outputAdapters = Lists.newArrayList();

    private ProducerWrapper producer4TaskOut = null;
    private ProducerWrapper producer4Context = null;
    private DefaultMQPushConsumer consumer4TaskIn = null;
    private DefaultMQPushConsumer consumer4Context = null;

    private InputAdapter inputAdapter = null;

    /**
     * Set only after every initialization step has succeeded; later calls to initializeFromReader
     * then return true without reading the config.
     */
    private boolean hasInitialized = false;

    public boolean isInitialized() {
        return hasInitialized;
    }

    protected boolean initializeFromReader(@NonNull Reader configReader, @NonNull ContextReader globalVar) {
        if (isInitialized()) {
            log.debug("Schedule has been initialized before, return true");
            return true;
        }
        Optional<JsonObject> config = JsonUtils.fromReader(configReader, JsonObject.class);
        if (!config.isPresent()) {
            log.error("Failed to read JsonObject from reader");
            return false;
        }

        // Every step reads its own section from this one reader over the root config object.
        ContextReader configCtxReader = new ContextReader(config.get());
        if (!this.initializeInputAdapter(globalVar, configCtxReader)) {
            log.error("Failed to initialize inputAdapter with config: {}", config);
            return false;
        }

        if (!this.initializeOutputAdapter(globalVar, configCtxReader)) {
            log.error("Failed to initialize outputAdapter with config: {}", config);
            return false;
        }

        // Producers must come before operators, because initializeOperator wraps producer4Context.
        // They must also come before consumers, because TaskListener rejects a null
        // producer4TaskOut.
        if (!this.initializeProducers(globalVar, configCtxReader)) {
            log.error("Failed to initialize producer of taskOutput/context queues with config: {}", config);
            return false;
        }

        if (!this.initializeOperators(globalVar, configCtxReader)) {
            log.error("Failed to initialize operators with config: {}", config);
            return false;
        }

        // Consumers come last, because the listeners capture the input adapter, the producers, the
        // operators and the output adapters built above.
        if (!this.initializeConsumers(globalVar, configCtxReader)) {
            log.error("Failed to initialize consumer of taskInput/context with config: {}", config);
            return false;
        }

        hasInitialized = true;
        return this.isInitialized();
    }

    /**
     * Builds operators in array order. A missing or empty "operators" array yields false. Any
     * entry that is not an object, or that fails to build, clears every operator built so far and
     * stops, so one bad entry makes the whole step fail. For example, with [good, bad, good] the
     * first is added, the second fails and the list ends empty.
     */
    private boolean initializeOperators(ContextReader globalVar, ContextReader configCtxReader) {
        this.operators.clear();
        configCtxReader.readName("operators", JsonArray.class)
                .ifPresent(items -> {
                    for (JsonElement item : items) {
                        AsyncOperator operator = null;
                        if (item.isJsonObject()) {
                            JsonObject configObj = item.getAsJsonObject();
                            operator = this.initializeOperator(globalVar, configObj);
                        }
                        if (operator == null) {
                            log.error("Failed to initialize operator with config: {}", item);
                            this.operators.clear();
                            // The break leaves only the for loop inside the lambda; the emptied
                            // list is what reports the failure.
                            break;
                        } else {
                            this.operators.add(operator);
                        }
                    }
                });
        return !this.operators.isEmpty();
    }

    /**
     * Returns null unless the entry has a valid string "condition", a non-blank "class" and a
     * non-blank "id", and the instance both loads and initializes.
     */
    private AsyncOperator initializeOperator(ContextReader globalVar, JsonObject configObj) {
        ContextReader configObjReader = new ContextReader(configObj);

        List<BranchCondition> conditions = Lists.newArrayList();
        configObjReader.readName("condition", JsonElement.class)
                .ifPresent(x -> conditions.addAll(getBranchConditions(x)));
        // A non-string condition, or one with any part that does not compile, comes back from
        // getBranchConditions as an empty list and is rejected here.
        if (conditions.isEmpty()) {
            log.error("Failed to build condition with {}", configObj);
            return null;
        }

        Optional<String> className = configObjReader.readAsString("class");
        Optional<String> nodeId = configObjReader.readAsString("id");
        // Missing keys become "" so that isAnyBlank rejects them as well as blank values.
        if (StringUtils.isAnyBlank(
                className.orElse(""),
                nodeId.orElse("")
        )) {
            log.error("Missing class/id in configuration: {}", configObj);
            return null;
        }

        AsyncOperator instance = ClassUtils.createInstanceByClass(className.get(), AsyncOperator.class);
        // The context producer is tagged with the node id and handed to both initialize and
        // setIdConditionsProducer, so the operator publishes under its own id.
        ContextProducer contextProducer = new ContextProducer(this.producer4Context, nodeId.get());
        if (instance == null || !instance.initialize(configObj, globalVar, contextProducer)) {
            log.error("Failed to new instance or initialize for {}", className);
            return null;
        }
        instance.setIdConditionsProducer(nodeId.get(), conditions, contextProducer);
        return instance;
    }

    /**
     * Builds the task_in and context consumers. Each section's "server" is resolved first, and
     * then every entry is turned into a string map through getAsString. A section that is missing
     * or cannot be built leaves its consumer null, and then the step fails.
     */
    private boolean initializeConsumers(ContextReader globalVar, ContextReader configCtxReader) {
        this.consumer4TaskIn = null;
        configCtxReader.read(ContextPath.compile("$['message_queue']['task_in']").get(), JsonObject.class)
                .ifPresent(kv -> {
                    this.reviseJsonConfig(globalVar, "server", kv);
                    this.consumer4TaskIn = MqMsgUtils.buildConsumer(
                            new TaskListener(new ContextProducer(this.producer4Context, "__START__"), producer4TaskOut, this.inputAdapter),
                            new HashMap<String, String>() {{
                                kv.entrySet().forEach(entry -> put(entry.getKey(), entry.getValue().getAsString()));
                            }},
                            null
                    ).orElse(null);
                });

        this.consumer4Context = null;
        configCtxReader.read(ContextPath.compile("$['message_queue']['context']").get(), JsonObject.class)
                .ifPresent(kv -> {
                    this.reviseJsonConfig(globalVar, "server", kv);
                    this.consumer4Context = MqMsgUtils.buildConsumer(
                            new ContextListener(this.producer4TaskOut, this.operators, this.outputAdapters),
                            new HashMap<String, String>() {{
                                kv.entrySet().forEach(entry -> put(entry.getKey(), entry.getValue().getAsString()));
                            }},
                            null
                    ).orElse(null);
                });

        return ObjectUtils.allNotNull(this.consumer4TaskIn, this.consumer4Context);
    }

    /**
     * Builds the task_out and context producers. A section needs a non-blank topic and a non-blank
     * tag, or its producer stays null. The MqProducer comes from GlobalResource.getOrCreate with
     * the section's resolved config and is wrapped with its topic and tag.
     */
    private boolean initializeProducers(ContextReader globalVar, ContextReader configCtxReader) {
        this.producer4TaskOut = null;
        configCtxReader.read(ContextPath.compile("$['message_queue']['task_out']").get(), JsonObject.class).ifPresent(kv -> {
            String topic = ContextReader.getOrBlank(kv, "$['topic']");
            String tag = ContextReader.getOrBlank(kv, "$['tag']");
            if (StringUtils.isAnyBlank(topic, tag)) {
                return;
            }
            this.reviseJsonConfig(globalVar, "server", kv);
            GlobalResource.getOrCreate(MqProducer.class, kv)
                    .ifPresent(x -> this.producer4TaskOut = ProducerWrapper.of(x, Pair.of(topic, tag)));
        });

        this.producer4Context = null;
        configCtxReader.read(ContextPath.compile("$['message_queue']['context']").get(), JsonObject.class).ifPresent(kv -> {
            String topic = ContextReader.getOrBlank(kv, "$['topic']");
            String tag = ContextReader.getOrBlank(kv, "$['tag']");
            if (StringUtils.isAnyBlank(topic, tag)) {
                return;
            }
            this.reviseJsonConfig(globalVar, "server", kv);
            GlobalResource.getOrCreate(MqProducer.class, kv)
                    .ifPresent(x -> this.producer4Context = ProducerWrapper.of(x, Pair.of(topic, tag)));
        });

        return ObjectUtils.allNotNull(this.producer4TaskOut, this.producer4Context);
    }

    /**
     * The class comes from input_adapter.class, and the whole input_adapter object is passed to
     * initialize. A missing class or a failed load leaves inputAdapter null, and then the step
     * fails.
     */
    private boolean initializeInputAdapter(ContextReader globalVar, ContextReader configCtxReader) {
        this.inputAdapter = null;
        configCtxReader.readAsString(ContextPath.compile("$['input_adapter']['class']").get())
                .ifPresent(className -> {
                    InputAdapter instance = ClassUtils.createInstanceByClass(className, InputAdapter.class);
                    if (instance == null || !instance.initialize(
                            configCtxReader.readName("input_adapter", JsonObject.class).orElse(null),
                            globalVar)) {
                        log.error("Failed to new instance or initialize for {}", className);
                        return;
                    }
                    this.inputAdapter = instance;
                });
        return this.inputAdapter != null;
    }

    @SuppressWarnings("unchecked")
    private boolean initializeOutputAdapter(ContextReader globalVar, ContextReader rootConfig) {
        Optional<JsonArray> outputAdapterConfigs = rootConfig.read(ContextPath.compile("$['output_adapters']").get(), JsonArray.class);
        if (!outputAdapterConfigs.isPresent() || outputAdapterConfigs.get().isEmpty()) {
            log.error("Missing output_adapters in config: {}", rootConfig.read(ContextPath.ROOT).get());
            return false;
        }

        this.outputAdapters.clear();
        for (JsonElement curConfig : outputAdapterConfigs.get()) {
            ContextReader curConfigReader = new ContextReader(curConfig);

            List<List<BranchCondition>> conditions = Lists.newArrayList();
            // A missing or non-array "conditions" leaves the list empty, so the entry is rejected
            // below.
            curConfigReader.read(ContextPath.compile("$['conditions']").get(), JsonArray.class).ifPresent(items -> {
                for (JsonElement item : items) {
                    List<BranchCondition> condition = getBranchConditions(item);
                    if (condition.isEmpty()) {
                        conditions.clear();
                        break;
                    }
                    conditions.add(condition);
                }
            });
            if (conditions.isEmpty()) {
                log.error("No valid condition in config of output_adapter: {}", curConfig);
                return false;
            }

            String className = ContextReader.getOrBlank(curConfigReader, "$['class']");
            OutputAdapter instance = ClassUtils.createInstanceByClass(className, OutputAdapter.class);
            if (instance == null || !instance.initialize(curConfig.getAsJsonObject(), globalVar)) {
                log.error("Failed to new or initialize instance of output_adapter with: {}", curConfig);
                return false;
            }

            instance.setConditions(conditions);
            outputAdapters.add(instance);
        }

        // Every entry that reaches this point has been added, so the sizes match whenever the loop
        // completes.
        return this.outputAdapters.size() == outputAdapterConfigs.get().size();
    }

    /**
     * Splits a string on commas and compiles each part. Any part that fails empties the whole
     * result, and a non-string element also yields an empty list. For example, "a,b" gives two
     * conditions if both compile, but none at all if "b" fails.
     */
    private List<BranchCondition> getBranchConditions(JsonElement item) {
        List<BranchCondition> condition = Lists.newArrayList();
        if (item.isJsonPrimitive()) {
            for (String part : item.getAsString().split(",")) {
                Optional<BranchCondition> branchCondition = BranchCondition.compile(part);
                if (branchCondition.isPresent()) {
                    condition.add(branchCondition.get());
                } else {
                    condition.clear();
                    break;
                }
            }
        }
        return condition;
    }

    /**
     * Works in place on kv. A string value that compiles as a ContextPath is replaced with the
     * value read at that path from globalVar, or with "" if nothing is found there. Values that
     * are absent, not strings or not paths are left unchanged.
     */
    private void reviseJsonConfig(ContextReader globalVar, String key, JsonObject kv) {
        JsonElement origValue = kv.get(key);
        ContextPath path4Value = null;
        if (origValue != null && origValue.isJsonPrimitive()) {
            path4Value = ContextPath.compile(origValue.getAsString()).orElse(null);
        }
        if (path4Value != null) {
            kv.addProperty(key, globalVar.readAsString(path4Value).orElse(""));
        }
    }

    /**
     * Any exception from opening, reading or closing the file is logged and gives false.
     */
    public boolean initialize(String path, ContextReader globalVar) {
        boolean ret = false;
        try (Reader reader = FileUtilities.getReader(path)) {
            ret = this.initializeFromReader(reader, globalVar);
        } catch (Exception e) {
            log.error("Failed create reader for file " + path, e);
        }
        return ret;
    }
}
