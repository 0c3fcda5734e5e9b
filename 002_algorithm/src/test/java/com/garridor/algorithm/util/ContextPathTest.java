/*
 * Checks how ContextPath compiles bracket text that starts at $, including which texts are
 * rejected and how steps are counted and printed. It then checks ContextReader reads through
 * nested maps, lists and Gson trees, the string and long conversions, and the caching mode in
 * which a reader keeps its first result.
 */
package com.garridor.algorithm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** ContextPath compile rules and ContextReader reads. */
class ContextPathTest {

  /**
   * Compiles a path the test expects to be valid, and fails the test with the text itself when
   * compile gives an empty Optional.
   */
  private static ContextPath path(String text) {
    return ContextPath.compile(text).orElseThrow(() -> new AssertionError(text));
  }

  @Test
  void compileRules() {
    assertEquals(0, path("$").size());
    assertEquals(1, path("$['a']").size());
    // Spaces around the whole path and inside the brackets are accepted, and either single or
    // double quotes mark a key.
    assertEquals(3, path(" $[ 'a' ][ 0 ][\"b\"] ").size());
    // Printing turns every key into double quotes and leaves indexes bare.
    assertEquals("$[\"a\"][0][\"b\"]", path("$['a'][0][\"b\"]").toString());
    for (String bad : new String[]{"", null, "$.a", "a", "['a']", "$['a'", "$[]", "$[['a']]", "$['a']x", "$a"}) {
      assertFalse(ContextPath.compile(bad).isPresent(), String.valueOf(bad));
    }
    // a group that is well bracketed but no index or \w key is dropped silently
    assertEquals(0, path("$['a-b']").size());
    assertEquals(0, path("$['']").size());
    assertEquals(0, path("$[-1]").size());
    // The 'b c' group is dropped, so only the a step is left.
    assertEquals("$[\"a\"]", path("$['a']['b c']").toString());
  }

  @Test
  void readsNestedMapsListsAndGson() {
    Map<String, Object> data = new HashMap<>();
    data.put("a", List.of(Map.of("b", 5)));
    data.put("j", JsonParser.parseString("{\"l\":[1,{\"x\":\"y\"}],\"z\":null}"));
    ContextReader reader = new ContextReader(data);

    assertEquals(Optional.of(5), reader.read(path("$['a'][0]['b']")));
    assertEquals(Optional.of(new JsonPrimitive("y")), reader.read(path("$['j']['l'][1]['x']")));
    // ROOT has no steps, so the read gives the very map that was passed in.
    assertSame(data, reader.read(ContextPath.ROOT).get());
    // A JSON null is a present value, JsonNull, not an empty result.
    assertSame(JsonNull.INSTANCE, reader.read(path("$['j']['z']")).get());
    assertFalse(reader.read(path("$['a'][1]")).isPresent());     // out of range
    assertFalse(reader.read(path("$['a']['b']")).isPresent());   // name step on a list
    assertFalse(reader.read(path("$[0]")).isPresent());          // index step on a map
    // Index 0 of l is the number 1, so the name step x has nothing to descend into.
    assertFalse(reader.read(path("$['j']['l'][0]['x']")).isPresent());
    // The value at a is a list, so asking for a Map gives empty rather than a cast error.
    assertFalse(reader.read(path("$['a']"), Map.class).isPresent());
  }

  @Test
  void readsAsStringAndLong() {
    Map<String, Object> data = new HashMap<>();
    data.put("i", 200);
    data.put("d", 2.9);
    data.put("b", true);
    data.put("jd", new JsonPrimitive(2.9));
    data.put("js", new JsonPrimitive("13"));
    data.put("s", " 12 ");
    data.put("w", "x");
    data.put("o", JsonParser.parseString("{\"k\":1}"));
    data.put("n", JsonNull.INSTANCE);
    ContextReader reader = new ContextReader(data);

    assertEquals("200", reader.readAsString(path("$['i']")).get());
    assertEquals("true", reader.readAsString(path("$['b']")).get());
    assertEquals("2.9", reader.readAsString(path("$['jd']")).get());
    assertEquals("{\"k\":1}", reader.readAsString(path("$['o']")).get());
    // JsonNull becomes the text null, while an absent key stays empty.
    assertEquals("null", reader.readAsString(path("$['n']")).get());
    assertFalse(reader.readAsString(path("$['none']")).isPresent());

    // 2.9 becomes 2: the fraction is cut off, not rounded, for both Java and Gson numbers.
    assertEquals(2L, reader.readAsLong(path("$['d']")).get());
    assertEquals(2L, reader.readAsLong(path("$['jd']")).get());
    assertEquals(13L, reader.readAsLong(path("$['js']")).get());
    assertEquals(12L, reader.readAsLong(path("$['s']")).get());
    for (String no : new String[]{"$['w']", "$['b']", "$['none']"}) {
      assertFalse(reader.readAsLong(path(no)).isPresent(), no);
    }
  }

  @Test
  void cachedReaderKeepsFirstResult() {
    Map<String, Object> data = new HashMap<>();
    ContextReader reader = new ContextReader(data, true);
    assertFalse(reader.read(path("$['a']")).isPresent());
    data.put("a", 1);
    // The first miss was kept, so the value put in afterwards is not seen.
    assertFalse(reader.read(path("$['a']")).isPresent());
    assertTrue(new ContextReader(data).read(path("$['a']")).isPresent());
  }
}
