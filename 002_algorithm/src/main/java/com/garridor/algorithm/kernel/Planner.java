/*
 * Runs one configurable processing pipeline, described by a JSON config whose input_adapter,
 * output_adapter, operators and strategy sections are each built from a "class" name and then
 * initialized. Initialization must succeed before execute does any work. Per request, execute
 * parses the JSON, the input adapter turns it into a Context, the strategy picks an ordered list
 * of operator ids, those operators run on the shared Context, and the output adapter turns the
 * Context back into JSON. One ErrorMsg is passed through all these stages, and each stage runs
 * only while it still reads OK, so the first failure fixes the result code.
 */
package com.garridor.algorithm.kernel;

import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.util.ClassUtils;
import com.garridor.algorithm.util.CommonConstant;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource.Resource;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class Planner {

  /**
   * Empty object placed under "_debug" when the context serializes to null or JSON null; the same
   * instance is shared by every response.
   */
  private static final JsonObject defaultDebugInfo = new JsonObject();

  /**
   * Each path picks one top-level key of the planner config, and the matching initialize* method
   * reads its section through it.
   */
  @NonNull
  private static final ContextPath configPath4InputAdapter = ContextPath.compile("$['input_adapter']").get();

  @NonNull
  private static final ContextPath configPath4OutputAdapter = ContextPath.compile("$['output_adapter']").get();

  @NonNull
  private static final ContextPath configPath4Operators = ContextPath.compile("$['operators']").get();

  @NonNull
  private static final ContextPath configPath4Strategy = ContextPath.compile("$['strategy']").get();

  /**
   * Operators keyed by their config "id"; filled by initializeOperators and looked up by
   * callStrategy when it turns the selected ids into a route.
   */
  private final Map<String, Operator> operators = Maps.newHashMap();

  /**
   * Handed to the strategy so it can check the ids it names. Null becomes "", and since an
   * operator with an empty id is never stored, a null or empty id always fails.
   */
  private final Predicate<String> operatorIdValidation = new Predicate<String>() {
    @Override
    public boolean test(String s) {
      return operators.containsKey(StringUtils.defaultString(s, ""));
    }
  };

  /**
   * True only after all four sections have been built and initialized.
   */
  private boolean hasInitialized = false;

  private Strategy strategy = null;

  private OutputAdapter outputAdapter = null;

  private InputAdapter inputAdapter = null;

  /**
   * Every response starts with these two members, resultCode and massage; the output adapter's
   * members are added next to them.
   */
  private static JsonObject newResponse(ErrorMsg errorMsg) {
    JsonObject result = new JsonObject();
    result.addProperty("resultCode", errorMsg.getResultCode());
    result.addProperty("massage", errorMsg.getMsg());
    return result;
  }

  /**
   * Initialize inner planner
   * @param configReader reader of the planner config in the Json format
   * @return true if initialized successfully
   */
  protected boolean initializeFromReader(@NonNull Reader configReader, @NonNull ContextReader globalVar,
      @NonNull Map<String, Resource> globalResources) {
    // Once initialized, a later call keeps the existing components and never reads the new config.
    if (isInitialized()) {
      log.debug("Planner has been initialized before, return true");
      return true;
    }

    // Read json object from text file
    Optional<JsonObject> config = JsonUtils.fromReader(configReader, JsonObject.class);
    if (!config.isPresent()) {
      log.error("Failed to read JsonObject from reader");
      return false;
    }

    ContextReader contextReader = new ContextReader(config.get());

    // Seeds the && chain, so each step runs only if every earlier one succeeded. If the input
    // adapter fails, the output adapter, operators and strategy are never attempted.
    hasInitialized = true;
    // The initialization order is [InputAdapter]=>[OutputAdapter][Operators][Strategy]

    hasInitialized = hasInitialized && initializeInputAdapter(contextReader, globalVar);

    hasInitialized = hasInitialized && initializeOutputAdapter(contextReader, globalVar);

    // Operators are built before the strategy because the strategy's initialize receives
    // operatorIdValidation, which checks ids against the filled operators map.
    hasInitialized = hasInitialized && initializeOperators(contextReader, globalVar, globalResources);

    hasInitialized = hasInitialized && initializeStrategy(contextReader, globalVar);

    return isInitialized();
  }

  /**
   * Initialize inner planner
   * @param path planner config file in the text format
   * @return true if initialized successfully
   */
  public boolean initialize(String path, ContextReader globalVar, Map<String, Resource> globalResources) {
    // Stays false when the file cannot be opened or initialization throws; the exception is logged
    // and not rethrown, and the reader is closed either way.
    boolean ret = false;
    try (Reader reader = FileUtilities.getReader(path)) {
      ret = initializeFromReader(reader, globalVar, globalResources);
    } catch (Exception e) {
      log.error("Failed to get reader or create instance with config=" + path, e);
    }
    return ret;
  }

  /**
   * Every list element needs a non-empty "class" and "id" and must initialize with the shared
   * globals and resources; a missing or empty list fails at once.
   */
  private boolean initializeOperators(ContextReader configReader, ContextReader globalVar,
      Map<String, Resource> globalResources) {
    Optional<JsonArray> configList = configReader.read(configPath4Operators, JsonArray.class);
    if (!configList.isPresent() || configList.get().isEmpty()) {
      log.error("Operators: Missing operators or empty list");
      return false;
    }

    for (JsonElement item : configList.get()) {
      Operator instance = null;
      JsonObject operatorConfig = JsonUtils.fromJson(item, JsonObject.class).orElse(null);
      Optional<String> className = JsonUtils.getAsString(operatorConfig, "class");
      String id = JsonUtils.getAsString(operatorConfig, "id").orElse("");
      if (StringUtils.isAnyEmpty(className.orElse(null), id)) {
        log.error("Operators: Missing class or id in {}", operatorConfig);
      } else {
        instance = ClassUtils.createInstanceByClass(className.get(), Operator.class);
        if (instance == null) {
          log.error("Operators: Failed to new operator for {}", className.get());
        } else if (!instance.initialize(operatorConfig, globalVar, globalResources)){
          log.error("Operators: Failed to initialize operator {}", item);
          instance = null;
        }
      }

      // A bad element clears everything loaded so far, yet the elements after it are still added.
      if (instance == null) {
        operators.clear(); // Note, clean the queue, set the status as failed
      } else {
        operators.put(id, instance);
      }
    }

    // Success means every element ended up in the map. With three elements where the second fails,
    // the first is cleared and the third is added, giving 1 != 3. Two elements sharing id "a" give
    // 1 != 2, because the second put replaces the first.
    return configList.get().size() == operators.size();
  }

  private boolean initializeStrategy(ContextReader configReader, ContextReader globalVar) {
    Optional<JsonObject> configDict = configReader.read(configPath4Strategy, JsonObject.class);
    if (!configDict.isPresent()) {
      log.error("Strategy: Missing strategy");
      return false;
    }

    boolean result = true;
    // Without a "class" key the field keeps its previous value, which is null on a first
    // initialization, and the check below then reports failure.
    JsonUtils.getAsString(configDict.get(), "class").ifPresent(
        name -> strategy = ClassUtils.createInstanceByClass(name, Strategy.class));
    if (strategy == null || !strategy.initialize(configDict.get(), globalVar, operatorIdValidation)) {
      log.error("Strategy: Failed to new and initialize strategy");
      result = false;
    }

    return result;
  }

  private boolean initializeOutputAdapter(ContextReader configReader, ContextReader globalVar) {
    Optional<JsonObject> configDict = configReader.read(configPath4OutputAdapter, JsonObject.class);
    if (!configDict.isPresent()) {
      log.error("OutputAdapter: Missing output_adapter");
      return false;
    }

    boolean result = true;
    // Same pattern as the strategy: a missing "class" leaves the adapter null and initialization
    // fails.
    JsonUtils.getAsString(configDict.get(), "class").ifPresent(
        name -> outputAdapter = ClassUtils.createInstanceByClass(name, OutputAdapter.class));
    if (outputAdapter == null) {
      log.error("OutputAdapter: Failed to new output_adapter");
      result = false;
    } else if (!outputAdapter.initialize(configDict.get(), globalVar)) {
      log.error("OutputAdapter: Failed to initialize output_adapter");
      result = false;
    }

    return result;
  }

  private boolean initializeInputAdapter(ContextReader configReader, ContextReader globalVar) {
    Optional<JsonObject> configDict = configReader.read(configPath4InputAdapter, JsonObject.class);
    if (!configDict.isPresent()) {
      log.error("InputAdapter: Missing input_adapter");
      return false;
    }

    boolean result;
    JsonUtils.getAsString(configDict.get(), "class").ifPresent(
        name -> inputAdapter = ClassUtils.createInstanceByClass(name, InputAdapter.class));
    if (inputAdapter == null) {
      log.error("InputAdapter: Failed to new input_adapter");
      result = false;
    } else if (!inputAdapter.initialize(configDict.get(), globalVar)) {
      log.error("InputAdapter: Failed to initialize input_adapter");
      result = false;
    } else {
      result = true;
    }
    return result;
  }

  public boolean isInitialized() {
    return hasInitialized;
  }

  /**
   * Execute operators.
   * @param request request string in the Json format
   * @return response string in the Json format
   */
  @NonNull
  public JsonObject execute(String request) {
    // Starts as code "200" with "OK"; any stage that fails overwrites it with its own negative
    // code.
    ErrorMsg errorMsg = new ErrorMsg();

    if (!isInitialized()) {
      errorMsg.set("-1", "Service has not been initialized");
      log.error(errorMsg.getMsg());
      return newResponse(errorMsg);
    }

    // Each call below receives the previous stage's result and the shared ErrorMsg; after a
    // failure, the later stages return empty or do nothing. Codes: "-1" illegal request, "-2"
    // input adapter, "-3" route, "-4" operator, "-5" output adapter.
    Optional<JsonObject> input = requestToJson(request, errorMsg);

    Optional<Context> context = callInputAdapter(input, errorMsg);

    Optional<List<Pair<String, Operator>>> rout = callStrategy(context, errorMsg);

    callOperators(rout, context, errorMsg);

    Optional<JsonObject> output = callOutputAdapter(context, errorMsg);

    if (!errorMsg.isOk()) {
      log.error(errorMsg.getMsg());
    }

    JsonObject response = newResponse(errorMsg);
    // Output members are copied onto the response. Gson's add replaces a member of the same name,
    // so the output can override resultCode or massage.
    output.ifPresent(x -> x.entrySet().forEach(ent -> response.add(ent.getKey(), ent.getValue())));
    // Debug output is added only when the request's "_debug" reads as the string "true". It
    // appears even on failure, as long as the input adapter produced a context, for example when
    // no route could be selected.
    boolean isDebug = JsonUtils.getAsString(input.orElse(null), "_debug").orElse("").equals("true");  // Add debug info
    if (isDebug) {
      context.ifPresent(x -> {
        JsonElement debugObj = x.toJsonTree();
        response.add("_debug", (debugObj != null && !debugObj.isJsonNull()) ? debugObj : defaultDebugInfo);
      });
    }

    return response;
  }

  private Optional<JsonObject> requestToJson(String request, ErrorMsg errorMsg) {
    Optional<JsonObject> input = JsonUtils.fromJson(request, JsonObject.class);
    if (!input.isPresent()) {
      errorMsg.set("-1", "Illegal request");
    }
    return input;
  }

  private Optional<Context> callInputAdapter(Optional<JsonObject> input, ErrorMsg errorMsg) {
    Optional<Context> context = Optional.empty();
    if (input.isPresent() && errorMsg.isOk()) {
      context = inputAdapter.transform(input.get());
      if (!context.isPresent()) {
        errorMsg.set("-2", "Failed to transform json to context");
      }
    }
    return context;
  }

  private Optional<List<Pair<String, Operator>>> callStrategy(Optional<Context> context, ErrorMsg errorMsg) {
    List<Pair<String, Operator>> rout = null;
    if (context.isPresent() && errorMsg.isOk()) {
      Optional<List<String>> ids = strategy.select(context.get());
      if (ids.isPresent()) {
        // Keeps the order the strategy chose and drops ids with no registered operator.
        rout = ids.get().stream().map(id -> new ImmutablePair<>(id, operators.get(id)))
            .filter(x -> x.right != null).collect(Collectors.toList());
      }
      // The null check comes first, so ids.get() is never reached when select gave nothing. Any
      // dropped id makes the sizes differ: ids [a, b, x] with x unknown yield a route of 2 against
      // 3 ids, and the request fails. An empty selection fails too.
      if (null == rout || rout.isEmpty() || rout.size() != ids.get().size()) {
        rout = null;
        errorMsg.set("-3", "Failed to select rout");
      }
    }
    return Optional.ofNullable(rout);
  }

  private void callOperators(Optional<List<Pair<String, Operator>>> rout, Optional<Context> context, ErrorMsg errorMsg) {
    if (!rout.isPresent() || !context.isPresent() || !errorMsg.isOk()) {
      return;
    }

    Map<String, Long> timeMap = new HashMap<>();
    // The timing map is stored in the context before any operator runs. On failure it holds the
    // durations of the operators that completed, and none for the failing one.
    context.get().put(CommonConstant.OPERATOR_TIME_COST_KEY, timeMap);

    for (Pair<String, Operator> operator : rout.get()) {
      Long start = System.currentTimeMillis();  // 该operator的调用开始时间
      if (!operator.getRight().invoke(context.get())) {
        errorMsg.set("-4", "Failed to invoke all operators");
        log.error("Error happened while invoked operator named {}", operator.getLeft());
        return;
      }
      Long end = System.currentTimeMillis();
      Long duration = end - start;
      // Duration in milliseconds, keyed by operator id; an id that appears twice in the route
      // keeps only its last timing.
      timeMap.put(operator.getKey(), duration);
    }
  }

  private Optional<JsonObject> callOutputAdapter(Optional<Context> context, ErrorMsg errorMsg) {
    Optional<JsonObject> output = Optional.empty();
    if (context.isPresent() && errorMsg.isOk()) {
      output = outputAdapter.transform(context.get());
      if (!output.isPresent()) {
        errorMsg.set("-5", "Failed to transform context to JsonObject");
      }
    }
    return output;
  }

  /**
   * Per-request error state. isOk compares the code with "200", so a null code passed to set
   * becomes "" and counts as an error.
   */
  private static class ErrorMsg {
    private static final String okCode = "200";
    private String resultCode = "200";
    private String msg = "OK";
    void set(String code, String msg) {
      this.resultCode = StringUtils.defaultString(code);
      this.msg = StringUtils.defaultString(msg);
    }
    boolean isOk() {
      return okCode.equals(this.resultCode);
    }
    public String getResultCode() {
      return resultCode;
    }
    public String getMsg() {
      return msg;
    }
  }
}
