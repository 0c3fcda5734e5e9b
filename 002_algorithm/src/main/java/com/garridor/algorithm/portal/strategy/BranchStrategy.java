/*
 * Picks the operator ids to run from the first configured branch whose conditions all hold against
 * the context. initialize compiles the "branches" array; each entry needs a "condition" string and
 * an "operators" string, both comma-separated. Setup is all-or-nothing: one bad entry clears every
 * branch. Being initialized simply means the branch list is non-empty, and select returns empty
 * when no branch matches.
 */
package com.garridor.algorithm.portal.strategy;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Strategy;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchStrategy extends Strategy {
  private static final Logger log = LoggerFactory.getLogger(BranchStrategy.class);

  /**
   * Keeps the config order; select takes the first match, so earlier branches take precedence.
   */
  private final List<Branch> branches = new ArrayList<>();

  @Override
  public boolean initialize(JsonObject config, ContextReader globalVar, Predicate<String> operatorIdValidation) {
    if (isInitialized()) {
      return true;
    }

    if (config == null) {
      log.error("BranchStrategy.initialize: Invalid parameters config={}", config);
    } else {
      final Optional<JsonArray> branchesOption = JsonUtils.fromJson(config.get("branches"), JsonArray.class);
      if (!branchesOption.isPresent()) {
        log.error("BranchStrategy.initialize: Missing branches in {}", config);
      } else {
        // Branch.compile drops invalid entries. Comparing sizes catches them afterwards: if 3
        // entries compile to 2 branches, 2 differs from 3, so everything is cleared and initialize
        // returns false.
        branchesOption.get().forEach(branchOption -> Branch.compile(JsonUtils.fromJson(branchOption, JsonObject.class).orElse(null), operatorIdValidation).ifPresent(branches::add));
        if (branchesOption.get().isEmpty() || branches.size() != branchesOption.get().size()) {
          log.error("BranchStrategy.initialize: Invalid strategy config {}", branchesOption.get());
          branches.clear();
        }
      }
    }
    return isInitialized();
  }

  @Override
  public boolean isInitialized() {
    return branches.size() > 0;
  }

  @Override
  public Optional<List<String>> select(Context context) {
    // A null context gives a null reader, which fails every condition, so the result is empty. A
    // match returns a new list, so callers cannot change the branch's own ids.
    List<String> operators = null;
    for(Branch branch: branches) {
      if (branch.check(context != null ? context.getReader() : null)) {
        operators = Lists.newArrayList(branch.operators);
        break;
      }
    }
    return Optional.ofNullable(operators);
  }

  protected static class Branch {
    private final List<BranchCondition> conditions;
    private final List<String> operators;

    private Branch(@NonNull List<BranchCondition> conditions,
                   @NonNull List<String> operators) {
      this.conditions = conditions;
      this.operators = operators;
    }

    public static Optional<Branch> compile(JsonObject config, Predicate<String> operatorIdValidation) {
      final Optional<String> conditionConfig = JsonUtils.getAsString(config, "condition");
      final Optional<String> operatorsConfig = JsonUtils.getAsString(config, "operators");
      // Both keys must be present as strings, or the entry is rejected.
      if (!(conditionConfig.isPresent() && operatorsConfig.isPresent())) {
        return Optional.empty();
      }

      final List<BranchCondition> conditions = BranchCondition.compileConditions(conditionConfig.get().trim());
      if (conditions.isEmpty()) {
        log.error("There's no valid BranchCondition in Branch, {}", conditionConfig.get());
        return Optional.empty();
      }

      // Ids are trimmed and blank ones dropped, so " a, ,b " becomes [a, b]. Every id must pass
      // operatorIdValidation; a null validator accepts all of them.
      final List<String> ids = Arrays.stream(operatorsConfig.get().trim().split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
      if (ids.isEmpty() || !ids.stream().allMatch(x -> operatorIdValidation == null || operatorIdValidation.test(x))) {
        log.error("Not all the operators are found, {}", operatorsConfig.get());
        return Optional.empty();
      }

      return Optional.of(new Branch(conditions, ids));
    }

    /**
     * Conditions are joined by AND: every one must hold for the branch to match.
     */
    public boolean check(ContextReader contextReader) {
      return conditions.stream().allMatch(x -> x.check(contextReader));
    }

    /**
     * Rejoins the ids with commas, with no spaces.
     */
    public String getOperatorIds() {
      return String.join(",", operators);
    }
  }

}
