/*
 * Flattens an object's instance fields into a String-to-String map by reflection. collectFields
 * gathers the declared fields of the class and of each superclass. toStringMap skips static,
 * final, transient, native and @MapExclude fields, names each remaining field (optionally through
 * a resolver) and turns its value into a string. Collections and arrays add one key holding a
 * single element's text.
 */
package com.brarevo.http.codec;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 说明：对象转换为Map
 */
public class ObjectToMap {

    /**
     * 把一个对象转换为Map<String，String>
     * <p/>
     * 无文件操作，无额外线程操作。
     * <p/>
     * Iterable 与数组会逐个元素调用toString()，同名键以最后一个非null元素为准。
     *
     * @param instance 要转换的对象
     */
    public static Map<String, String> toStringMap(Object instance) {
        // With no resolver, the Java field names become the keys.
        return toStringMap(instance, null);
    }

    /**
     * 字段名解析器
     */
    public interface FieldNameResolver<I, O> {
        /**
         * The returned name becomes the map key. If two fields resolve to the same key, the one
         * processed later overwrites the earlier value.
         */
        O resolve(I field);
    }

    /**
     * The list holds the class's own declared fields first, then its superclass's fields, and so
     * on upward.
     */
    private static List<Field> collectFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Collections.addAll(fields, type.getDeclaredFields());
        Type superClass = type.getSuperclass();
        // getSuperclass returns null at Object. A null fails instanceof, which ends the recursion.
        if (superClass instanceof Class) {
            List<Field> superClassFields = collectFields((Class<?>) superClass);
            if (superClassFields != null && !superClassFields.isEmpty()) {
                fields.addAll(superClassFields);
            }
        }
        return fields;
    }

    /**
     * 把一个对象转换为Map<String，String>
     * <p/>
     * 无文件操作，无额外线程操作。
     * <p/>
     * Iterable 与数组会逐个元素调用toString()，同名键以最后一个非null元素为准。
     *
     * @param instance      要转换的对象
     * @param fieldResolver 字段名解析器
     * @return 对象为null时返回null
     */
    public static Map<String, String> toStringMap(Object instance, FieldNameResolver<Field, String> fieldResolver) {
        if (instance == null) {
            return null;
        }
        /*获取所有字段，包括继承过来的*/
        List<Field> fields = collectFields(instance.getClass());
        // Because subclass fields come before superclass fields, a superclass field with the same
        // name is written later and its value wins.
        Map<String, String> map = new HashMap<>();

        for (Field field : fields) {
            // Each field is handled on its own. An IllegalAccessException skips only that field,
            // and the rest are still mapped.
            try {
                /*允许读取 private 字段*/
                field.setAccessible(true);
                /*获取修饰符*/
                int modifiers = field.getModifiers();
                /*排除静态变量，final常量*/
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                /*排除transient变量*/
                if (Modifier.isTransient(modifiers)) {
                    continue;
                }
                /*排除native修饰的字段*/
                if (Modifier.isNative(modifiers)) {
                    continue;
                }
                /*排除使用注解定义的*/
                MapExclude annotation = field.getAnnotation(MapExclude.class);
                // MapExclude has runtime retention, so getAnnotation can see it here.
                if (annotation != null) {
                    continue;
                }
                String name = field.getName();
                if (fieldResolver != null) {
                    // The resolver is called only for fields that passed every filter above.
                    name = fieldResolver.resolve(field);
                }

                Object value = field.get(instance);
                if (value == null) {
                    /*null也进map，值为空字符串*/
                    map.put(name, "");

                    /* Iterable */
                } else if (value instanceof Iterable) {
                    Iterable<?> iterable = (Iterable<?>) value;
                    Iterator<?> iterator = iterable.iterator();
                    // Every non-null element overwrites the same key. For example, a list of "a",
                    // null, "c" maps to "c". An empty collection adds no entry at all, unlike a
                    // null field, which gives "".
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        if (next != null) {
                            String valueString = next.toString();
                            map.put(name, valueString);
                        }
                    }

                    /* Array */
                } else if (value.getClass().isArray()) {
                    // Array.get boxes primitive elements too, so an int array holding 1 and 2 maps
                    // to "2".
                    int length = Array.getLength(value);
                    for (int arrayIndex = 0; arrayIndex < length; arrayIndex++) {
                        Object element = Array.get(value, arrayIndex);
                        if (element != null) {
                            String valueString = element.toString();
                            map.put(name, valueString);
                        }
                    }

                    /* Common obj */
                } else {
                    // Nested objects are not recursed into; they rely on their own toString.
                    String valueString = value.toString();
                    map.put(name, valueString);
                }
                // Runs only for fields that reached this point; skipped fields return through
                // continue before it.
                field.setAccessible(false);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
