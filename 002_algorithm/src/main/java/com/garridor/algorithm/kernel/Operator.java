package com.garridor.algorithm.kernel;

import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.Map;

/**
 * Unit of work applied to a shared Context. Each call to invoke reports success as a boolean.
 */
public abstract class Operator implements Component {

    // initialize with config
    public abstract boolean initialize(
            final JsonObject config,
            final ContextReader configReader,
            final Map<String, GlobalResource.Resource> resources
    );

    // initialize with config only, an empty config reader and no resources
    public boolean initialize(JsonObject config) {
        // A fresh mutable map is passed, so an implementation may add to it without affecting
        // others.
        return initialize(config, new ContextReader(null), Maps.newHashMap());
    }

    // Invoke for given context
    public abstract boolean invoke(Context context);

}
