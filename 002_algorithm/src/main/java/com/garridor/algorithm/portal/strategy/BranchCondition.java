/*
 * Parses one condition of the form key, operator, value (for example "age>=18"), or a lone "*",
 * into an immutable rule. The rule holds a context path, the parsed value and a shared Judgment
 * that does the comparison. "=" and "!=" compare the value as text; "<", "<=", ">" and ">="
 * compare it as a long. The operator table decides which form the value is kept in.
 * compileConditions splits a comma-separated list and returns either every condition or none.
 * check evaluates a rule against a ContextReader.
 */
package com.garridor.algorithm.portal.strategy;

import com.google.common.collect.Lists;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.StringUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class BranchCondition {
  /**
   * Group 1 is the word-character key, group 2 the operator and group 3 the rest of the text,
   * untrimmed. Group 4 matches a lone "*". For "name = x" the value is " x", leading space
   * included, so "=" compares against " x", not "x".
   */
  private static final Pattern pattern = Pattern.compile("^(\\w+)\\s*(!?=|<=?|>=?)(.+)$|^(\\*)$");

  /**
   * Keyed by operator text. valueAsNumber tells compile which constructor to call and whether the
   * value must parse as a long.
   */
  private static final Map<String, Judgment> judgmentMapping = new HashMap<String, Judgment>(){{
    put("*", new Judgment() {
      @Override
      public boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader) {
        return true;
      }

      @Override
      public boolean valueAsNumber() {
        return false;
      }
    });
    // If the key is absent, "!=" is false as well as "=", so absence never satisfies either one.
    put("!=", new Judgment() {
      @Override
      public boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader) {
        final Optional<String> lValue = contextReader.readAsString(rule.key);
        return lValue.isPresent() && !rule.strValue.equals(lValue.get());
      }

      @Override
      public boolean valueAsNumber() {
        return false;
      }
    });
    // A value of exactly "*" makes "=" true for any present value.
    put("=", new Judgment() {
      @Override
      public boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader) {
        final Optional<String> lValue = contextReader.readAsString(rule.key);
        return lValue.isPresent() && (rule.isAnyMatch || rule.strValue.equals(lValue.get()));
      }

      @Override
      public boolean valueAsNumber() {
        return false;
      }
    });
    // An absent or non-numeric key value makes each of the numeric operators false.
    put("<", new Judgment() {
      @Override
      public boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader) {
        final Optional<Long> lValue = contextReader.readAsLong(rule.key);
        return lValue.isPresent() && lValue.get() < rule.longValue;
      }

      @Override
      public boolean valueAsNumber() {
        return true;
      }
    });
    put("<=", new Judgment() {
      @Override
      public boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader) {
        final Optional<Long> lValue = contextReader.readAsLong(rule.key);
        return lValue.isPresent() && lValue.get() <= rule.longValue;
      }

      @Override
      public boolean valueAsNumber() {
        return true;
      }
    });
    put(">", new Judgment() {
      @Override
      public boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader) {
        final Optional<Long> lValue = contextReader.readAsLong(rule.key);
        return lValue.isPresent() && lValue.get() > rule.longValue;
      }

      @Override
      public boolean valueAsNumber() {
        return true;
      }
    });
    put(">=", new Judgment() {
      @Override
      public boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader) {
        final Optional<Long> lValue = contextReader.readAsLong(rule.key);
        return lValue.isPresent() && lValue.get() >= rule.longValue;
      }

      @Override
      public boolean valueAsNumber() {
        return true;
      }
    });
  }};

  private final boolean isAnyMatch;
  private final ContextPath key;
  private final String strValue;
  private final long longValue;
  private final Judgment judgment;

  /**
   * For text operators longValue stays 0 and is never compared.
   */
  private BranchCondition(@NonNull ContextPath key,
                          @NonNull String strValue,
                          @NonNull Judgment judgment) {
    isAnyMatch = StringUtils.defaultString(strValue, "").equals("*");
    this.key = key;
    this.strValue = StringUtils.defaultString(strValue, "");
    this.longValue = 0L;
    this.judgment = judgment;
  }

  private BranchCondition(@NonNull ContextPath key,
                          long longValue,
                          @NonNull Judgment judgment) {
    isAnyMatch = false;
    this.key = key;
    this.strValue = "";
    this.longValue = longValue;
    this.judgment = judgment;
  }

  // 解析单个条件
  public static Optional<BranchCondition> compile(String desc) {
    // Null or blank input yields no condition.
    desc = StringUtils.defaultString(desc, "").trim();
    if (desc.isEmpty()) {
      return Optional.empty();
    }

    BranchCondition condition = null;
    final Matcher matcher = pattern.matcher(desc);
    if (matcher.find()) {
      final String key = matcher.group(1);
      final String opr = matcher.group(2);
      final String strValue = matcher.group(3);
      final String wideMatch = matcher.group(4);
      final Optional<Long> longValue = StringUtilities.strToLong(strValue);

      // A lone "*" becomes an always-true rule on the path $['_']. The format string has no
      // placeholder, so the key argument plays no part.
      if (!StringUtils.isEmpty(wideMatch)) {
        final Judgment judgment = judgmentMapping.get(wideMatch);
        condition = new BranchCondition(ContextPath.compile(String.format("$['_']", key)).get(), "", judgment);
      } else {
        // An unknown operator or a path that fails to compile yields no condition. So does a
        // numeric operator whose value does not parse as a long; for example "n<abc" yields none.
        final Judgment judgment = judgmentMapping.get(opr);
        final Optional<ContextPath> contextPath = ContextPath.compile(String.format("$['%s']", key));

        if (contextPath.isPresent() && judgment != null) {
          if (!judgment.valueAsNumber()) {
            condition = new BranchCondition(contextPath.get(), strValue, judgment);
          } else if (longValue.isPresent()) {
            condition = new BranchCondition(contextPath.get(), longValue.get(), judgment);
          }
        }
      }
    }

    return Optional.ofNullable(condition);
  }

  /**
   * desc must be non-null. Values cannot contain commas, since commas separate the conditions.
   */
  public static List<BranchCondition> compileConditions(String desc) {
    final List<BranchCondition> conditions = Lists.newArrayList();

    for(String item: desc.split(",")) {
      final Optional<BranchCondition> branchCondition = BranchCondition.compile(item);
      if (!branchCondition.isPresent()) {
        // One bad item empties the whole list, so callers read an empty result as failure rather
        // than a partial rule set.
        conditions.clear();
        break;
      } else {
        conditions.add(branchCondition.get());
      }
    }
    return conditions;
  }

  /**
   * A null reader makes every rule false, even "*".
   */
  public boolean check(ContextReader contextReader) {
    return contextReader != null && judgment.judge(this, contextReader);
  }

  private interface Judgment {
    boolean judge(@NonNull BranchCondition rule, @NonNull ContextReader contextReader);
    boolean valueAsNumber();
  }
}
