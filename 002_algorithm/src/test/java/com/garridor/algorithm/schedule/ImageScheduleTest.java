/*
 * Sends four tasks through the image_background schedule with ImageTaskClient and checks the
 * answer to each. Two are valid images drawn into a temporary directory, one lacks imageUrl, and
 * one points at a file that does not exist. All four are sent before any answer is awaited, and
 * await collects answers by message key until all arrive or TIMEOUT_MS runs out. Successful
 * answers are checked for the product box, image size, layout box, four background URLs and
 * per-step timings; the other two for their refusal and failure codes.
 */
package com.garridor.algorithm.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.garridor.algorithm.LocalProgram;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image_background schedule as a client sees it (through ImageTaskClient): tasks go to its task_in topic,
 * answers come back on task_out under the task's message key.
 */
class ImageScheduleTest {
    /**
     * One minute covers all four answers together, not each one.
     */
    private static final long TIMEOUT_MS = 60_000;

    /**
     * JUnit supplies a fresh temporary directory, where image writes the test PNGs.
     */
    @TempDir
    Path dir;

    @Test
    void tasksRunThroughMattingLayoutAndBackground() throws Exception {
        LocalProgram.context();
        try (ImageTaskClient client = new ImageTaskClient()) {
            // An eight-character random suffix keeps task ids and message keys apart from answers
            // left by earlier runs.
            String run = UUID.randomUUID().toString().substring(0, 8);
            // a 20x20 product in a 60x40 image, and a 10x30 one in a 40x80 image
            Map<String, String> tasks = Map.of(
                    "square-" + run, task("square-" + run, image("square.png", 60, 40, 10, 5, 30, 25)),
                    "tall-" + run, task("tall-" + run, image("tall.png", 40, 80, 5, 20, 15, 50)),
                    "no-image-" + run, "{\"taskId\": \"no-image-" + run + "\", \"templateId\": \"tpl-1\"}",
                    "unreadable-" + run, task("unreadable-" + run, dir.resolve("missing.png").toUri().toString()));
            for (Map.Entry<String, String> task : tasks.entrySet()) {
                // The message key equals the task id, which is how answers are matched back.
                client.send(task.getKey(), task.getValue());
            }
            Map<String, JsonObject> answers = client.await(tasks.keySet(), TIMEOUT_MS);
            // All four keys must be answered; the message lists what did arrive.
            assertEquals(tasks.keySet(), answers.keySet(), "answered within " + TIMEOUT_MS + " ms: " + answers);

            // layout: a canvas of 800 less 80 on each side and one 80-high text row; the product keeps its shape
            assertDone(answers.get("square-" + run), "square-" + run, List.of(10, 5, 30, 25), 60, 40, List.of(120, 80, 680, 640));
            assertDone(answers.get("tall-" + run), "tall-" + run, List.of(5, 20, 15, 50), 40, 80, List.of(306, 80, 493, 640));

            JsonObject refused = answers.get("no-image-" + run);
            // A task without imageUrl is refused with BAD_REQUEST and this exact message.
            assertEquals(ResultStatusEnum.BAD_REQUEST.getCode(), refused.get("resultCode").getAsInt(), String.valueOf(refused));
            assertEquals("Illegal taskInput message", refused.get("message").getAsString());

            JsonObject failed = answers.get("unreadable-" + run);
            // An unreadable image fails at the matting node, and the answer still carries its
            // taskId.
            assertEquals(ResultStatusEnum.FAIL.getCode(), failed.get("resultCode").getAsInt(), String.valueOf(failed));
            assertEquals("matting", failed.get("nodeId").getAsString());
            assertEquals("unreadable-" + run, failed.get("taskId").getAsString());
        }
    }

    private static void assertDone(JsonObject answer, String taskId, List<Integer> segBbox, int width, int height,
                                   List<Integer> goodsBbox) {
        assertEquals(200, answer.get("resultCode").getAsInt(), answer.toString());
        assertEquals(taskId, answer.get("taskId").getAsString());
        // segBbox must equal the red rectangle drawn by image, as [left, top, right, bottom].
        assertEquals(numbers(segBbox), answer.get("segBbox"));
        assertEquals(width, answer.get("imageWidth").getAsInt());
        assertEquals(height, answer.get("imageHeight").getAsInt());
        // Only the first layout entry's goods box is checked.
        assertEquals(numbers(goodsBbox), answer.getAsJsonArray("layout").get(0).getAsJsonObject().get("goods_bbox"));
        JsonArray background = answer.getAsJsonArray("background");
        assertEquals(4, background.size(), answer.toString());
        for (JsonElement url : background) {
            // Each background URL sits under the task id and begins with the template id tpl-1
            // that task sets.
            assertTrue(url.getAsString().startsWith("background/" + taskId + "/tpl-1-"), url.toString());
        }
        // every step's cost, carried in context.__cost__
        assertEquals(Set.of("__START__", "matting", "layout", "background"),
                answer.getAsJsonObject("OPERATOR_TIME_COST").keySet());
    }

    /**
     * Every task uses templateId tpl-1, which the background URL check depends on.
     */
    private static String task(String taskId, String imageUrl) {
        JsonObject task = new JsonObject();
        task.addProperty("taskId", taskId);
        task.addProperty("imageUrl", imageUrl);
        task.addProperty("templateId", "tpl-1");
        return task.toString();
    }

    /** A white PNG with a red product at [left, top, right, bottom), as a file URL. */
    private String image(String name, int width, int height, int left, int top, int right, int bottom) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The bounds are half-open, so the square's product covers columns 10 to 29 and
                // rows 5 to 24.
                image.setRGB(x, y, x >= left && x < right && y >= top && y < bottom ? 0xcc2020 : 0xffffff);
            }
        }
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        // The file URI is sent as imageUrl, so the schedule reads the image from the local disk.
        return file.toUri().toString();
    }

    /**
     * Turns the expected integers into a JsonArray so they can be compared with the answer's
     * arrays through Gson's equality, which compares numbers by value.
     */
    private static JsonArray numbers(List<Integer> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
