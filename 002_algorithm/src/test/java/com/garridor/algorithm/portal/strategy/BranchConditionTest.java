/*
 * Checks BranchCondition: compile turns "key op value" text into an optional condition, check
 * evaluates that condition against a ContextReader over a map, and compileConditions turns a
 * comma-separated list into conditions. Each check reads the same fixed context, which holds s as
 * "abc", n as 3 and b as true.
 */
package com.garridor.algorithm.portal.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garridor.algorithm.util.ContextReader;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** BranchCondition grammar, its operators, and condition lists. */
class BranchConditionTest {
  /**
   * Built once in the static block and only read by the tests.
   */
  private static final ContextReader ctx;

  static {
    Map<String, Object> data = new HashMap<>();
    data.put("s", "abc");
    data.put("n", 3);
    data.put("b", true);
    ctx = new ContextReader(data);
  }

  private static boolean holds(String cond) {
    // Fails the test with the condition text when it does not compile, so a true or false result
    // always comes from check.
    return BranchCondition.compile(cond).orElseThrow(() -> new AssertionError(cond)).check(ctx);
  }

  @Test
  void grammar() {
    // Accepted forms: each operator, the wildcard * alone or as a value, negative numbers,
    // surrounding spaces, and a value starting with =.
    for (String ok : new String[]{"a=1", "a!=x", "a<5", "a<=5", "a>-5", "a>=5", "*", "a=*", "n < 5", " a=1 ", "a==b"}) {
      assertTrue(BranchCondition.compile(ok).isPresent(), ok);
    }
    // Rejected forms: empty, blank or null text, a non-numeric value with an ordering operator, a
    // missing value, a missing key, no operator, "**", and keys written as paths or containing
    // dots or hyphens.
    for (String bad : new String[]{"", " ", null, "a>=x", "a=", "$['a']=1", "a.b=1", "x-y=1", "a", "**", "=1"}) {
      assertFalse(BranchCondition.compile(bad).isPresent(), String.valueOf(bad));
    }
  }

  @Test
  void operators() {
    assertTrue(holds("s=abc"));
    assertFalse(holds("s=ab"));
    assertTrue(holds("b=true"));   // non-string values compare as text
    assertFalse(holds("x=1"));     // absent key
    assertTrue(holds("s!=ab"));
    assertFalse(holds("s!=abc"));
    assertFalse(holds("x!=1"));    // absent key is not "different"
    assertTrue(holds("s=*"));
    assertFalse(holds("x=*"));
    // The bare * holds even in an empty context.
    assertTrue(BranchCondition.compile("*").get().check(new ContextReader(new HashMap<>())));
    assertFalse(holds("a==b"));    // value "=b"

    // n is 3, so n<4, n<=3 and n>=3 hold while n<3 and n>3 do not.
    assertTrue(holds("n<4"));
    assertFalse(holds("n<3"));
    assertTrue(holds("n<=3"));
    assertFalse(holds("n>3"));
    assertTrue(holds("n>=3"));
    assertFalse(holds("s<5"));     // not a number, or absent

    assertTrue(holds("n < 5"));    // value " 5" parses after trimming
    assertTrue(holds(" s=abc "));  // the whole item is trimmed
    assertFalse(holds("s = abc")); // but the value keeps its leading space
  }

  @Test
  void conditionLists() {
    // The comma splits items, and the space before n<5 does not stop it from compiling.
    assertEquals(2, BranchCondition.compileConditions("s=abc, n<5").size());
    assertTrue(BranchCondition.compileConditions("s=abc, n<5").stream().allMatch(c -> c.check(ctx)));
    assertFalse(BranchCondition.compileConditions("s=abc, n>5").stream().allMatch(c -> c.check(ctx)));
    // one invalid item empties the whole list
    assertTrue(BranchCondition.compileConditions("s=abc,,n<5").isEmpty());
    assertTrue(BranchCondition.compileConditions("s=abc,n>=x").isEmpty());
    // The item "b" has no operator, so a value can never contain a comma.
    assertTrue(BranchCondition.compileConditions("s=a,b").isEmpty());
  }
}
