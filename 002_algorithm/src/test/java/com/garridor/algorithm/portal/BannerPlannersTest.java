package com.garridor.algorithm.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.garridor.algorithm.LocalProgram;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.recommend.common.util.OssUtil;
import com.garridor.algorithm.util.global_resource.OssClient;
import com.garridor.common.util.exception.BizException;
import com.garridor.localservers.LocalServers;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The two AI banner jobs through the program's planners, against the stand-ins. */
class BannerPlannersTest {
    /**
     * Stored results are named "ai-banner/key" in answers, so read() strips this prefix.
     */
    private static final String BUCKET = "ai-banner";
    private static final String MASK = "https://img.example/goods/mask.png";
    /**
     * Generated background images per theme index; a draft's bg layer must use one belonging to
     * its own theme.
     */
    private static final List<List<String>> IMAGES = List.of(
            List.of("https://img.example/bg/warm1.png", "https://img.example/bg/warm2.png"),
            List.of("https://img.example/bg/cool1.png", "https://img.example/bg/cool2.png"));
    // per theme: title colours (box_color, box_edgeColor, text_color), subtitle colours
    private static final List<JsonObject> THEMES = List.of(
            theme(new String[]{"#F0A030", "#803000", "#FFFFFF"}, new String[]{"#FFE0B0", "#604020", "#202020"}),
            theme(new String[]{"#3060C0", "#102040", "#F0F0F0"}, new String[]{"#A0C0FF", "#203060", "#101010"}));

    private static OssClient oss;

    @BeforeAll
    static void start() {
        LocalProgram.context();
        oss = new OssClient();
        JsonObject config = new JsonObject();
        config.addProperty("endpoint", LocalServers.ossEndpoint());
        config.addProperty("accessKeyId", "test");
        config.addProperty("accessKeySecret", "test");
        oss.initialize(config);
    }

