/*
 * Caches Resource instances per resource class and per cache key. The key comes from the class's
 * public static ResourceIdentifier method or, lacking one, from the parameters' JSON text.
 * getOrCreate derives the key, finds or makes the holder for it under the class lock, and lets
 * that holder create and initialize the resource once. Holders keep only weak references, so a
 * resource no caller still uses can be collected and is rebuilt on the next request with the same
 * key; the holders themselves stay in the map.
 */
package com.garridor.algorithm.util.global_resource;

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

public class GlobalResource  {
    private static final Logger log = LoggerFactory.getLogger(GlobalResource.class);

    /**
     * Instances are created reflectively, so implementations need a public no-argument
     * constructor. initialize returns 0 on success, and any other value discards the instance.
     */
    public interface Resource {
        int initialize(JsonElement parameters);
    }

    /**
     * Marks a method that maps the creation parameters to a cache key; a null or empty key means
     * no resource is created.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ResourceIdentifier {}

    /**
     * Pairs each resource class with its key generator and with the holders made for each key seen
     * so far; guarded by the class monitor through the two synchronized methods.
     */
    private static final Map<Class <? extends Resource>, Pair<Function<JsonElement, String>, Map<String, ResourceHolder>>> resources = Maps.newHashMap();

    /**
     * Null or JSON null parameters give "", which blocks creation.
     */
    private static  String defaultCacheKey(JsonElement parameters) { return (parameters != null && !parameters.isJsonNull()) ?  parameters .toString() : ""; }
    private static boolean validateCacheKeyGenerator(Method method) {
        boolean result = false;
        if(method != null && method.getReturnType() == String.class) {
            String[] split =  Modifier.toString(method.getModifiers()).split("\\s+");
            // Both modifiers must appear, so "public static" and "public static final" pass while
            // a public instance method does not; the parameter list is not checked.
            result = Arrays.stream(split).filter(x -> x.equals("static") || x.equals("public")).count() == 2L;
        }
        return result;
    }

    private static Pair<Function<JsonElement, String>, Map<String, ResourceHolder>> newResourceHelper( Class <? extends Resource> type) {

        Function<JsonElement,String> cacheKeyGenerator= null;
        //use the first public static method annotated with ResourceIdentifier
        for(Method method : type.getMethods()) {
            // getMethods covers public methods, including inherited ones, in no defined order, so
            // when several methods are annotated, the one chosen is not fixed.
            if(method.getAnnotation(ResourceIdentifier.class) != null && validateCacheKeyGenerator(method)) {
                cacheKeyGenerator = x -> {
                    String result = null;
                    try {
                        // Any failure in the call, including a wrong parameter list, is swallowed
                        // and gives a null key, so no resource is created.
                        result = (String)method.invoke(null, x);
                    } catch (Exception ignored) {}
                    return result;
                };
                break;
            }
        }

        if(cacheKeyGenerator == null) {
            cacheKeyGenerator = GlobalResource::defaultCacheKey;
            log.warn("Can not find CacheKeyGenerator for {}, CacheKeyGenerator must be modified as 'public static'", type.getName());
        }
        // The per-key map starts empty; getOrCreateResourceHolder adds holders to it.
        return (Pair<Function<JsonElement, String>, Map<String, ResourceHolder>>)new ImmutablePair(cacheKeyGenerator, Maps.newHashMap());
    }

    private static synchronized String generateCacheKey(Class <? extends Resource> type, JsonElement parameters) {
        String cacheKey = null;
        // A null type or null parameters give a null key; the key generator runs while the class
        // lock is held.
        if(ObjectUtils.allNotNull(type, parameters))
            cacheKey = resources.computeIfAbsent(type, x -> newResourceHelper(type)).getLeft().apply(parameters);
        return cacheKey;
    }

    private static synchronized ResourceHolder getOrCreateResourceHolder(Class <? extends Resource> type, String key)
    {
        ResourceHolder holder = null;
        // computeIfAbsent makes repeated calls with the same key return the same holder, so all
        // callers of that key share one holder's lock.
        if(StringUtils.isNotEmpty(key)) {
            holder = resources.computeIfAbsent(type, x -> GlobalResource.newResourceHelper(type)).getRight()
                    .computeIfAbsent(key, (Function<String, ResourceHolder>) x -> new ResourceHolder());
        }
        return holder;
    }

    public static<T extends Resource> Optional<T> getOrCreate(Class<T> type, JsonElement parameters) {
        String cacheKey = generateCacheKey(type, parameters);
        ResourceHolder holder = getOrCreateResourceHolder(type, cacheKey);
        // parameters matter only at creation; a later call whose parameters give the same key gets
        // the existing instance even if other fields differ.
        return (holder != null) ? holder.getOrCreate(parameters, type) : Optional.empty();
    }

    private static class ResourceHolder {
        public ReadWriteLock lock = new ReentrantReadWriteLock();

        /**
         * Starts empty; holding the resource weakly lets it be collected once no caller keeps the
         * returned reference.
         */
        private WeakReference<Resource> instance = new WeakReference<>(null);

        private static Resource createResource(JsonElement parameters, Class <? extends Resource> type) {
            log.debug("ResourceHolder::createResource begin");
            Resource resource = null;
            try {
                // newInstance throws for classes without an accessible no-argument constructor.
                // That failure, like any exception from initialize, is logged and yields null, so
                // creation is tried again on the next request.
                resource = type.newInstance();
                if(resource.initialize(parameters) != 0) resource = null;
            } catch(Exception e) {
                log.error(e.getMessage());
                resource = null;
            } finally {
                log.debug("ResourceHolder::createResource end");
            }
            return resource;
        }

        public< T extends Resource> Optional<T> getOrCreate(JsonElement parameters, Class<T> type) {
            lock.readLock().lock();
            // Fast path: readers share the lock when an instance already exists.
            Resource resource = instance.get();
            lock.readLock().unlock();

            if(resource == null) {
                lock.writeLock().lock();
                // Checked again under the write lock because another thread may have created the
                // instance between the read unlock and the write lock; this keeps creation to one
                // thread per holder at a time.
                resource = instance.get();
                if(resource == null) {
                    resource = createResource(parameters, type);
                    if(resource != null) instance = new WeakReference<>(resource);
                }
                lock.writeLock().unlock();
            }
            // The local strong reference keeps the instance alive until the caller lets go of it.
            return Optional.ofNullable(type.cast(resource));
        }
    }
}
