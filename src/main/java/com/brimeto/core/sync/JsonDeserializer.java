/*
 * Fills a new instance of a given class from a Gson JsonObject by reflection. Each declared field
 * is read from the JSON member named by its SerializedName annotation, or else by the field's own
 * name. fromJson picks a reader by field type (String, int, long, float, boolean, Date, list, enum
 * or nested object), and each reader can pass the JSON to a static method named by CustomParser
 * instead of converting it itself. A Required field left without a value, or an exception reaching
 * fromJson's outer handler, makes the whole result null rather than a partly filled object. Field
 * lists and annotation data are cached per class in static maps shared by all calls.
 */
package com.brimeto.core.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.CoreUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class JsonDeserializer {
    private final static String tag = JsonDeserializer.class.getSimpleName();

    /**
     * Both caches are shared by all calls without locking. Their keys are strings built at lookup
     * time, so the garbage collector can drop an entry once nothing else holds its key; a miss
     * just rebuilds the same data.
     */
    private static final WeakHashMap<String,FieldAnnotation[]> annotationCache = new WeakHashMap();
    private static final WeakHashMap<String,Field[]> fieldCache = new WeakHashMap<>();
    /**
     * Built once at class initialization; consulted by the Integer, Long, Float and Boolean
     * readers after a custom parser runs.
     */
    private static final Set<Class<?>> wrapperTypes = createWrapperTypes();

    /**
     * Returns null, after a debug log, when json or typeOfClass is null, when a Required field
     * gets no value, or when an exception reaches the outer catch. Otherwise it returns the
     * instance with each field that had a usable JSON value set, and the rest left as the
     * constructor made them.
     */
    public static <T> T fromJson(Class<T> typeOfClass, JsonObject json) {
        if (json == null) {
            CoreUtils.logDebug(tag, "error - json object == null!!!!");
            return null;
        }
        if (typeOfClass == null) {
            CoreUtils.logDebug(tag, "error - typeOfClass == null!!!!");
            return null;
        }
        T result;
        try {
            // Class.newInstance needs a reachable no-argument constructor; an abstract class, an
            // interface or a class without one throws here, which ends in the outer catch with a
            // null result.
            result = typeOfClass.newInstance();

            // getDeclaredFields returns only this class's own fields, so inherited fields are
            // never filled; static fields are included and go through the same type dispatch.
            Field[] fields = getCachedFields(typeOfClass);
            for (Field field : fields) {
                // Lets field.set below write private fields.
                field.setAccessible(true);
                Class<?> fieldType = field.getType();

                String fieldName = field.getName();
                // Without a SerializedName annotation, a field named count reads the member
                // "count".
                String serializedName = field.getName(); // default value
                String parserMethodName = null;
                boolean required = false; // default value
                FieldAnnotation[] fieldAnnotations = getCachedAnnotations(typeOfClass, field);
                // Only the annotation type matters here: Required's cached value is null and never
                // read, and other annotation types are ignored.
                for (FieldAnnotation annotation : fieldAnnotations) {
                    if (annotation.type == SerializedName.class) {
                        serializedName = (String) annotation.value;
                    } else if (annotation.type == Required.class) {
                        required = true;
                    } else if (annotation.type == CustomParser.class) {
                        parserMethodName = (String) annotation.value;
                    }
                }

                // Every scalar branch follows one rule. A null reading aborts the whole object if
                // the field is Required, and otherwise leaves the field untouched, so a missing
                // int stays 0. An absent member, a JSON null and an object or array member all
                // read as null.
                if (fieldType == String.class) {
                    String value = readString(typeOfClass, json, serializedName, parserMethodName);
                    if (value == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, value);
                    }
                } else if (fieldType == int.class || fieldType == Integer.class) {
                    Integer value = readInteger(typeOfClass, json, serializedName, parserMethodName);
                    if (value == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, value);
                    }
                } else if (fieldType == long.class || fieldType == Long.class) {
                    Long value = readLong(typeOfClass, json, serializedName, parserMethodName);
                    if (value == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, value);
                    }
                } else if (fieldType == float.class || fieldType == Float.class) {
                    Float value = readFloat(typeOfClass, json, serializedName, parserMethodName);
                    if (value == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, value);
                    }
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    Boolean value = readBoolean(typeOfClass, json, serializedName, parserMethodName);
                    if (value == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, value);
                    }
                } else if (fieldType == Date.class) {
                    Date value = readDate(typeOfClass, json, serializedName, parserMethodName);
                    if (value == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, value);
                    }
                } else if (fieldType == Collection.class || fieldType == ArrayList.class) {
                    ArrayList<?> list = readList(typeOfClass, json, field, serializedName, parserMethodName);

                    if (list == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, list);
                    }
                } else if (fieldType.isEnum()) {
                    JsonElement element = json.get(serializedName);
                    if (element == null || element.isJsonNull()) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        Enum<?> resultEnum = null;
                        String value = null;
                        if (parserMethodName != null) {
                            // getMethod finds only public methods, and invoke with a null target
                            // needs a static one. So the parser must be public, static and take
                            // one JsonElement; otherwise the exception ends in the outer catch and
                            // the result is null.
                            Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                            method.setAccessible(true);
                            resultEnum = (Enum<?>) method.invoke(null, element);
                        } else {
                            // Without a parser the member must be string-like: getAsString on a
                            // JSON object throws, which again makes fromJson return null.
                            value = element != null ? element.getAsString() : null;
                        }

                        // Matching uses each constant's toString rather than its name, and the
                        // last matching constant wins. Example: if RED.toString() returns "red",
                        // JSON "red" yields RED, while JSON "RED" matches nothing and leaves
                        // resultEnum null.
                        if (resultEnum == null && value != null) {
                            for (Object eConstant : fieldType.getEnumConstants()) {
                                resultEnum = eConstant.toString().equals(value) ? Enum.valueOf((Class<Enum>) fieldType, ((Enum) eConstant).name()) : resultEnum;
                            }
                        }

                        if (resultEnum == null) {
                            if (required) {
                                CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                                return null;
                            }
                        } else {
                            field.set(result, resultEnum);
                        }
                    }
                } else {
                    // Without a custom parser the member must be a JSON object, which is built
                    // with fromJson for the field's declared type. An absent member or a
                    // non-object member is skipped unless the field is Required. A JSON null
                    // counts as present but not an object, so it takes the non-object path.
                    JsonElement element = json.get(serializedName);
                    if (element == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        } else {
                            continue;
                        }
                    }

                    Object value = null;
                    if (parserMethodName != null) {
                        Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                        method.setAccessible(true);
                        // Unlike the other branches, exceptions thrown while invoking this parser
                        // are caught and logged here, so the field is just left unset unless it is
                        // Required.
                        try {
                            value = method.invoke(null, json.get(serializedName));
                        } catch (Exception e) {
                            e.printStackTrace();
                            CoreUtils.logDebug(tag, "error of parsing field " + field.getName() + " in class " + typeOfClass.getSimpleName() + " by method " + method.getName());
                        }
                    } else {

                        // A nested object is built by a recursive fromJson. A null from that call,
                        // for example because one of the nested object's Required fields is
                        // missing, is handled below like an absent value.
                        if (element.isJsonObject()) {
                            JsonObject jo = json.getAsJsonObject(serializedName);
                            if (jo != null) {
                                value = fromJson(field.getType(), jo);
                            }
                        } else {
                            if (required) {
                                CoreUtils.logDebug(tag, "error of parsing field " + field.getName() + " in class " + typeOfClass.getSimpleName() + " JSON for custom field is not object!!! name for serialization = " + serializedName);
                                return null;
                            } else {
                                continue;
                            }
                        }
                    }
                    if (value == null) {
                        if (required) {
                            CoreUtils.logDebug(tag, "error - required field " + fieldName + " for class " + typeOfClass.getSimpleName() + " missing!!!!!");
                            return null;
                        }
                    } else {
                        field.set(result, value);
                    }
                }
            }
        } catch (Exception e) {
            CoreUtils.logDebug(tag, "error - error of parsing JSON for class " + typeOfClass.getSimpleName());
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * A name containing dots walks nested objects. For example, "user.name" on
     * {"user":{"name":"x"}} splits into user and name and yields "x", while a missing user member
     * stops the walk and yields null. The Integer, Long, Float, Boolean and Date readers repeat
     * this same lookup.
     */
    private static <T> String readString(Class<T> typeOfClass,JsonObject json, String serializedName, String parserMethodName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String value = null;
        JsonElement element = null;
        if (serializedName.contains(".")) {
            String[] splited = serializedName.split("[.]");
            element = json;
            for (String field : splited) {
                // Each step casts the current element to JsonObject, so an intermediate member
                // that is a JSON null, an array or a primitive throws ClassCastException; fromJson
                // then treats the whole object as failed.
                element = ((JsonObject) element).get(field);
                if (element == null) {
                    break;
                }
            }
        } else {
            element = json.get(serializedName);
        }
        // JSON null reads like an absent member. An object or array is logged as the wrong type
        // and also returns null, leaving the decision to the caller's Required check.
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (parserMethodName != null) {
                    Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                    method.setAccessible(true);
                    // The parser receives the primitive, not the raw element, and must return a
                    // String or the cast throws.
                    value = (String) method.invoke(null, primitive);
                } else {
                    value = primitive != null ? primitive.getAsString() : null;
                }
            } else {
                CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type. Error of deserealization of class " + typeOfClass.getCanonicalName());
            }
        }
        return value;
    }

    /**
     * Without a parser, getAsInt accepts numbers and numeric strings: 12 and "12" give 12, and
     * 12.7 gives 12. "abc" throws NumberFormatException, which fromJson turns into a null result.
     */
    private static <T> Integer readInteger(Class<T> typeOfClass,JsonObject json, String serializedName, String parserMethodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Integer value = null;
        JsonElement element = null;
        if (serializedName.contains(".")) {
            String[] splited = serializedName.split("[.]");
            element = json;
            for (String field : splited) {
                element = ((JsonObject) element).get(field);
                if (element == null) {
                    break;
                }
            }
        } else {
            element = json.get(serializedName);
        }
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (parserMethodName != null) {
                    Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                    method.setAccessible(true);
                    Object result = method.invoke(null, primitive);
                    if (!isWrapperType(Integer.class)) {
                        CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type " + result.getClass() + ". Error of deserealization of class " + typeOfClass);
                    } else {
                        // The parser's result is cast to Integer here, so a parser returning
                        // another type throws ClassCastException and the whole object fails.
                        value = ((Integer) result).intValue();
                    }
                } else {
                    value = primitive != null ? primitive.getAsInt() : null;
                }
            } else {
                CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type. Error of deserealization of class " + typeOfClass);
            }
        }
        return value;
    }

    /**
     * Mirrors readInteger for long fields. Without a parser, getAsLong converts numbers and
     * numeric strings; with one, the result must be a Long for the cast below.
     */
    private static <T> Long readLong(Class<T> typeOfClass,JsonObject json, String serializedName, String parserMethodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Long value = null;
        JsonElement element = null;
        if (serializedName.contains(".")) {
            String[] splited = serializedName.split("[.]");
            element = json;
            for (String field : splited) {
                element = ((JsonObject) element).get(field);
                if (element == null) {
                    break;
                }
            }
        } else {
            element = json.get(serializedName);
        }
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (parserMethodName != null) {
                    Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                    method.setAccessible(true);
                    Object result = method.invoke(null, primitive);
                    if (!isWrapperType(Long.class)) {
                        CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type " + result.getClass() + ". Error of deserealization of class " + typeOfClass);
                    } else {
                        value = (Long) result;
                    }
                } else {
                    value = primitive != null ? primitive.getAsLong() : null;
                }
            } else {
                CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type. Error of deserealization of class " + typeOfClass);
            }
        }
        return value;
    }


    /**
     * Mirrors readInteger for float fields. Without a parser, getAsFloat converts numbers and
     * numeric strings such as "1.5"; a parser's result is cast to Float.
     */
    private static <T> Float readFloat(Class<T> typeOfClass,JsonObject json, String serializedName, String parserMethodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Float value = null;
        JsonElement element = null;
        if (serializedName.contains(".")) {
            String[] splited = serializedName.split("[.]");
            element = json;
            for (String field : splited) {
                element = ((JsonObject) element).get(field);
                if (element == null) {
                    break;
                }
            }
        } else {
            element = json.get(serializedName);
        }
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (parserMethodName != null) {
                    Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                    method.setAccessible(true);
                    Object result = method.invoke(null, primitive);
                    if (!isWrapperType(Long.class)) {
                        CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type " + result.getClass() + ". Error of deserealization of class " + typeOfClass);
                    } else {
                        value = (Float) result;
                    }
                } else {
                    value = primitive != null ? primitive.getAsFloat() : null;
                }
            } else {
                CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type. Error of deserealization of class " + typeOfClass);
            }
        }
        return value;
    }

    /**
     * Without a parser, getAsBoolean returns a JSON boolean's value and otherwise parses its text,
     * so "TRUE" gives true while 1 or "yes" give false. A parser must return a Boolean.
     */
    private static <T> Boolean readBoolean(Class<T> typeOfClass,JsonObject json, String serializedName, String parserMethodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Boolean value = null;
        JsonElement element = null;
        if (serializedName.contains(".")) {
            String[] splited = serializedName.split("[.]");
            element = json;
            for (String field : splited) {
                element = ((JsonObject) element).get(field);
                if (element == null) {
                    break;
                }
            }
        } else {
            element = json.get(serializedName);
        }
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (parserMethodName != null) {
                    Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                    method.setAccessible(true);
                    Object result = method.invoke(null, primitive);
                    if (!isWrapperType(Long.class)) {
                        CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type " + result.getClass() + ". Error of deserealization of class " + typeOfClass);
                    } else {
                        value = (Boolean) result;
                    }
                } else {
                    value = primitive != null ? primitive.getAsBoolean() : null;
                }
            } else {
                CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type. Error of deserealization of class " + typeOfClass);
            }
        }
        return value;
    }

    /**
     * Without a parser, the member's text goes to CoreUtils.parseDate with the pattern below; with
     * a parser, its result must be a Date.
     */
    private static <T> Date readDate(Class<T> typeOfClass,JsonObject json, String serializedName, String parserMethodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Date value = null;
        JsonElement element = null;
        if (serializedName.contains(".")) {
            String[] splited = serializedName.split("[.]");
            element = json;
            for (String field : splited) {
                element = ((JsonObject) element).get(field);
                if (element == null) {
                    break;
                }
            }
        } else {
            element = json.get(serializedName);
        }
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (parserMethodName != null) {
                    Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
                    method.setAccessible(true);
                    value = (Date) method.invoke(null, primitive);
                } else {
                    value = primitive != null ? CoreUtils.parseDate(primitive.getAsString(), "yyyy-MM-dd'T'HH:mm:ssZ") : null;
                }
            } else {
                CoreUtils.logDebug(tag, "error - field " + serializedName + " in JSON has wrong type. Error of deserealization of class " + typeOfClass);
            }
        }
        return value;
    }


    /**
     * Reads only a top-level member, with no dotted-path walk. A custom parser, when set, replaces
     * all conversion and its result is cast to ArrayList; otherwise an absent or null member gives
     * null.
     */
    private static <T> ArrayList readList(Class<T> typeOfClass,JsonObject json, Field field, String serializedName, String parserMethodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ArrayList resultList = null;
        JsonElement element = json.get(serializedName);
        if (parserMethodName != null) {
            Method method = typeOfClass.getMethod(parserMethodName, JsonElement.class);
            method.setAccessible(true);
            // The parser is called even when the member is absent, and then receives a null
            // element.
            resultList = (ArrayList<?>) method.invoke(null, element);
        } else {
            if (element == null || element.isJsonNull()) {
                resultList = null;
            } else {
                // getAsJsonArray casts the member, so a member that is present but not an array
                // throws ClassCastException and fromJson returns null.
                JsonArray array = json.getAsJsonArray(serializedName);
                if (array == null) {
                    resultList = null;
                } else {
                    // The element type comes from the field's generic declaration, such as Item
                    // for ArrayList<Item>. A raw ArrayList or a wildcard argument fails this cast,
                    // even for an empty array.
                    Class<?> typeOfListElements = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    resultList = new ArrayList(array.size());
                    // A JSON null entry becomes null, and a string is added as a String whatever
                    // the element type. Number and boolean entries are dropped, and each object is
                    // built with fromJson and dropped if that returns null. Example: ["a", 1,
                    // null, {...}] for ArrayList<Item> gives ["a", null, item], three entries from
                    // four.
                    for (int i = 0; i < array.size(); i++) {
                        JsonElement elementOfArray = array.get(i);
                        if (elementOfArray.isJsonNull()) {
                            resultList.add(null);
                        } else {
                            if (elementOfArray.isJsonPrimitive()) {
                                JsonPrimitive primitive = elementOfArray.getAsJsonPrimitive();
                                if (primitive.isString()) {
                                    String v = primitive.getAsString();
                                    resultList.add(v);
                                }
                            } else {
                                Object val = fromJson(typeOfListElements, elementOfArray.getAsJsonObject());
                                if (val != null) {
                                    resultList.add(val);
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * On a miss, records each of the field's annotations with the value fromJson needs: the name
     * from SerializedName, the method name from CustomParser, or null for any other type. The key
     * joins the canonical class name and the field name, e.g. a.b.User_id for field id of class
     * a.b.User.
     */
    private static FieldAnnotation[] getCachedAnnotations(Type type, Field field) {
        String key = ((Class)type).getCanonicalName() + "_" + field.getName();
        FieldAnnotation[] result = annotationCache.get(key);
        if(result == null) {
            Annotation[] fieldAnnotations = field.getAnnotations();
            result = new FieldAnnotation[fieldAnnotations.length];
            int i = 0;
            for (Annotation annotation : fieldAnnotations) {
                FieldAnnotation fa = new FieldAnnotation();
                fa.annotation = annotation;
                fa.type = annotation.annotationType();
                if (fa.type == SerializedName.class) {
                    fa.value = ((SerializedName) annotation).value();
                } else if(fa.type == CustomParser.class) {
                    fa.value = ((CustomParser) annotation).parserMethod();
                }
                result[i++] = fa;
            }
            annotationCache.put(key,result);
        }
        return result;
    }

    /**
     * Caches getDeclaredFields per canonical class name, and hands the same cached array to every
     * caller.
     */
    private static Field[] getCachedFields(Type type) {
        String key = ((Class) type).getCanonicalName();
        Field[] result = fieldCache.get(key);
        if(result == null) {
            result = ((Class) type).getDeclaredFields();
            fieldCache.put(key,result);
        }
        return result;
    }

    /**
     * Checks whether the class is one of the primitive wrapper types.
     */
    private static boolean isWrapperType(Class<?> c) {
        return wrapperTypes.contains(c);
    }

    private static Set<Class<?>> createWrapperTypes() {
        Set<Class<?>> ret = new HashSet<>();
        ret.add(Boolean.class);
        ret.add(Character.class);
        ret.add(Byte.class);
        ret.add(Short.class);
        ret.add(Integer.class);
        ret.add(Long.class);
        ret.add(Float.class);
        ret.add(Double.class);
        ret.add(Void.class);
        return ret;
    }

    /**
     * type holds the annotation's interface, which fromJson compares by identity; value holds the
     * SerializedName or CustomParser string.
     */
    private static class FieldAnnotation {
        public Type type;
        public Object value;
        public Annotation annotation;
    }
}