    @Test
    void templatePipelineStoresDraftsAndProtocolsAndCachesTheTemplateIds() throws Exception {
        // The box is x1, y1, x2, y2: 400 wide by 200 high, a 2:1 product, inside a 600 by 300
        // mask.
        JsonObject request = templateRequest(new int[]{100, 50, 500, 250});
        JsonObject answer = LocalProgram.plannerManager().execute("ai_banner_template", request.toString());

        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        // Templates 12 (ratio 2.0) and 34 (1.6) fit the 2:1 product box, an 8-character title and an
        // 11-character subtitle; 56 (ratio 0.8) and 78 (5-character title) do not.
        assertEquals(2, answer.get("esHitsTemplateCount").getAsLong());
        // 4 themes x 2 templates = 8 drafts, cut to size 6
        assertEquals(6, answer.get("totalCount").getAsInt());
        JsonArray list = answer.getAsJsonArray("recommendTemplateList");
        assertEquals(6, list.size());
        Set<String> templateIds = new HashSet<>();
        for (JsonElement element : list) {
            JsonObject entry = element.getAsJsonObject();
            String templateId = entry.get("templateId").getAsString();
            templateIds.add(templateId);
            // Template 12 draws its title on a box and 34 does not; the colour checks below depend
            // on that.
            boolean boxed = templateId.equals("12");
            // _score = matched should clauses: 12 sits in the three nearest ratio bands, 34 in one band plus the title fit
            assertEquals(boxed ? "1" : "2", entry.get("subTemplateId").getAsString());
            assertEquals(boxed ? "3.0" : "2.0", entry.get("rankScore").getAsString());
            int themeIndex = entry.get("colorThemeIndex").getAsInt();
            // The first boxtext entry of the theme this entry was rendered with holds the title
            // colours.
            JsonObject titleColours = THEMES.get(themeIndex).getAsJsonArray("boxtext_colorlist").get(0).getAsJsonObject();

            // templateJsonPk names the stored draft as "bucket/key".
            JsonObject draft = JsonParser.parseString(read(entry.get("templateJsonPk").getAsString())).getAsJsonObject();
            assertEquals(templateId, draft.get("templateId").getAsString());
            assertEquals("Big Sale", draft.getAsJsonObject("InstantiationParameter").getAsJsonObject("title").get("text").getAsString());

            // The protocol is an array whose first element is the root, identified as
            // templateId_subTemplateId, for example "12_1".
            JsonObject root = JsonParser.parseString(read(entry.get("templateJsonUrl").getAsString())).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(templateId + "_" + entry.get("subTemplateId").getAsString(), root.get("templateId").getAsString());
            Map<String, JsonObject> layers = new HashMap<>();
            // Layers are keyed by name; if two share a name, the later one wins.
            root.getAsJsonArray("child").forEach(c -> layers.put(c.getAsJsonObject().get("name").getAsString(), c.getAsJsonObject()));
            assertTrue(IMAGES.get(themeIndex).contains(layers.get("bg").get("path").getAsString()), layers.get("bg").toString());
            assertEquals(MASK, layers.get("goods").get("path").getAsString());
            JsonObject title = layers.get("title");
            assertEquals("Big Sale", title.get("text").getAsString());
            JsonArray fill = title.getAsJsonArray("renderInfo").get(0).getAsJsonObject().getAsJsonObject("fillColor").getAsJsonArray("Values");
            if (boxed) {
                // text on the title box takes the theme's text colour; the goods layer is refitted to the
                // 2:1 crop at the layer's bottom: 300 wide, 150 high, top 100 + 300 - 150
                assertArgb(titleColours.get("text_color").getAsString(), fill);
                // The bound box reads x1, y1, x2, y2: 400 + 300 = 700 and 250 + 150 = 400.
                assertEquals(List.of(400.0, 250.0, 700.0, 400.0), numbers(layers.get("goods").getAsJsonArray("boundBox")));
                // the title sits in the "copy" group translated by (20, 40)
                assertEquals(List.of(80.0, 135.0, 360.0, 195.0), numbers(title.getAsJsonArray("boundBox")));
            } else {
                // without a box the text takes the box colours: fill = edge colour, stroke = box colour
                assertArgb(titleColours.get("box_edgeColor").getAsString(), fill);
                // The last Stroke effect wins; a title with none leaves stroke null, and the size
                // check then throws.
                JsonObject stroke = null;
                for (JsonElement effect : title.getAsJsonArray("effects")) {
                    if (effect.getAsJsonObject().get("type").getAsString().equals("Stroke")) {
                        stroke = effect.getAsJsonObject();
                    }
                }
                assertEquals(3.0, stroke.get("size").getAsDouble());
                assertArgb(titleColours.get("box_color").getAsString(), stroke.getAsJsonObject("strokeColor").getAsJsonArray("Values"));
            }
        }
        // Both fitting templates appear among the six entries, so the cut to six keeps drafts of
        // each.
        assertEquals(Set.of("12", "34"), templateIds);

        HttpResponse<String> cached = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://" + LocalServers.HOST + ":" + LocalServers.ES_HTTP_PORT + "/banner_template_cache/_doc/77")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, cached.statusCode(), cached.body());
        JsonObject source = JsonParser.parseString(cached.body()).getAsJsonObject().getAsJsonObject("_source");
        assertEquals("77", source.get("task_id").getAsString());
        Set<String> cachedIds = new HashSet<>();
        // The cached template_id array must hold exactly the two fitting ids and no others.
        source.getAsJsonArray("template_id").forEach(id -> cachedIds.add(id.getAsString()));
        assertEquals(Set.of("12", "34"), cachedIds);

        // A tall product (ratio 0.25) fits no template.
        // a box without its fourth value is refused with the planner's error code
        assertEquals("-4", LocalProgram.plannerManager().execute("ai_banner_template", templateRequest(new int[]{100, 50, 500}).toString())
                .get("resultCode").getAsString());
        // A 100 by 400 box has ratio 0.25. This case escapes as a BizException carrying
        // NO_SUITABLE_TEMPLATE's code, 5106, instead of an answer with a result code.
        BizException none = assertThrows(BizException.class, () -> LocalProgram.plannerManager()
                .execute("ai_banner_template", templateRequest(new int[]{0, 0, 100, 400}).toString()));
        assertEquals(ResultStatusEnum.NO_SUITABLE_TEMPLATE.getCode(), none.getCode());
    }

