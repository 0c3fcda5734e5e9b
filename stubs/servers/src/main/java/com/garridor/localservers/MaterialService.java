// Stand-in for the material service: a Dubbo provider of ElementResourceFacade on 127.0.0.1 that
// answers from the material-library elements of the classpath file material/elements.json.
package com.garridor.localservers;

import java.util.ArrayList;
import java.util.List;

import com.garridor.common.model.PageBean;
import com.garridor.common.util.result.Result;
import com.garridor.material.facade.api.ElementResourceFacade;
import com.garridor.material.facade.request.ElementResourcePageRequest;
import com.garridor.material.facade.response.ElementResourceResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.dubbo.rpc.model.FrameworkModel;

public class MaterialService implements ElementResourceFacade {
    private static final Gson GSON = new Gson();
    private final List<JsonObject> elements = new ArrayList<>();

    public MaterialService() {
        JsonParser.parseString(LocalServers.resource("material/elements.json")).getAsJsonArray()
                .forEach(e -> elements.add(e.getAsJsonObject()));
    }

    /** Exports the service over Dubbo on 127.0.0.1:port, as an application of its own. */
    public static void start(int port) {
        // The stand-in gets a framework model of its own, apart from the program's Dubbo application in
        // the same JVM; the first framework model made becomes Dubbo's default, so that one is made first.
        FrameworkModel.defaultModel();
        ApplicationConfig application = new ApplicationConfig("local-material-service");
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        ServiceConfig<ElementResourceFacade> service = new ServiceConfig<>();
        service.setInterface(ElementResourceFacade.class);
        service.setRef(new MaterialService());
        DubboBootstrap.newInstance(new FrameworkModel()).application(application)
                .registry(new RegistryConfig(RegistryConfig.NO_AVAILABLE)).protocol(protocol).service(service).start();
    }

    /**
     * The elements of the asked type that carry any of the asked smart tags (all when none are
     * asked) and last at least the asked duration (any when none is asked).
     */
    @Override
    public Result<PageBean<ElementResourceResponse>> queryPageElementResource(ElementResourcePageRequest request) {
        List<ElementResourceResponse> found = new ArrayList<>();
        for (JsonObject element : elements) {
            if (request.getElementType() != null && !request.getElementType().equals(text(element, "elementType"))) {
                continue;
            }
            if (request.getSmartTagIdList() != null && !request.getSmartTagIdList().isEmpty()) {
                List<Long> tags = new ArrayList<>();
                if (element.has("smartTagIdList")) {
                    element.getAsJsonArray("smartTagIdList").forEach(t -> tags.add(t.getAsLong()));
                }
                if (request.getSmartTagIdList().stream().noneMatch(tags::contains)) {
                    continue;
                }
            }
            if (request.getDuration() != null
                    && (!element.has("duration") || element.get("duration").getAsLong() < request.getDuration())) {
                continue;
            }
            found.add(GSON.fromJson(element, ElementResourceResponse.class));
        }
        PageBean<ElementResourceResponse> page = new PageBean<>();
        page.setResultObj(found);
        return Result.success(page);
    }

    private static String text(JsonObject element, String name) {
        JsonElement value = element.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
