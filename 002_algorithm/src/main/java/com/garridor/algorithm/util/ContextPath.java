/*
 * Compiles a path string of bracketed names and indexes, such as $['input'][0], into nodes that
 * ContextReader walks one at a time. Alongside each node it stores the cumulative prefix text,
 * which ContextReader uses as its cache key.
 */
package com.garridor.algorithm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ContextPath {
    /**
     * Matches one bracket: a numeric index in group 1, or a single-quoted or double-quoted word,
     * quotes included, in group 2.
     */
    private static final Pattern innerPat = Pattern.compile("\\[\\s*(\\d+)\\s*\\]|\\[\\s*('\\w+'|\"\\w+\")\\s*\\]");
    /**
     * Requires the whole string to be $ followed only by unnested bracket groups; a group innerPat
     * can't read, like ['a-b'], passes here but adds no node.
     */
    private static final Pattern outerPat = Pattern.compile("^\\$(\\[[^\\[\\]]+?\\])*$");

    public final static ContextPath ROOT;

    static {
        // $ alone compiles to zero nodes, so reading ROOT returns the whole context.
        ROOT = ContextPath.compile("$").get();
    }

    private final List<String> paths = new ArrayList<>();
    private final List<ContextPathNode> nodes = new ArrayList<>();

    private ContextPath() {

    }

    public static Optional<ContextPath> compile(String path) {
        path = StringUtils.defaultString(path, "").trim();
        if (path.isEmpty()) {
            return Optional.empty();
        }
        ContextPath result = null;
        Matcher outerMatcher = outerPat.matcher(path);
        if (outerMatcher.find()) {
            result = new ContextPath();
            Matcher innerMatcher = innerPat.matcher(path);
            StringBuffer prefix = new StringBuffer();
            while (innerMatcher.find()) {
                ContextPathNode node = null;
                if (innerMatcher.group(1) != null) {
                    node = new ContextPathNode(Integer.parseInt(innerMatcher.group(1).trim()));
                } else if (innerMatcher.group(2) != null){
                    String value = innerMatcher.group(2).trim();
                    // Strips the surrounding quotes; for example, $['input']['taskId'] gives the
                    // prefixes ["input"] and ["input"]["taskId"].
                    node = new ContextPathNode(value.substring(1, value.length() - 1));
                }
                if (node != null) {
                    prefix.append(node);
                    result.nodes.add(node);
                    result.paths.add(prefix.toString());
                }
            }
        }
        return Optional.ofNullable(result);
    }

    public int size() {
        return nodes.size();
    }

    public ContextPathNode getNode(int i) {
        return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
    }

    public String getPath(int i) {
        return (i >= 0 && i < paths.size() ? paths.get(i) : "");
    }

    @Override
    public String toString() {
        String result = "";
        if (paths.size() > 0) {
            // The last prefix already holds the full path, so ROOT, having no prefixes, prints as
            // empty text.
            result = String.format("$%s", paths.get(paths.size() - 1));
        }
        return result;
    }
}