    @Test
    void pollingJobReturnsTheWorkersTemplates() throws Exception {
        // Same title, box and mask as the template test, plus a product description, a category
        // and a requested 800 by 400 size.
        JsonObject request = JsonParser.parseString("{\"taskId\": 91, \"pageIndex\": 2, \"title\": \"Big Sale\","
                + " \"subTitle\": \"Fresh daily\", \"productDescr\": \"Crisp apples\", \"categoryId\": 5,"
                + " \"requestWidth\": 800, \"requestHeight\": 400, \"maskUrl\": \"" + MASK + "\","
                + " \"commodityImgMaskBoundingBox\": [100, 50, 500, 250]}").getAsJsonObject();
        long started = System.currentTimeMillis();
        JsonObject answer = LocalProgram.plannerManager().execute("ai_banner_polling", request.toString());
        // The whole call, worker reply included, must finish within ten seconds.
        assertTrue(System.currentTimeMillis() - started < 10_000, "the worker answers at once");

        assertEquals("200", answer.get("resultCode").getAsString(), answer.toString());
        assertEquals(91, answer.get("taskId").getAsLong());
        assertEquals(2, answer.get("totalCount").getAsInt());
        JsonArray list = answer.getAsJsonArray("recommendTemplateList");
        String[] texts = {"Big Sale", "Fresh daily"};
        for (int i = 0; i < 2; i++) {
            JsonObject entry = list.get(i).getAsJsonObject();
            // Entry 0 gets ids 1000000 and 1000001, and entry 1 gets 2000000 and 2000001.
            assertEquals((i + 1) * 1000000L, entry.get("templateId").getAsLong());
            assertEquals((i + 1) * 1000000L + 1, entry.get("subTemplateId").getAsLong());
            assertEquals("design_" + (i + 1) + ".json", entry.get("templateJsonPk").getAsString());
            String url = entry.get("templateJsonUrl").getAsString();
            assertEquals(url, entry.get("originalTemplateUrl").getAsString());
            // the worker answered the task sent for this request: key <taskId>_<pageIndex>_<millis>
            String[] parts = OssUtil.splitUrl(new URL(url));
            assertEquals(BUCKET, parts[1]);
            assertTrue(parts[2].matches("banner_result/91_2_\\d+/design_" + (i + 1) + "\\.json"), url);
            JsonObject design = JsonParser.parseString(oss.getContent(parts[1], parts[2])).getAsJsonObject();
            // The first design carries the title and the second the subtitle, each with the
            // request's mask and an 800 width.
            assertEquals(texts[i], design.get("text").getAsString());
            assertEquals(MASK, design.get("seg_url").getAsString());
            assertEquals(800, design.get("width").getAsInt());
        }

        // Without productDescr, the planner throws a BizException with code 400 instead of
        // answering.
        request.remove("productDescr");
        BizException refused = assertThrows(BizException.class,
                () -> LocalProgram.plannerManager().execute("ai_banner_polling", request.toString()));
        assertEquals(ResultStatusEnum.BAD_REQUEST.getCode(), refused.getCode());
    }

