/*
 * One step of a compiled path, either a member name or an array index; the unused field holds null
 * or -1. Its toString text, ["name"] or [3], is concatenated by ContextPath into the prefix keys
 * that ContextReader caches on.
 */
package com.garridor.algorithm.util;

public class ContextPathNode {
    public enum Type {
        NAME,
        INDEX
    }
    private final String name;
    private final int index;
    private final Type type;

    ContextPathNode(String key) {
        this.type = Type.NAME;
        this.name = key;
        this.index = -1;
    }

    ContextPathNode(int key) {
        this.type = Type.INDEX;
        this.name = null;
        this.index = key;
    }

    @Override
    public String toString() {
        String result = "";
        if (type == Type.INDEX) {
            result = String.format("[%d]", index);
        } else if (type == Type.NAME) {
            result = String.format("[\"%s\"]", name);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }
}
