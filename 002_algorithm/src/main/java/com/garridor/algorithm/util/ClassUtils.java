/*
 * Reflection helpers that build an instance from a class name checked against an expected type,
 * and narrow a global resource to a subtype.
 */
package com.garridor.algorithm.util;

import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ClassUtils {

    /**
     * Returns null on any failure. A null name becomes an empty class name that can't load, a
     * class not assignable to type is refused, and newInstance needs an accessible no-argument
     * constructor.
     */
    public static <T> T createInstanceByClass(String name, @NonNull Class<T> type) {
        T result = null;
        try {
            Class clas = Class.forName(StringUtils.defaultString(name, ""));
            if (!type.isAssignableFrom(clas)) {
                log.error("{} is not assignable from {}", type.getCanonicalName(), name);
            } else {
                result = (T)clas.newInstance();
            }
        } catch (ClassNotFoundException e) {
            log.error("Can not find class named {}", name, e);
        } catch (Throwable e) {
            log.error("Failed to new instance for class named {}, {}", name, e);
        }
        return result;
    }

    public static <T extends GlobalResource.Resource> Optional<T> safeCast(GlobalResource.Resource instance, Class<T> type) {
        return Optional.ofNullable(type.isInstance(instance) ? type.cast(instance) : null);
    }
}