    /**
     * Builds the template request for task 77, which is also the cache document id checked above.
     * Size 6 caps the list, and each theme becomes one background entry with its index and image
     * URLs.
     */
    private static JsonObject templateRequest(int[] box) {
        JsonObject request = new JsonObject();
        request.addProperty("taskId", 77);
        request.addProperty("title", "Big Sale");
        request.addProperty("subTitle", "Fresh daily");
        request.addProperty("size", 6);
        request.addProperty("pageIndex", 0);
        JsonArray boxArray = new JsonArray();
        for (int v : box) {
            boxArray.add(v);
        }
        request.add("commodityImgMaskBoundingBox", boxArray);
        request.addProperty("maskUrl", MASK);
        request.addProperty("maskUrlWidth", 600);
        request.addProperty("maskUrlHeight", 300);
        JsonArray backgrounds = new JsonArray();
        for (int i = 0; i < THEMES.size(); i++) {
            JsonObject background = new JsonObject();
            // The theme travels as a JSON string inside the request, not as a nested object.
            background.addProperty("colorTheme", THEMES.get(i).toString());
            background.addProperty("maskUrl", MASK);
            background.addProperty("colorThemeIndex", i);
            JsonArray urls = new JsonArray();
            IMAGES.get(i).forEach(urls::add);
            background.add("genImageUrls", urls);
            backgrounds.add(background);
        }
        request.add("backgroundImgResultList", backgrounds);
        JsonArray contents = new JsonArray();
        // Content images are likewise JSON strings, each with a bounding box in x1, y1, x2, y2
        // form.
        contents.add("{\"url\":\"https://img.example/goods/content.png\","
                + "\"BoundingBox\":{\"x1\":10,\"y1\":20,\"x2\":110,\"y2\":220},\"width\":120,\"height\":240}");
        request.add("contentImgList", contents);
        request.addProperty("isMainPictureNeedRender", true);
        return request;
    }

    /**
     * Builds a theme from three hex colours per text role: index 0 sets the box and box gradient,
     * index 1 every edge, relief and the shadow, and index 2 the text and its gradient. The
     * title's box colour doubles as the background and main colour, and the seed is fixed at 7.
     */
    private static JsonObject theme(String[] title, String[] subtitle) {
        JsonArray boxText = new JsonArray();
        for (String[] c : List.of(title, subtitle)) {
            JsonObject colours = new JsonObject();
            colours.addProperty("box_color", c[0]);
            colours.addProperty("box_edgeColor", c[1]);
            colours.addProperty("box_gradientColor", c[0]);
            colours.addProperty("box_reliefColor", c[1]);
            colours.addProperty("text_color", c[2]);
            colours.addProperty("text_edgeColor", c[1]);
            colours.addProperty("text_shadowColor", c[1]);
            colours.addProperty("text_gradientColor", c[2]);
            colours.addProperty("text_reliefColor", c[1]);
            boxText.add(colours);
        }
        JsonObject theme = new JsonObject();
        theme.add("boxtext_colorlist", boxText);
        theme.addProperty("seed", 7);
        JsonArray background = new JsonArray();
        background.add(title[0]);
        theme.add("background_colorlist", background);
        theme.addProperty("main_color", title[0]);
        return theme;
    }

    /** Reads "bucket/key" from the OSS stand-in. */
    private static String read(String bucketAndKey) {
        // Fails when the reference lies outside the ai-banner bucket, then reads the key after
        // "ai-banner/".
        assertTrue(bucketAndKey.startsWith(BUCKET + "/"), bucketAndKey);
        return oss.getContent(BUCKET, bucketAndKey.substring(BUCKET.length() + 1));
    }

    private static void assertArgb(String hex, JsonArray values) {
        // Alpha is fixed at 1.0 and each channel scales to 0..1: "#F0A030" becomes [1.0, 240/255,
        // 160/255, 48/255].
        List<Double> expected = List.of(1.0, Integer.parseInt(hex.substring(1, 3), 16) / 255.0,
                Integer.parseInt(hex.substring(3, 5), 16) / 255.0, Integer.parseInt(hex.substring(5, 7), 16) / 255.0);
        assertEquals(expected, numbers(values), hex);
    }

    private static List<Double> numbers(JsonArray values) {
        List<Double> result = new ArrayList<>();
        values.forEach(v -> result.add(v.getAsDouble()));
        return result;
    }
}
