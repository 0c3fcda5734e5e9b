/*
 * Compiles a Mustache template read from a file and renders objects with it. The file path comes
 * as a JSON string primitive, and as a shared resource its cache key is that path resolved through
 * FileUtilities.getPath. initialize returns 0 only when a template was compiled, and -1 when the
 * path is absent or the reader cannot be opened. execute renders an object into a string.
 */
package com.garridor.algorithm.util;

import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonMustacheRender implements GlobalResource.Resource {

    private static final Logger log = LoggerFactory.getLogger(JsonMustacheRender.class);

    private Mustache jsonMustache;

    @GlobalResource.ResourceIdentifier
    public static String getPath(JsonElement parameters) {
        // Non-primitive or null parameters are resolved as the empty path.
        return FileUtilities.getPath(
                parameters == null || !parameters.isJsonPrimitive() ? "" : parameters.getAsJsonPrimitive().getAsString());
    }

    @Override
    public int initialize(JsonElement parameters) {
        Optional<String> filePath = JsonUtils.getAsString(parameters);
        Optional<Reader> reader;
        try {
            // Opening failures are caught so that initialize reports -1 instead of throwing.
            reader = Optional.of(FileUtilities.getReader(filePath.orElse("")));
        } catch (Exception e) {
            reader = Optional.empty();
        }

        if (filePath.isPresent() && reader.isPresent()) {
            MustacheFactory mf = new JsonMustacheFactory();
            // The path also serves as the template name passed to the compiler.
            jsonMustache = mf.compile(reader.get(), filePath.get());
        }

        return jsonMustache != null ? 0 : -1;
    }

    /**
     * Returns empty when initialize did not compile a template, when the argument is null, or when
     * flushing fails.
     */
    public Optional<String> execute(Object parameters) {

        if (ObjectUtils.anyNull(jsonMustache, parameters)) {
            log.error("Mustache instance or parameters should not be null");
            return Optional.empty();
        }

        String result = null;

        Writer writer = new StringWriter();
        jsonMustache.execute(writer, parameters);
        try {
            result = flushWriter(writer);
        } catch (IOException e) {
            log.error("Failed to flush mustache result, ", e.toString());
        }
        return Optional.ofNullable(result);
    }

    /**
     * Protected so a subclass can change how the rendered output is collected.
     */
    protected String flushWriter(Writer writer) throws IOException {
        writer.flush();
        return writer.toString();
    }
}
