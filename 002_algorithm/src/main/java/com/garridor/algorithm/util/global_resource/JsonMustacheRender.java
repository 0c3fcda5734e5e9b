/*
 * Compiles a Mustache template from a file whose path is given as a JSON string, then renders any
 * object through it into a string. getPath, marked as the resource identifier, resolves that same
 * string through FileUtilities.getPath. initialize must succeed before execute does anything,
 * because execute returns an empty Optional while the compiled template is still null.
 */
package com.garridor.algorithm.util.global_resource;

import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.gson.JsonElement;
import com.garridor.algorithm.util.FileUtilities;
import com.garridor.algorithm.util.JsonMustacheFactory;
import com.garridor.algorithm.util.JsonUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用jsonMustache解析器将 parameters 渲染为字符串
 */

public class JsonMustacheRender implements GlobalResource.Resource {

    private static final Logger log = LoggerFactory.getLogger(JsonMustacheRender.class);

    /**
     * jsonMustache 解析实例
     */
    private Mustache jsonMustache;

    @GlobalResource.ResourceIdentifier
    public static String getPath(JsonElement parameters) {

        // Null or non-primitive parameters (for example a JSON object) resolve the path of the
        // empty string.
        return FileUtilities.getPath(parameters != null && parameters.isJsonPrimitive() ?
                parameters.getAsJsonPrimitive().getAsString() :
                "");
    }

    @Override
    public int initialize(JsonElement parameters) {
        Optional<String> filePath = JsonUtils.getAsString(parameters);
        try (Reader reader = FileUtilities.getReader(filePath.orElse(""))) {
            MustacheFactory mf = new JsonMustacheFactory();
            // If no string was read, filePath.get() throws NoSuchElementException; the catch below
            // logs it and leaves jsonMustache null.
            jsonMustache = mf.compile(reader, filePath.get());
        } catch (Exception e) {
            log.error("Failed to get reader or initialize instance");
        }
        // 0 only when a template has been compiled, otherwise -1.
        return jsonMustache != null ? 0 : -1;
    }

    public Optional<String> execute(Object parameters) {

        if (ObjectUtils.anyNull(jsonMustache, parameters)) {
            log.error("Mustache instance or parameters should not be null");
            return Optional.empty();
        }

        String result = null;
        Writer writer = new StringWriter();
        // Output is rendered into an in-memory StringWriter and read back by flushWriter; an
        // IOException there leaves result null, so the caller gets an empty Optional.
        this.jsonMustache.execute(writer, parameters);
        try {
            result = flushWriter(writer);
        } catch (IOException e) {
            log.error("Failed to flush mustache result, ", e.toString());
        }
        return Optional.ofNullable(result);
    }

    /**
     * 使用writer完成解析之后需要flush
     *
     * @param writer 解析流
     * @return 渲染结果
     * @throws IOException 解析异常
     */
    protected String flushWriter(Writer writer) throws IOException {
        writer.flush();
        return writer.toString();
    }
}
