/*
 * Converts between Java objects and Gson trees using two static Gson instances. gson serializes
 * Map and List through custom serializers that drop null keys, values and elements. jsonToMapList
 * deserializes JSON objects and arrays into plain HashMap and ArrayList, with integers as Long and
 * decimals as Double. The private from* helpers walk a tree recursively when reading, and the
 * *2JsonElement helpers do the same when writing, falling back to gson for other values. The
 * public methods wrap Gson calls, log JsonSyntaxException and return Optional, so parse failures
 * surface as empty results.
 */
package com.garridor.algorithm.util;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    private final static Gson gson;
    private final static Gson jsonToMapList;

    /**
     * Matches a plain decimal in group 1, such as "-3.25", or a plain integer in group 2, such as
     * "42"; an exponent form such as "1e5" matches neither.
     */
    private static final Pattern digitPat = Pattern.compile("^(-?\\d+\\.\\d+)$|^(-?\\d+)$");

    static {
        GsonBuilder builder = new GsonBuilder();
        // Registered for the exact Map type, so it applies when Map.class is the requested type,
        // as in toJsonTree; entries whose key or value is null are skipped, and keys become their
        // toString text.
        builder.registerTypeAdapter(Map.class, new JsonSerializer<Map>() {
            @Override
            public JsonElement serialize(Map src, Type typeOfSrc, JsonSerializationContext context) {
                JsonElement result = null;
                if(src!= null) {
                    JsonObject instance = new JsonObject();
                    src.forEach((k,v) -> {
                        if(ObjectUtils.allNotNull(k, v)) instance.add(k.toString(), object2JsonElement(v));
                    });
                    result = instance;
                }
                return result;
            }
        });
        // Same rule for List: null elements are left out, so [1, null, 2] serializes as [1,2].
        builder.registerTypeAdapter(List.class, new JsonSerializer<List>() {
            @Override
            public JsonElement serialize(List src, Type typeOfSrc, JsonSerializationContext context) {
                JsonElement result = null;
                if(src!= null) {
                    JsonArray instance = new JsonArray();
                    src.forEach(v -> {
                        if(v != null) instance.add(object2JsonElement(v));
                    });
                    result = instance;
                }
                return result;
            }
        });
        gson = builder.create();

        // A fresh builder keeps the deserializers below out of gson, which therefore uses Gson's
        // built-in handling when reading into Map or List.
        builder = new GsonBuilder();
        builder.registerTypeAdapter(Map.class, new JsonDeserializer<Map>() {
            @Override
            public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                Map map = null;
                // A JSON value that is not an object, such as an array or a number, yields null,
                // which the public callers turn into an empty Optional.
                if(json.isJsonObject()) map = fromJsonObject(json.getAsJsonObject());
                return map;
            }
        });
        builder.registerTypeAdapter(List.class, new JsonDeserializer<List>() {
            @Override
            public List deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                List list = null;
                if(json.isJsonArray()) list = fromJsonArray(json.getAsJsonArray());
                return list;
            }
        });
        jsonToMapList = builder.create();
    }

    /**
     * Booleans stay Boolean. A JSON number becomes Long when it has no fractional part and Double
     * when it has one, e.g. 7 -> 7L and 2.50 -> 2.5. A quoted string stays a String even if it
     * looks numeric, so "7" remains "7".
     */
    public static Object fromJsonPrimitive(@NonNull JsonPrimitive primitive) {
        Object result;
        if(primitive.isBoolean()) result = primitive.getAsBoolean();
        else {
            result = primitive.getAsString();
            Matcher matcher = digitPat.matcher((String) result);
            // Number forms that the pattern rejects, such as 1E3, are returned as their string
            // text.
            if(!primitive.isString() && matcher.find()) result = (matcher.group(2) != null) ? (Object) Long.valueOf(matcher.group(2)) : Double.valueOf(matcher.group(1));
        }
        return result;
    }

    /**
     * Values that map to null, which is what JsonNull becomes in fromJsonElement, are not stored,
     * so {"a":null} gives an empty map.
     */
    private static  Map fromJsonObject(@NonNull JsonObject object)   {
        Map map = Maps.newHashMap();
        object.entrySet().forEach(entry -> {
            Object value = JsonUtils.fromJsonElement(entry.getValue());
            if(value != null)  map.put(entry.getKey(), value);
        });
        return map;
    }

    /**
     * JsonNull elements are dropped, so the list can be shorter than the array.
     */
    private static  List fromJsonArray(@NonNull JsonArray array)   {
        List list = new ArrayList<>();
        array.forEach(item -> {
            Object value =  JsonUtils.fromJsonElement(item);
            if(value != null) list.add(value);
        });
        return list;
    }

    /**
     * Returns null for JsonNull, the only other element kind, which lets the callers skip it.
     */
    private static Object fromJsonElement(JsonElement element) {
        Object result = null;
        if(element.isJsonPrimitive()) result = JsonUtils.fromJsonPrimitive(element.getAsJsonPrimitive());
        else if(element.isJsonObject()) result = JsonUtils.fromJsonObject(element.getAsJsonObject());
        else if(element.isJsonArray()) result = JsonUtils.fromJsonArray(element.getAsJsonArray());
        return result;
    }

    private static JsonElement map2JsonElement(Map mapping) {
        JsonElement result = null;
        if(mapping != null) {
            JsonObject jsonObject = new JsonObject();
            mapping.forEach((k, v) -> {
                if(ObjectUtils.allNotNull(k, v)) jsonObject.add(k.toString(), object2JsonElement(v));
            });
            result = jsonObject;
        }
        return  result;
    }

    private static JsonElement list2JsonElement(List list) {
        JsonElement result = null;
        if(list != null) {
            JsonArray jsonArray = new JsonArray();
            list.forEach(v  -> {
                if(v != null) jsonArray.add(JsonUtils.object2JsonElement(v));
            });
            result = jsonArray;
        }
        return  result;
    }

    /**
     * A value that is already a JsonElement is used as is, and Maps and Lists recurse through the
     * helpers above; anything else goes through gson. When that yields null or JsonNull, the
     * value's toString text is stored as a string primitive instead.
     */
    private static JsonElement object2JsonElement(Object value) {
        JsonElement result = null;
        if(value != null) {
            if(value instanceof JsonElement) result  = (JsonElement)value;
            else if(value instanceof Map) result = map2JsonElement((Map)value);
            else if(value instanceof List) result = list2JsonElement((List)value);
            else result = gson.toJsonTree(value);
            result = (result == null || result.isJsonNull()) ? new JsonPrimitive(value.toString()) : result;
        }
        return result;
    }

    /**
     * A null reader gives an empty Optional; only JsonSyntaxException is caught, so other Gson
     * failures propagate.
     */
    public static <T> Optional<T> fromReader(Reader reader, Class<T> type) {
        T result = null;
        if(reader != null) {
            try {
                result = gson.fromJson(reader, type);
            } catch (JsonSyntaxException e) {
                log.error("JsonSyntaxException: Failed to read json from reader:{} to {}", reader, type, e);
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Parse errors are logged with the input text and reported as an empty Optional, as is a null
     * result from Gson.
     */
    public static <T> Optional<T> fromJson(String json, Class<T> type) {
        T result = null;
        try {
            result = gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            log.error("JsonSyntaxException: Failed to transform json:{} to {}", json, type, e);
        }
        return Optional.ofNullable(result);
    }


    public static <T> Optional<T> fromJson(JsonElement json, Class<T> type) {
        T result = null;
        try {
            result = gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            log.error("JsonSyntaxException: Failed to transform json:{} to {}", json, type, e);
        }
        return Optional.ofNullable(result);
    }

    /**
     * With numberAsString true, the jsonToMapList deserializer builds the map, turning integers
     * into Long and decimals into Double and dropping nulls; non-object input then gives an empty
     * result. With false, the read goes through gson, which has no Map deserializer registered.
     */
    public static Optional<Map> jsonToMap(JsonElement json, boolean numberAsString) {
        Map result = null;
        try {
            result =  (numberAsString) ? jsonToMapList.fromJson(json, Map.class) : gson.fromJson(json, Map.class);
        } catch (JsonSyntaxException e) {
            log.error("JsonSyntaxException: Failed to transform json:{} to Map", json, e);
        }
        return Optional.ofNullable(result);
    }

    /**
     * Same choice as jsonToMap, applied to a JSON array.
     */
    public static Optional<List> jsonToList(JsonElement json, boolean numberAsString) {
        List result = null;
        try {
            result =  (numberAsString) ? jsonToMapList.fromJson(json, List.class) : gson.fromJson(json, List.class);
        } catch (JsonSyntaxException e) {
            log.error("JsonSyntaxException: Failed to transform json:{} to List", json, e);
        }
        return Optional.ofNullable(result);
    }

    /**
     * Numbers and booleans are returned as their text; objects, arrays, JsonNull and null give
     * empty.
     */
    public static Optional<String> getAsString(JsonElement element) {
        String result = null;
        if(element != null && element.isJsonPrimitive())
            result = element.getAsJsonPrimitive().getAsString();
        return  Optional.ofNullable(result);
    }

    /**
     * A missing key or an empty key gives empty.
     */
    public static Optional<String> getAsString(JsonObject element, String key) {
        Optional<String> result = Optional.empty();
        if(element != null && StringUtils.isNotEmpty(key)) result = getAsString(element.get(key));
        return result;
    }

    /**
     * Number primitives use Gson's getAsLong. Any other primitive, such as the string "12" or a
     * boolean, is handed to StringUtilities.strToLong. Non-primitives give empty.
     */
    public static Optional<Long> getAsLong(JsonElement element) {
        Optional<Long> result = Optional.empty();
        JsonPrimitive primitive = (element != null && element.isJsonPrimitive()) ? element.getAsJsonPrimitive() : null;
        if(primitive != null) {
            if (primitive.isNumber()) result = Optional.of(primitive.getAsLong());
            else result = StringUtilities.strToLong(primitive.getAsString());
        }
        return result;
    }

    public static Optional<Long> getAsLong(JsonObject element, String key) {
        return getAsLong(StringUtils.isNotEmpty(key) && (element != null) ? element.get(key) : null);
    }

    /**
     * Passing Map.class or List.class as the declared type makes Gson pick the serializers
     * registered for those exact types; without it, a runtime class such as HashMap would not
     * match them.
     */
    public static JsonElement toJsonTree(Object obj) {
        Class<?> type = null;
        if(obj instanceof Map) type = Map.class;
        else if(obj instanceof List) type = List.class;
        return (type != null) ? gson.toJsonTree(obj, type) : gson.toJsonTree(obj);
    }

    /**
     * cls is tested against the stored JsonElement itself, so the values that can match are
     * JsonObject, JsonArray or JsonPrimitive. A null cls only requires the field to be present and
     * not JSON null.
     */
    public static Boolean checkJsonExists(JsonObject obj, String fieldName, Class cls){
        if(obj.has(fieldName) && null!=obj.get(fieldName) && JsonNull.INSTANCE!=obj.get(fieldName)){
            if(null==cls){
                return true;
            }
            if(cls.isInstance(obj.get(fieldName))){
                return true;
            }
        }
        return false;
    }
}
