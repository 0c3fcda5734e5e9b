/*
 * Base for the routing step: it is initialized from its config with a check for known operator
 * ids, and select then returns the ordered operator ids to run for a context.
 */
package com.garridor.algorithm.kernel;

import com.google.gson.JsonObject;
import com.garridor.algorithm.util.ContextReader;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public abstract class Strategy implements Component{
  public abstract boolean initialize(JsonObject config,ContextReader globalVar, Predicate<String> operatorIdValidation);

  /**
   * Passes a ContextReader built over null in place of global variables.
   */
  public boolean initialize(JsonObject config, Predicate<String> operatorIdValidation) {
    return initialize(config, new ContextReader(null), operatorIdValidation);
  }

  public abstract Optional<List<String>> select(Context context);

}
