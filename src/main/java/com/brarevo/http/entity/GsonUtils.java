/*
 * Static helpers around one shared Gson instance for turning objects into JSON and JSON text into
 * beans, lists, maps and tree elements. Most helpers catch parse errors, print the stack trace and
 * return null. parseList instead returns the elements read so far, and the JsonArray overload of
 * parseJsonArray lets exceptions through. Callers must therefore check for null, or for an empty
 * list, depending on the helper.
 */
package com.brarevo.http.entity;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GsonUtils {
    /**
     * Created lazily by getGson. Every helper here reads it through getGson, so all of them share
     * its default configuration.
     */
    static Gson gson;

    /**
     * 获取单例 Gson
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    private GsonUtils() {
        gson = new Gson();
    }

    public static String parseObjectToJsonString(Object obj) {
        return getGson().toJson(obj);
    }

    /**
     * 将JsonArray 转化成 List<javabean>
     */
    public static <T> List<T> parseJsonArray(Class<T> type, String data) {
        // Any exception, such as malformed text or text that is not an array, yields null. For
        // example, "{}" fails at getAsJsonArray and returns null, while parseList returns an empty
        // list for the same input.
        try {
            JsonArray array = new JsonParser().parse(data)
                    .getAsJsonArray();
            List<T> list = new ArrayList<>(5);
            for (JsonElement element : array) {
                list.add(getGson().fromJson(element, type));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns null after a JsonSyntaxException; other exceptions propagate.
     */
    public static JsonElement parseJsonElement(String json) {
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = null;
        try {
            jsonElement = parser.parse(json);
        } catch (JsonSyntaxException exp) {
            exp.printStackTrace();
        }
        return jsonElement;
    }

    /**
     * No try block here: a JsonSyntaxException from fromJson propagates, and a null array throws
     * NullPointerException.
     */
    public static <T> List<T> parseJsonArray(Class<T> type, JsonArray jsonArray) {
        List<T> list = new ArrayList<>(5);
        for (JsonElement element : jsonArray) {
            list.add(getGson().fromJson(element, type));
        }
        return list;
    }

    /**
     * 解析成JsonObject
     */
    public static JsonObject parseJsonObject(String json) {
        JsonObject jsonObject = null;
        try {
            JsonParser parser = new JsonParser();

            // The text is parsed twice, once to test for an object and once to take it, so valid
            // JSON that is not an object, such as "[1]", yields null.
            if (parser.parse(json).isJsonObject()) {
                jsonObject = parser.parse(json).getAsJsonObject();
            }

        } catch (JsonSyntaxException exp) {
            exp.printStackTrace();
        }
        return jsonObject;
    }

    public static <T> T parseJson(String json, Class<T> cls) {
        T t = null;
        try {
            // Empty input returns null without calling Gson, and a JsonSyntaxException also
            // returns null.
            if (TextUtils.isEmpty(json)) {
                return t;
            }
            t = getGson().fromJson(json, cls);
        } catch (JsonSyntaxException exp) {
            exp.printStackTrace();
        }
        return t;
    }


    public static <T> T parseJson(JsonElement je, Class<T> cls) {
        T t = null;
        try {
            t = getGson().fromJson(je, cls);
        } catch (JsonSyntaxException exp) {
            exp.printStackTrace();
        }
        return t;
    }


    /**
     * 获取Json中的某一个元素
     */
    public static JsonElement optMember(JsonObject jsonObject, String member) {
        JsonElement targetMember = null;
        // A member present with JSON null returns JsonNull rather than null; only a null object or
        // an absent key returns null.
        if (jsonObject != null && jsonObject.has(member)) {
            targetMember = jsonObject.get(member);
        }
        return targetMember;
    }

    /**
     * Returns the member only if its runtime class is assignable to cls. Booleans come back boxed,
     * strings as String, and arrays and objects as JsonArray and JsonObject; otherwise the result
     * is null. For example, {"name":"a"} with String.class gives "a", but with Integer.class gives
     * null.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T optObj(JsonObject jsonObject, String member, Class<T> cls) {
        JsonElement targetMember = optMember(jsonObject, member);
        if (targetMember != null) {
            Object tmp = null;
            if (targetMember.isJsonPrimitive()) {
                JsonPrimitive primitive = targetMember.getAsJsonPrimitive();

                if (primitive.isBoolean()) {
                    tmp = primitive.getAsBoolean();
                } else if (primitive.isNumber()) {
                    tmp = primitive.getAsNumber();
                } else if (primitive.isString()) {
                    tmp = primitive.getAsString();
                } else if (primitive.isJsonObject()) {
                    tmp = primitive.getAsJsonObject();
                } else if (primitive.isJsonArray()) {
                    tmp = primitive.getAsJsonArray();
                }

            } else if (targetMember.isJsonArray()) {
                tmp = targetMember.getAsJsonArray();
            } else if (targetMember.isJsonObject()) {
                tmp = targetMember.getAsJsonObject();
            } else if (targetMember.isJsonNull()) {
                tmp = null;
            }
            if (tmp != null && cls.isAssignableFrom(tmp.getClass())) {
                return (T) tmp;
            }
        }
        return null;
    }


    public static Map<String, String> parseData(String data) {
        Map<String, String> map = null;
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            map = getGson().fromJson(data, type);
        } catch (Exception e) {
            return null;
        }
        return map;
    }

    /**
     * Gson turns each string key into an Integer, so {"1":"a"} gives {1="a"}; a non-numeric key
     * makes the parse fail, and the method then returns null.
     */
    public static Map<Integer, String> parseIntKeyData(String data) {
        Map<Integer, String> map = null;
        try {
            Type type = new TypeToken<Map<Integer, String>>() {
            }.getType();
            map = getGson().fromJson(data, type);
        } catch (Exception e) {
            return null;
        }
        return map;
    }


    /**
     * Behaves exactly like parseData: any exception returns null.
     */
    public static Map<String, String> parseData2(String data) {
        Map<String, String> map = null;
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            map = getGson().fromJson(data, type);
        } catch (Exception e) {
            return null;
        }
        return map;
    }

    /**
     * 描述：将json数组转换为list对象. <br>
     */
    public static <T> List<T> parseList(String result, Class<T> cls) {

        // The list is created before parsing, so a failure returns the elements added up to that
        // point, or an empty list, and never null.
        List<T> list = new ArrayList<>();
        try {

            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(result).getAsJsonArray();
            for (JsonElement el : array) {
                list.add(getGson().fromJson(el, cls));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }


}
