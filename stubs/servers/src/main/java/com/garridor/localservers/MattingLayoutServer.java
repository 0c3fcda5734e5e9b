// Stand-in for the image matting and layout HTTP services (used by the schedule operators ImageMatting
// and Layout) on 127.0.0.1:18081. Matting reads the image at the request's url and finds the product as
// the pixels that differ from the corner colour; layout fits the product's box into the canvas above
// the text rows. Result URLs are names only: no cut-out image is stored or served.
package com.garridor.localservers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MattingLayoutServer {
    public static final int PORT = 18081;
    /** Colour distance (sum over R, G, B, A) above which a pixel counts as product. */
    private static final int THRESHOLD = 48;

    public static void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(LocalServers.HOST, PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/matting", exchange -> answer(exchange, MattingLayoutServer::matting));
        server.createContext("/layout", exchange -> answer(exchange, MattingLayoutServer::layout));
        server.start();
    }

    private static void answer(HttpExchange exchange, UnaryOperator<JsonObject> service) throws IOException {
        try (exchange) {
            JsonObject response;
            try (InputStream in = exchange.getRequestBody()) {
                response = service.apply(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            JsonReply.send(exchange, 200, response.toString());
        }
    }

    /** {requestId, url} → {success, resultUrl, boundingBox: [left, top, right, bottom) in pixels, imageWidth, imageHeight}. */
    static JsonObject matting(JsonObject request) {
        JsonObject response = new JsonObject();
        String requestId = request.get("requestId").getAsString();
        BufferedImage image;
        try {
            image = ImageIO.read(new URL(request.get("url").getAsString()));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            response.addProperty("success", "false");
            response.addProperty("msg", "cannot read an image at " + request.get("url").getAsString());
            return response;
        }
        int background = image.getRGB(0, 0);
        int left = image.getWidth();
        int top = image.getHeight();
        int right = 0;
        int bottom = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (distance(image.getRGB(x, y), background) > THRESHOLD) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        response.addProperty("success", "true");
        response.addProperty("resultUrl", "matting/" + requestId + ".png");
        // Empty when every pixel has the corner colour: no product found.
        response.add("boundingBox", right > left ? box(left, top, right, bottom) : new JsonArray());
        response.addProperty("imageWidth", image.getWidth());
        response.addProperty("imageHeight", image.getHeight());
        return response;
    }

    private static int distance(int a, int b) {
        int sum = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            sum += Math.abs((a >>> shift & 0xff) - (b >>> shift & 0xff));
        }
        return sum;
    }

    /**
     * {layout_num, width, height, first_text, second_text, seg_bbox, …} → {resultCode: 200, layout: [{goods_bbox,
     * text_bbox: [one box per non-empty text]}]}: the product box keeps its aspect ratio and is scaled into the
     * canvas less a tenth on each side and less one row (a tenth of the height) per text; layout i places it
     * centred, right, left, … in turn.
     */
    static JsonObject layout(JsonObject request) {
        int width = request.get("width").getAsInt();
        int height = request.get("height").getAsInt();
        JsonArray seg = request.getAsJsonArray("seg_bbox");
        double segWidth = seg.get(2).getAsDouble() - seg.get(0).getAsDouble();
        double segHeight = seg.get(3).getAsDouble() - seg.get(1).getAsDouble();
        int margin = Math.min(width, height) / 10;
        int row = height / 10;
        List<String> texts = Stream.of("first_text", "second_text").filter(request::has)
                .map(key -> request.get(key).getAsString()).filter(text -> !text.isEmpty()).toList();
        JsonArray textBoxes = new JsonArray();
        for (int j = 0; j < texts.size(); j++) {
            int textTop = height - margin - row * (texts.size() - j);
            textBoxes.add(box(margin, textTop, width - margin, textTop + row));
        }
        int areaWidth = width - 2 * margin;
        int areaHeight = height - 2 * margin - row * textBoxes.size();
        double scale = Math.min(areaWidth / segWidth, areaHeight / segHeight);
        int goodsWidth = (int) Math.round(segWidth * scale);
        int goodsHeight = (int) Math.round(segHeight * scale);
        int goodsTop = margin + (areaHeight - goodsHeight) / 2;

        JsonArray layouts = new JsonArray();
        for (int i = 0; i < Math.max(1, request.get("layout_num").getAsInt()); i++) {
            int goodsLeft = margin + (areaWidth - goodsWidth) * ((i + 1) % 3) / 2;
            JsonObject layout = new JsonObject();
            layout.add("goods_bbox", box(goodsLeft, goodsTop, goodsLeft + goodsWidth, goodsTop + goodsHeight));
            layout.add("text_bbox", textBoxes);
            layouts.add(layout);
        }
        JsonObject response = new JsonObject();
        response.addProperty("resultCode", 200);
        response.addProperty("taskId", request.get("taskId").getAsString());
        response.add("layout", layouts);
        return response;
    }

    private static JsonArray box(int left, int top, int right, int bottom) {
        JsonArray box = new JsonArray();
        box.add(left);
        box.add(top);
        box.add(right);
        box.add(bottom);
        return box;
    }
}
