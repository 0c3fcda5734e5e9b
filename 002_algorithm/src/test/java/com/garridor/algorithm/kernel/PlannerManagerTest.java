package com.garridor.algorithm.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garridor.algorithm.portal.adapter.CommonInputAdapter;
import com.garridor.algorithm.portal.adapter.CommonOutputAdapter;
import com.garridor.common.util.exception.BizException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests through PlannerManager built from kernel/planner.yml, and the Planner's error codes. */
class PlannerManagerTest {
  private static PlannerManager manager;

  @BeforeAll
  static void build() {
    manager = new PlannerManager("kernel/planner.yml");
  }

  private static JsonObject json(String text) {
    return JsonParser.parseString(text).getAsJsonObject();
  }

  @Test
  void requestRunsThroughAdaptersBranchAndOperators() {
    JsonObject small = manager.execute("main", "{\"query\":\"hi\",\"n\":3,\"user\":{\"name\":\"ann\"},\"x\":1}");
    assertEquals("200", small.get("resultCode").getAsString());
    assertEquals("OK", small.get("massage").getAsString());
    assertEquals("hi", small.get("answer").getAsString());
    assertEquals(3, small.get("n").getAsInt());          // present, so the default 1 is not applied
    assertEquals("ann", small.get("name").getAsString());
    assertEquals("en", small.get("lang").getAsString()); // set by the "defaults" operator
    assertEquals(Set.of("defaults", "check"), small.getAsJsonObject("OPERATOR_TIME_COST").keySet());
    assertFalse(small.has("x"));

    JsonObject large = manager.execute("main", "{\"query\":\"hi\",\"n\":\"7\"}");
    assertEquals("200", large.get("resultCode").getAsString());
    assertEquals("7", large.get("n").getAsString());
    assertFalse(large.has("lang"));
    assertEquals(Set.of("check"), large.getAsJsonObject("OPERATOR_TIME_COST").keySet());
  }

  @Test
  void errorCodes() {
    // -1: illegal JSON, and an unknown sub-service (other field names)
    assertEquals(json("{\"resultCode\":\"-1\",\"massage\":\"Illegal request\"}"), manager.execute("main", "{bad"));
    assertEquals(json("{\"code\":\"-1\",\"msg\":\"Invalid service path nope\"}"), manager.execute("nope", "{}"));
    // -2: the input adapter gives no context
    assertEquals(json("{\"resultCode\":\"-2\",\"massage\":\"Failed to transform json to context\"}"),
        manager.execute("gated", "{\"no_context\":1}"));
    // -3: no branch matches; the strategy sees the context before operators set defaults for n
    assertEquals(json("{\"resultCode\":\"-3\",\"massage\":\"Failed to select rout\"}"),
        manager.execute("main", "{\"query\":\"hi\"}"));
    // -4: an operator returns false (DslBuilder without its entities); the output adapter is skipped
    assertEquals(json("{\"resultCode\":\"-4\",\"massage\":\"Failed to invoke all operators\"}"),
        manager.execute("main", "{\"query\":\"hi\",\"mode\":\"dsl\"}"));
    // -5: the output adapter gives nothing; _debug still shows the context the operators left
    JsonObject noOutput = manager.execute("gated", "{\"no_output\":1,\"_debug\":\"true\"}");
    assertEquals("-5", noOutput.get("resultCode").getAsString());
    assertEquals("Failed to transform context to JsonObject", noOutput.get("massage").getAsString());
    assertEquals(Set.of("resultCode", "massage", "_debug"), noOutput.keySet());
    assertEquals(1, noOutput.getAsJsonObject("_debug").get("d").getAsInt());
  }

  @Test
  void parameterCheckerFailureEscapesAsBizException() {
    // ParameterChecker throws instead of returning false, so no -4 answer is built
    BizException e = assertThrows(BizException.class, () -> manager.execute("main", "{\"n\":7}"));
    assertEquals(400, e.getCode());
  }

  /** Test input adapter: no context when the request carries "no_context". */
  public static class GatedInput extends CommonInputAdapter {
    @Override
    public Optional<Context> transform(JsonObject input) {
      return input.has("no_context") ? Optional.empty() : super.transform(input);
    }
  }

  /** Test output adapter: no output when the context holds "no_output". */
  public static class GatedOutput extends CommonOutputAdapter {
    @Override
    public Optional<JsonObject> transform(Context context) {
      return context.read("no_output").isPresent() ? Optional.empty() : super.transform(context);
    }
  }
}
