/*
 * Caches shared Resource instances per type and per string key derived from their JSON parameters.
 * getOrCreate first derives the key, using the type's public static String method marked
 * @ResourceIdentifier when reflection finds one, otherwise the parameters' JSON text. It then
 * finds or adds a holder under the class-wide lock. The holder creates and initializes the
 * resource under its own read/write lock. Instances are held only weakly, so one may be collected
 * once no caller references it and rebuilt on the next request.
 */
package com.garridor.algorithm.util;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalResource {

    private static final Logger log = LoggerFactory.getLogger(GlobalResource.class);

    // Per resource type: the cache key generator and the holders keyed by cache key.
    private static final Map<Class<? extends Resource>, Pair<Function<JsonElement, String>, Map<String, ResourceHolder>>>
            resources = Maps.newHashMap();

    /**
     * Null or JSON null parameters give "", which disables caching for that call.
     */
    private static String defaultCacheKey(JsonElement parameters) {
        return parameters == null || parameters.isJsonNull() ? "" : parameters.toString();
    }

    /**
     * Accepts a method that returns String and is both public and static. For example, the
     * modifiers "public static" split into two matching words and pass, while "public" alone
     * counts 1 and fails. Parameter types are not checked here; a bad signature surfaces later as
     * an invoke failure.
     */
    private static boolean validateCacheKeyGenerator(Method method) {
        boolean result = false;
        if (method != null && method.getReturnType() == String.class) {
            String[] split = Modifier.toString(method.getModifiers()).split("\\s+");
            result = Arrays.stream(split).filter(x -> x.equals("static") || x.equals("public"))
                    .count() == 2;
        }
        return result;
    }

    private static Pair<Function<JsonElement, String>, Map<String, ResourceHolder>> newResourceHelper(
            Class<? extends Resource> type) {
        Function<JsonElement, String> cacheKeyGenerator = null;
        // getMethods lists only public methods, including inherited ones; the first valid
        // annotated method wins.
        for (Method method : type.getMethods()) {
            if (method.getAnnotation(ResourceIdentifier.class) != null && validateCacheKeyGenerator(method)) {
                cacheKeyGenerator = (JsonElement x) -> {
                    String result;
                    try {
                        // Any reflection or generator exception yields a null key, which
                        // getOrCreateResourceHolder treats like an empty key.
                        result = (String) method.invoke(null, x);
                    } catch (Exception e) {
                        result = null;
                    }
                    return result;
                };
                break;
            }
        }
        if (cacheKeyGenerator == null) {
            cacheKeyGenerator = GlobalResource::defaultCacheKey;
            log.warn("Can not find CacheKeyGenerator for {}, CacheKeyGenerator must be modified as 'public static'",
                    type.getName());
        }
        return new ImmutablePair<>(cacheKeyGenerator, Maps.newHashMap());
    }

    /**
     * Synchronized on the class, like getOrCreateResourceHolder, because the outer and inner maps
     * are plain HashMaps. Null type or parameters give a null key.
     */
    private static synchronized String generateCacheKey(Class<? extends Resource> type, JsonElement parameters) {
        String cacheKey = null;
        if (ObjectUtils.allNotNull(type, parameters)) {
            // The helper, including its reflective lookup, is built once per type on first use.
            cacheKey = resources.computeIfAbsent(type, (Class<? extends Resource> x) -> newResourceHelper(type))
                    .getLeft().apply(parameters);
        }
        return cacheKey;
    }

    private static synchronized ResourceHolder getOrCreateResourceHolder(
            Class<? extends Resource> type, String key) {
        ResourceHolder holder = null;
        // A null or empty key returns no holder, so the resource is not cached or created.
        // Otherwise there is exactly one holder per key.
        if (StringUtils.isNotEmpty(key)) {
            holder = resources.computeIfAbsent(type, (Class<? extends Resource> x) -> newResourceHelper(type))
                    .getRight().computeIfAbsent(key, (String x) -> new ResourceHolder());
        }
        return holder;
    }

    /**
     * Key lookup and holder lookup hold the class lock only briefly; the slow initialize runs
     * under the holder's lock, so it blocks only callers of the same key.
     */
    public static <T extends Resource> Optional<T> getOrCreate(Class<T> type, JsonElement parameters) {
        String cacheKey = generateCacheKey(type, parameters);
        ResourceHolder holder = getOrCreateResourceHolder(type, cacheKey);
        return holder != null ? holder.getOrCreate(parameters, type) : Optional.empty();
    }

    /**
     * initialize returns 0 for success and anything else for failure. Implementations need an
     * accessible no-argument constructor because createResource uses newInstance.
     */
    public interface Resource {
        int initialize(JsonElement parameters);
    }

    // Marks a public static method that builds the cache key from a resource's parameters.
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface ResourceIdentifier {
    }

    private static class ResourceHolder {

        public ReadWriteLock lock = new ReentrantReadWriteLock();
        // Weakly held so an unused shared resource can be garbage collected and later recreated.
        private WeakReference<Resource> instance = new WeakReference<>(null);

        /**
         * A constructor exception, an initialize exception or a non-zero initialize result all
         * give null.
         */
        private static Resource createResource(JsonElement parameters, Class<? extends Resource> type) {
            log.debug("ResourceHolder::createResource begin");
            Resource resource = null;
            try {
                resource = type.newInstance();
                if (resource.initialize(parameters) != 0)
                    resource = null;
            } catch (Exception e) {
                resource = null;
            } finally {
                log.debug("ResourceHolder::createResource end");
            }
            return resource;
        }

        /**
         * Read lock for the common hit. On a miss, the write lock plus a second check lets only
         * one thread create the instance for this key. A failed creation is not stored, so the
         * next call tries again. The strong reference returned to the caller keeps the instance
         * alive.
         */
        public <T extends Resource> Optional<T> getOrCreate(JsonElement parameters, Class<T> type) {
            lock.readLock().lock();
            Resource resource = instance.get();
            lock.readLock().unlock();

            if (resource == null) {
                lock.writeLock().lock();
                resource = instance.get();
                if (resource == null) {
                    resource = createResource(parameters, type);
                    if (resource != null)
                        instance = new WeakReference<>(resource);
                }
                lock.writeLock().unlock();
            }

            // Holders are partitioned by type, so the cast matches the type that created the
            // instance.
            return Optional.ofNullable(type.cast(resource));
        }
    }
}
