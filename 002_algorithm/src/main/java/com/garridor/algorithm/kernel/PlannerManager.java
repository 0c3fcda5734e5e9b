/*
 * Loads a YAML file, builds the shared resources named under global_resource, then creates one
 * Planner per entry under planners, where the key is the service name and the value is the path of
 * that planner's JSON config. Every planner receives the whole YAML as its global variables and
 * the same resources map, which is why resources are built first. Any failure throws
 * RuntimeException out of the constructor, and so does ending up with no planner. execute then
 * routes each request by service name.
 */
package com.garridor.algorithm.kernel;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.GlobalResource.Resource;

import java.io.Reader;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.yaml.snakeyaml.Yaml;

@Slf4j
public class PlannerManager {

  @NonNull
  private static final ContextPath opPlanners = ContextPath.compile("$['planners']").get();

  @NonNull
  private static final ContextPath opGlobalResources = ContextPath.compile("$['global_resource']").get();

  private final Map<String, Planner> plannerMap = Maps.newHashMap();

  private final Map<String, Resource> resources = Maps.newHashMap();

  public PlannerManager(String path) throws RuntimeException {
    ContextReader config;
    try (Reader configReader = FileUtilities.getReader(path)) {
      Yaml yaml = new Yaml();
      config = new ContextReader(yaml.loadAs(configReader, Map.class));
    } catch (Exception e) {
      throw new RuntimeException("Failed to create file reader for " + path);
    }

    initializeGlobalResources(path, config);

    // A missing planners section leaves plannerMap empty, which the check below turns into an
    // exception.
    Optional<Map> plannerConfigs = config.read(opPlanners, Map.class);
    if (plannerConfigs.isPresent()) {
      plannerConfigs.get().forEach((k, v) -> {
        Planner planner = new Planner();
        // The value's toString is used as a file path, and a null value becomes "". A throw here
        // escapes the forEach and aborts construction.
        if (!planner.initialize(v != null ? v.toString() : "", config, resources)) {
          throw new RuntimeException("Failed to initialize planner with " + v);
        }
        plannerMap.put(k.toString(), planner);
      });
    }

    if (plannerMap.isEmpty()) {
      throw new RuntimeException("Can not find any valid planner config");
    }

  }

  private void initializeGlobalResources(String path, ContextReader config) throws RuntimeException {
    // Each entry maps a resource id to a map holding "class", the fully qualified name of a
    // Resource subtype, and "config", which is converted to a JsonElement for the factory. A
    // missing class gives "", which Class.forName rejects, so it fails like an unknown class.
    config.read(opGlobalResources, Map.class).ifPresent(item -> item.forEach((resId, resParams) -> {
      if (!(resParams instanceof Map)) {
        throw new RuntimeException("Illegal global_resources in " + path);
      }

      String className = ((Map)resParams).getOrDefault("class", "").toString();
      JsonElement classConfig = JsonUtils.toJsonTree(((Map)resParams).get("config"));

      Class namedClass = null;
      try {
        namedClass = Class.forName(className);
      } catch (ClassNotFoundException e) {
        String errMsg = String.format("No class named %s", className);
        log.error(errMsg);
        throw new RuntimeException(errMsg);
      }

      if (!Resource.class.isAssignableFrom(namedClass)) {
        String errMsg = String.format("%s is not assignable from %s",
            Resource.class.getCanonicalName(), className);
        log.error(errMsg);
        throw new RuntimeException(errMsg);
      }

      Optional instance = GlobalResource.getOrCreate(namedClass, classConfig);
      if (!instance.isPresent()) {
        String errMsg = String.format("Failed to initialize instance of %s with %s", className, classConfig);
        log.error(errMsg);
        throw new RuntimeException(errMsg);
      }

      resources.put(resId.toString(), (Resource) instance.get());
    }));
  }

  /**
   * Its members are "code" and "msg", not the resultCode and massage that a Planner response
   * carries.
   */
  private JsonObject getServiceMissingMsg(String path) {
    JsonObject result = new JsonObject();
    result.addProperty("code", "-1");
    result.addProperty("msg", "Invalid service path " + path);
    return result;
  }

  /**
   * Execute operators of the planner.
   * @param subService Identification of planner
   * @param request request string in the Json format
   * @return response string in the Json format
   */
  @NonNull
  public JsonObject execute(String subService, String request) {
    Planner planner = plannerMap.get(subService);
    return (planner != null) ? planner.execute(request) : getServiceMissingMsg(subService);
  }

}
