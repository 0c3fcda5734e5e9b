/*
 * Replaces Mustache's default HTML escaping with JSON string escaping, so values rendered into a
 * template can sit inside JSON string literals. encode sends each character through transform,
 * which swaps it for its escape from the table or writes it unchanged.
 */
package com.garridor.algorithm.util;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class JsonMustacheFactory extends DefaultMustacheFactory {
    /**
     * Seven escapes in all: a tab becomes a backslash and t, and a double quote becomes a
     * backslash and a quote; characters outside the table pass through unchanged.
     */
    private static final Map<Character, String> ESC_CHARS = new HashMap<Character, String>() {{
        put('\\', "\\\\");
        put('\"', "\\\"");
        put('\n', "\\n");
        put('\r', "\\r");
        put('\b', "\\b");
        put('\f', "\\f");
        put('\t', "\\t");
    }};

    @Override
    public void encode(String value, Writer writer) {
        try {
            for (char ch : value.toCharArray()) {
                transform(writer, ch);
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("JsonMustacheFactory::encode with IOException");
            throw new MustacheException("Failed to encode value: " + value, e);
        }
    }

    protected void transform(Writer writer, char ch) throws IOException {
        String rep = ESC_CHARS.getOrDefault(ch, null);
        if (rep != null) {
            writer.append(rep);
        } else {
            writer.append(ch);
        }
    }
}
