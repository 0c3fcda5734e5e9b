/*
 * Round-trips JSON tasks through RocketMQ. The constructor reads the name server from a YAML
 * resource and both topic names from a JSON resource, then starts a push consumer on the answer
 * topic and after it the producer. send publishes a task under its key, and the listener stores
 * each answer body under its message key in a shared concurrent map. await polls that map until
 * every wanted key is present or the deadline passes. main indexes the argument tasks by taskId,
 * sends them all, waits up to 60 seconds and prints one line per task, and closing the client
 * shuts down both RocketMQ clients.
 */
package com.garridor.algorithm.schedule;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.yaml.snakeyaml.Yaml;

/**
 * Example client of the running program's image_background schedule: sends tasks to its task_in topic and
 * collects the answers from its task_out topic by message key. The name server and the topics are read from
 * the program's conf/schedule.yml and conf/schedules/image_background.json.
 * Arguments: task JSONs; each is sent under its taskId as message key, and "taskId answer" lines are printed.
 */
public final class ImageTaskClient implements AutoCloseable {
    private static final String GROUP = "GID_IMAGE_TASK_CLIENT";

    /**
     * Consumer threads write this map and await reads it on the caller's thread, hence the
     * concurrent map; a repeated key keeps only the latest answer, and entries are never removed.
     */
    private final Map<String, JsonObject> answers = new ConcurrentHashMap<>();
    private final DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(GROUP);
    private final DefaultMQProducer producer = new DefaultMQProducer(GROUP);
    private final String taskIn;

    public ImageTaskClient() throws Exception {
        // A missing resource, or a missing global_var or mq_server entry, makes the constructor
        // throw before any client starts.
        Map<?, ?> globals = (Map<?, ?>) new Yaml().loadAs(reader("conf/schedule.yml"), Map.class).get("global_var");
        String server = globals.get("mq_server").toString();
        JsonObject queues = JsonParser.parseReader(reader("conf/schedules/image_background.json"))
                .getAsJsonObject().getAsJsonObject("message_queue");
        taskIn = queues.getAsJsonObject("task_in").get("topic").getAsString();

        consumer.setNamesrvAddr(server);
        consumer.setInstanceName("ImageTaskClient");
        // This setting only takes effect when the group has no stored offset, and then answers
        // already on the topic are read too.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(queues.getAsJsonObject("task_out").get("topic").getAsString(), "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            messages.forEach(m -> answers.put(m.getKeys(),
                    JsonParser.parseString(new String(m.getBody(), StandardCharsets.UTF_8)).getAsJsonObject()));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        producer.setNamesrvAddr(server);
        producer.setInstanceName("ImageTaskClient");
        producer.start();
    }

    public void send(String key, String task) throws Exception {
        producer.send(new Message(taskIn, "image", key, task.getBytes(StandardCharsets.UTF_8)));
    }

    /** The answers that arrived for the keys within timeoutMs (all of them, unless the time ran out). */
    public Map<String, JsonObject> await(Set<String> keys, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The check runs every 100 ms, so the wait can overshoot the deadline by up to one sleep.
        while (!answers.keySet().containsAll(keys) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Map<String, JsonObject> found = new LinkedHashMap<>();
        // Only keys that have an answer are copied, in the iteration order of keys, so a caller
        // must check for gaps.
        keys.stream().filter(answers::containsKey).forEach(key -> found.put(key, answers.get(key)));
        return found;
    }

    @Override
    public void close() {
        producer.shutdown();
        consumer.shutdown();
    }

    private static InputStreamReader reader(String resource) {
        return new InputStreamReader(ImageTaskClient.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> tasks = new LinkedHashMap<>();
        for (String task : args) {
            // A repeated taskId replaces the earlier task's text but keeps its first position; an
            // argument without a taskId throws here.
            tasks.put(JsonParser.parseString(task).getAsJsonObject().get("taskId").getAsString(), task);
        }
        try (ImageTaskClient client = new ImageTaskClient()) {
            for (Map.Entry<String, String> task : tasks.entrySet()) {
                client.send(task.getKey(), task.getValue());
            }
            Map<String, JsonObject> answers = client.await(tasks.keySet(), 60_000);
            tasks.keySet().forEach(key -> System.out.println(key + " " + (answers.containsKey(key) ? answers.get(key) : "(no answer within 60 s)")));
        }
        System.exit(0);
    }
}
