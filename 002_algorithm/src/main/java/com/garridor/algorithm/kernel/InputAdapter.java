/*
 * Base for adapters that are initialized from a JSON config and then turn a raw JSON object into
 * an optional Context.
 */
package com.garridor.algorithm.kernel;

import com.google.gson.JsonObject;
import com.garridor.algorithm.util.ContextReader;

import java.util.Optional;

public abstract class InputAdapter implements Component {

    public abstract boolean initialize(JsonObject config, ContextReader configReader);

    /**
     * This overload delegates with a ContextReader constructed over null in place of a config
     * reader.
     */
    public boolean initialize(JsonObject config) {
        return initialize(config, new ContextReader(null));
    }

    public abstract Optional<Context> transform(JsonObject rawInput);
}
