/*
 * Wraps one org.json JSONObject and offers loading from files, asset files and streams (plain or
 * Base64 text), saving back to existing files, chainable puts, single-key getters and path getters
 * that walk nested objects and arrays. Loaders read the whole text, clear the current content and
 * merge the parsed object in through putAll. Path getters all go through get(String...), then
 * check the type or convert through ValueConverter. Most library exceptions are caught and logged
 * via RLog, so callers see failure only as null, empty or false results.
 */
package com.renvivex.commons.utils;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 封装 JSON 数据并提供一些简单方法实现 JSON 的构建, 转换, 类型推断, 取值方法和读写 JSON 文件.
 */
@SuppressWarnings({"unused", "unchecked", "rawtypes"})
public class JSONMap {

    private static final String TAG = "JSONMap";
    // The only state, read or written by every method; the JSONObject constructor keeps the
    // caller's instance, so changes made through either side show in both.
    private JSONObject innerObject;

    public JSONMap() {
        innerObject = new JSONObject();
    }

    public JSONMap(JSONObject jsonObject) {
        innerObject = jsonObject;
    }

    public JSONMap(File file) {
        // Must exist before createFromFile, which clears and merges into it; if the file cannot be
        // opened the error is only logged and the map stays empty.
        innerObject = new JSONObject();
        createFromFile(file);
    }

    public JSONMap(String data) throws JSONException {
        innerObject = new JSONObject(data);
    }

    public JSONMap(JSONObject jsonObject, String[] names) throws JSONException {
        // Copies only the listed names from jsonObject; names it lacks are skipped.
        innerObject = new JSONObject(jsonObject, names);
    }

    public JSONMap(Map map) {
        innerObject = new JSONObject(map);
    }

    public JSONMap(JSONTokener jsonTokener) throws JSONException {
        innerObject = new JSONObject(jsonTokener);
    }

    ///////////////////////////////////////////////////////////////////////////
    //  读写 JSON 文件
    ///////////////////////////////////////////////////////////////////////////

    private void createFromFile(File file) {
        try {
            // FileNotFoundException is an IOException, so an unopenable file is logged here, as is
            // a failure while closing the stream.
            createFromInputStream(new FileInputStream(file.getPath()));
        } catch (IOException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
    }

    public void createFromAssertFile(Context context, String assertFileName) {
        try {
            // Reads through the Context's AssetManager; a missing asset is logged and the current
            // content is left unchanged.
            createFromInputStream(context.getAssets().open(assertFileName));
        } catch (IOException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
    }

    public void createFromInputStream(InputStream inputStream) throws IOException {
        // A null stream leaves the current content as it is, because merging an empty object adds
        // nothing.
        if (null == inputStream) {
            putAll(new JSONObject());
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        // Reads with the platform default charset and drops line terminators when joining, so the
        // parser sees a single line.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while (null != (line = bufferedReader.readLine())) {
                stringBuilder.append(line);
            }
            // Clearing happens only after the full read, so a read error keeps the old content,
            // but malformed JSON leaves the map empty because parsing comes after clearing.
            clearAll();
            putAll(new JSONObject(stringBuilder.toString()));
        } catch (IOException error) {
            RLog.e(TAG, error.getMessage(), error);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        } finally {
            // The stream is closed even on failure; an IOException from close is not caught here
            // and reaches the caller.
            if (null != inputStream) {
                inputStream.close();
            }
        }
    }

    public void createFromFileBase64(File file) {
        try {
            createFromInputStreamBase64(new FileInputStream(file.getPath()));
        } catch (IOException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
    }

    public void createFromAssertFileBase64(Context context, String assertFileName) {
        try {
            createFromInputStreamBase64(context.getAssets().open(assertFileName));
        } catch (IOException error) {
            RLog.e(TAG, error.getMessage(), error);
        }

    }

    // Same flow as createFromInputStream, except that the joined text is Base64-decoded first. Bad
    // Base64 raises IllegalArgumentException after the map was already cleared, and close errors
    // are logged rather than thrown.
    public void createFromInputStreamBase64(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while (null != (line = bufferedReader.readLine())) {
                stringBuilder.append(line);
            }
            clearAll();
            // Base64.DEFAULT output from saveBase64 wraps every 76 characters; readLine removed
            // those breaks, and the joined block still decodes. Decoded bytes become text in the
            // platform default charset.
            String decodedString = new String(Base64.decode(stringBuilder.toString().getBytes(), Base64.DEFAULT));
            putAll(new JSONObject(decodedString));
        } catch (IOException error) {
            RLog.e(TAG, error.getMessage(), error);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        } catch (IllegalArgumentException error) {
            RLog.e(TAG, error.getMessage(), error);
        } finally {
            try {
                inputStream.close();
            } catch (IOException error) {
                RLog.e(TAG, error.getMessage(), error);
            }
        }
    }


    public boolean save(File file) {
        boolean saved = false;
        // Never creates a file: the target must already exist and be a regular file, otherwise
        // false is returned with nothing written.
        if (null == file || !file.exists() || !file.isFile()) {
            RLog.e(TAG, "JSON File not be saved because of the file is not available.");
            return saved;
        }
        PrintStream printStream = null;
        try {
            // FileOutputStream truncates the existing file before the compact JSON text is
            // printed.
            printStream = new PrintStream(new FileOutputStream(file));
            printStream.print(innerObject.toString());
            // PrintStream swallows write errors; checkError flushes and reports whether any
            // occurred, which is what makes the return value meaningful.
            saved = !printStream.checkError();
        } catch (FileNotFoundException error) {
            RLog.e(TAG, error.getMessage(), error);
        } finally {
            if (null != printStream) {
                printStream.close();
            }
        }
        return saved;
    }

    public boolean saveBase64(File file) {
        boolean saved = false;
        if (null == file || !file.exists() || !file.isFile()) {
            RLog.e(TAG, "JSON File not be saved because of the file is not available.");
            return saved;
        }
        PrintStream printStream = null;
        try {
            printStream = new PrintStream(new FileOutputStream(file));
            // Same as save, but the JSON bytes are Base64-encoded with Base64.DEFAULT, which wraps
            // lines and ends with a newline; createFromFileBase64 reads this format back.
            printStream.print(new String(Base64.encode(innerObject.toString().getBytes(), Base64.DEFAULT)));
            saved = !printStream.checkError();
        } catch (FileNotFoundException error) {
            RLog.e(TAG, error.getMessage(), error);
        } finally {
            if (null != printStream) {
                printStream.close();
            }
        }
        return saved;
    }


    ///////////////////////////////////////////////////////////////////////////
    //  putAll
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 重要: 该方法相当于浅复制
     */
    public void putAll(JSONObject jsonObject) {
        try {
            // Existing keys are overwritten and other keys kept. Values are stored by reference,
            // so nested objects and arrays stay shared with the source. The try encloses the whole
            // loop, so the first failing put stops the merge and the remaining keys are not
            // copied.
            for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                innerObject.put(key, jsonObject.get(key));
            }
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
    }

    public void putAll(JSONMap jsonInfo) {
        try {
            for (Iterator iterator = jsonInfo.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                // With one argument, get binds to get(String), which uses opt, not to the path
                // walker.
                innerObject.put(key, jsonInfo.get(key));
            }
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  JSONObject 扩展
    ///////////////////////////////////////////////////////////////////////////

    public void clearAll() {
        // getChildren copies the key names into a new list first, so keys are removed without
        // iterating innerObject's own key iterator at the same time.
        for (Iterator iterator = getChildren().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            innerObject.remove(key);
        }
    }

    public void remove(String name) {
        innerObject.remove(name);
    }

    public boolean has(String name) {
        return innerObject.has(name);
    }

    public Iterator keys() {
        return innerObject.keys();
    }

    public JSONArray names() {
        // org.json returns null, not an empty array, when there are no keys.
        return innerObject.names();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  put
    ///////////////////////////////////////////////////////////////////////////

    public JSONMap put(String name, boolean value) {
        try {
            // Each put logs and swallows JSONException and returns this, so calls chain, e.g. new
            // JSONMap().put("a", 1).put("b", true).
            innerObject.put(name, value);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    public JSONMap put(String name, double value) {
        try {
            // JSONObject rejects NaN and infinite doubles with JSONException; here that is only
            // logged and the key keeps its previous value.
            innerObject.put(name, value);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    public JSONMap put(String name, int value) {
        try {
            innerObject.put(name, value);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    public JSONMap put(String name, long value) {
        try {
            innerObject.put(name, value);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    public JSONMap put(String name, String[] value) {
        try {
            // Elements go into a new JSONArray, so later changes to the caller's array or list are
            // not reflected.
            JSONArray jsonArray = new JSONArray();
            for (String aValue : value) {
                jsonArray.put(aValue);
            }
            innerObject.put(name, jsonArray);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    public JSONMap put(String field, List<String> list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                jsonArray.put(list.get(i));
            }
            innerObject.put(field, jsonArray);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    public JSONMap put(String name, JSONMap value) {
        try {
            // Stores the wrapped JSONObject itself, so later changes made through value appear in
            // this map.
            innerObject.put(name, value.innerObject);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    public JSONMap put(String name, Object value) {
        try {
            // A null value removes the key in org.json rather than storing a null.
            innerObject.put(name, value);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  JSONObject opt value
    ///////////////////////////////////////////////////////////////////////////

    public Object get(String name) {
        // Gives null when the key is absent, but JSONObject.NULL, not Java null, for an explicit
        // JSON null.
        return innerObject.opt(name);
    }

    // A call with one string such as getDouble("x") binds to this one-key getter, not the varargs
    // one below. It follows org.json coercion, so a numeric string like "2.5" is accepted, and it
    // returns null when the key is missing or not numeric.
    public Double getDouble(String name) {
        Double doubleInstance = null;
        try {
            doubleInstance = innerObject.getDouble(name);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return doubleInstance;
    }

    public Integer getInt(String name) {
        Integer integer = null;
        try {
            // JSONObject truncates non-integer numbers, e.g. 3.9 gives 3; only the exception
            // object is logged, without its message.
            integer = innerObject.getInt(name);
        } catch (JSONException error) {
            RLog.e(TAG, error);
        }
        return integer;
    }

    public Long getLong(String name) {
        Long longValue = null;
        try {
            longValue = innerObject.getLong(name);
        } catch (JSONException error) {
            RLog.e(TAG, error.getMessage(), error);
        }
        return longValue;
    }

    public String getString(String name) {
        // Gives "" for a missing key and the text form of non-string values, whereas
        // getString(String...) gives null in both cases.
        return innerObject.optString(name);
    }

    public JSONArray getJSONArray(String name) {
        // null when the key is missing or holds another type; getJSONObject below behaves the
        // same.
        return innerObject.optJSONArray(name);
    }

    public JSONObject getJSONObject(String name) {
        return innerObject.optJSONObject(name);
    }


    ///////////////////////////////////////////////////////////////////////////
    //  Multi-level get
    ///////////////////////////////////////////////////////////////////////////

    public Object get(String... jsonPaths) {
        // The first path element is a key of the root; each later element is a key if the current
        // value is a JSONObject, or a decimal index if it is a JSONArray. On
        // {"users":[{"name":"A"}]}, get("users","0","name") goes root, then array, then element 0,
        // and yields "A".
        Object result = null;
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "get() must take parameters");
            return result;
        }
        for (int i = 0; i < jsonPaths.length; i++) {
            String jsonPath = jsonPaths[i];
            try {
                if (0 == i) {
                    result = innerObject.get(jsonPath);
                } else {
                    if (result instanceof JSONObject) {
                        result = ((JSONObject) result).get(jsonPath);
                    } else if (result instanceof JSONArray) {
                        result = ((JSONArray) result).get(Integer.valueOf(jsonPath));
                    } else {
                        // A value that is neither object nor array before the path ends yields
                        // null, e.g. get("users","0","name","x") stops at the string "A".
                        return null;
                    }
                }
            } catch (JSONException e) {
                // A missing key or an out-of-range index raises JSONException; a non-numeric index
                // raises NumberFormatException below. Either way the whole lookup gives null.
                RLog.e(TAG, e.getMessage(), e);
                return null;
            } catch (NumberFormatException e) {
                RLog.e(TAG, e.getMessage(), e);
                return null;
            }
        }
        return result;
    }

    // Reached with zero, two or more arguments or an explicit String[]; a single string binds to
    // getJSONObject(String).
    public JSONObject getJSONObject(String... jsonPaths) {
        JSONObject obj = null;
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getJSONObject() must take parameters");
            return obj;
        }
        Object opt = get(jsonPaths);
        if (opt instanceof JSONObject) {
            obj = (JSONObject) opt;
        } else {
            try {
                // typeMismatch always throws, so this catch turns both a missing path (opt is
                // null) and a wrong type into one log line, and null is returned.
                typeMismatch(jsonPaths, opt, "JSONObject");
            } catch (JSONMapException e) {
                RLog.e(TAG, e.getMessage(), e);
            }
        }
        return obj;
    }

    public JSONMap getJSONMap(String... jsonPaths) {
        JSONMap jsonInfo = null;
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getJSONMap() must take parameters");
            return jsonInfo;
        }
        Object opt = get(jsonPaths);
        if (opt instanceof JSONObject) {
            // Wraps the nested object without copying, so edits through the returned JSONMap
            // change this map's data.
            jsonInfo = new JSONMap((JSONObject) opt);
        } else {
            try {
                typeMismatch(jsonPaths, opt, "JSONObject");
            } catch (JSONMapException e) {
                RLog.e(TAG, e.getMessage(), e);
            }
        }
        return jsonInfo;
    }

    public JSONArray getJSONArray(String... jsonPaths) {
        JSONArray jsonArray = null;
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getJSONArray() must take parameters");
            return jsonArray;
        }
        Object opt = get(jsonPaths);
        if (opt instanceof JSONArray) {
            jsonArray = (JSONArray) opt;
        } else {
            try {
                typeMismatch(jsonPaths, opt, "JSONArray");
            } catch (JSONMapException e) {
                RLog.e(TAG, e.getMessage(), e);
            }
        }
        return jsonArray;
    }

    public String getString(String... jsonPaths) {
        String string = null;
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getString() must take parameters");
            return string;
        }
        Object opt = get(jsonPaths);
        // Only real String values pass; a number or boolean at the path gives null, unlike
        // getString(String), which converts them.
        if (opt instanceof String) {
            string = (String) opt;
        } else {
            try {
                typeMismatch(jsonPaths, opt, "String");
            } catch (JSONMapException e) {
                RLog.e(TAG, e.getMessage(), e);
            }
        }
        return string;
    }

    public Integer getInt(String... jsonPaths) {
        Integer integer = null;
        Object targetValue = get(jsonPaths);
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getInt() must take parameters");
            return integer;
        }
        if (null == targetValue) {
            logPointToNull(jsonPaths);
            return integer;
        } else {
            // ValueConverter parses numeric strings and truncates toward zero: "12.9" and 12.9
            // both give 12. A JSON null arrives as JSONObject.NULL, not null, so it skips
            // logPointToNull and converts to null.
            integer = ValueConverter.toInteger(targetValue);
            return integer;
        }
    }

    private void logPointToNull(String[] jsonPaths) {
        // Prints the path contents, e.g. "Key [a, b] point to null".
        RLog.e(TAG, "Key " + Arrays.toString(jsonPaths) + " point to null");
    }

    public Boolean getBoolean(String... jsonPaths) {
        Boolean booleanValue = null;
        Object targetValue = get(jsonPaths);
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getBoolean() must take parameters");
            return booleanValue;
        }
        if (null == targetValue) {
            logPointToNull(jsonPaths);
            return booleanValue;
        } else {
            // Only Boolean values or the strings "true"/"false" in any letter case convert; "1" or
            // "yes" gives null.
            booleanValue = ValueConverter.toBoolean(targetValue);
            return booleanValue;
        }
    }

    public Long getLong(String... jsonPaths) {
        Long longValue = null;
        Object targetValue = get(jsonPaths);
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getLong() must take parameters");
            return longValue;
        }
        if (null == targetValue) {
            logPointToNull(jsonPaths);
            return longValue;
        } else {
            // A string such as "3000000000" is parsed as a double and then narrowed, so it fits in
            // a long where getInt would saturate.
            longValue = ValueConverter.toLong(targetValue);
            return longValue;
        }
    }

    public Double getDouble(String... jsonPaths) {
        Double doubleValue = null;
        Object targetValue = get(jsonPaths);
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getLong() must take parameters");
            return doubleValue;
        }
        if (null == targetValue) {
            logPointToNull(jsonPaths);
            return doubleValue;
        } else {
            doubleValue = ValueConverter.toDouble(targetValue);
            return doubleValue;
        }
    }

    public String[] getStringArray(String... jsonPaths) {
        String[] array;
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getStringArray() must take parameters");
            return new String[]{};
        }
        // Never null: a missing or non-array path becomes an empty list in getStringList and so an
        // empty array here.
        List<String> list = getStringList(jsonPaths);
        if (list.isEmpty()) {
            array = new String[]{};
        } else {
            array = list.toArray(new String[list.size()]);
        }
        return array;
    }

    public List<String> getStringList(String... jsonPaths) {
        List<String> resultList;
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "getStringList() must take parameters");
            return new ArrayList<>();
        }
        resultList = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(jsonPaths);
        if (null == jsonArray) {
            return resultList;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // getString turns non-string elements into text, e.g. 5 becomes "5". An element
                // that fails is logged and skipped, so the list can be shorter than the array.
                resultList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                RLog.e(TAG, e.getMessage(), e);
            }
        }
        return resultList;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Helper
    ///////////////////////////////////////////////////////////////////////////

    public List<String> getChildren() {
        // Lists only the root keys, into a new list that callers can change without touching the
        // map.
        Iterator<String> iterator = innerObject.keys();
        List<String> names = new ArrayList<>();
        while (iterator.hasNext()) {
            names.add(iterator.next());
        }
        return names;
    }

    public List<String> getChildren(String... jsonPaths) {
        // No one-key overload exists, so getChildren("a") also lands here and lists the keys of
        // the object at "a"; a missing or non-object path gives an empty list.
        JSONObject jsonObject = getJSONObject(jsonPaths);
        if (null == jsonObject) {
            return new ArrayList<>();
        }
        Iterator<String> iterator = jsonObject.keys();
        List<String> names = new ArrayList<>();
        while (iterator.hasNext()) {
            names.add(iterator.next());
        }
        return names;
    }

    // Returns the first array element whose every condition key holds a value equal by equals() to
    // the condition. Types must match exactly: an Integer 5 in the JSON matches an Integer 5
    // condition, but not Long 5 or "5".
    public JSONObject findChildByNameValuePairs(ContentValues conditions, String... jsonPaths) {
        if (0 == jsonPaths.length) {
            RLog.e(TAG, "Besides conditions, findChildByNameValuePairs must take other indexed parameters");
            return null;
        }
        Object values;
        JSONArray childArray = getJSONArray(jsonPaths);
        if (null == childArray) {
            return null;
        }
        Set<String> conditionsKeys = conditions.keySet();
        JSONObject childObject = new JSONObject();
        for (int i = 0; i < childArray.length(); i++) {
            try {
                childObject = childArray.getJSONObject(i);
            } catch (JSONException e) {
                RLog.e(TAG, e.getMessage(), e);
            }
            int hitCount = 0;
            for (String and_key : conditionsKeys) {
                try {
                    // A missing key throws; it counts as no hit rather than ending the search.
                    values = childObject.get(and_key);
                } catch (JSONException e) {
                    RLog.e(TAG, e.getMessage(), e);
                    values = null;
                }
                if (null != values && values.equals(conditions.get(and_key))) {
                    ++hitCount;
                }
            }
            // Every condition must hit; with empty conditions 0 equals 0, so the first element
            // matches at once.
            if (hitCount == conditionsKeys.size()) {
                return childObject;
            }
        }
        // Also reached when the array is empty.
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Compatible
    ///////////////////////////////////////////////////////////////////////////

    private static JSONMapException typeMismatch(Object indexOrName, Object actual, String requiredType) throws JSONMapException {
        // Its return type is never produced: it always throws, with a shorter message when actual
        // is null, meaning the path led nowhere.
        if (null == actual) {
            throw new JSONMapException("Value at " + indexOrName + " is null.");
        } else {
            throw new JSONMapException("Value " + actual + " at " + indexOrName
                    + " of type " + actual.getClass().getName() + " cannot be converted to " + requiredType);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //  To JSON String
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Compact JSON with no indentation, the same text that save writes.
        return innerObject.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Utils
    ///////////////////////////////////////////////////////////////////////////
    static class ValueConverter {

        private ValueConverter() {
        }

        static double requireFinite(double value) throws JSONException {
            // Throws JSONException for NaN or either infinity and returns any other value
            // unchanged.
            if (Double.isInfinite(value) || Double.isNaN(value)) {
                throw new JSONException("Forbidden numeric value: " + value);
            }
            return value;
        }

        static Boolean toBoolean(Object val) {
            if (val instanceof Boolean) {
                return (Boolean) val;
            } else if (val instanceof String) {
                if ("true".equalsIgnoreCase((String) val)) {
                    return true;
                } else if ("false".equalsIgnoreCase((String) val)) {
                    return false;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        static Double toDouble(Object val) {
            if (val instanceof Double) {
                return (Double) val;
            } else if (val instanceof Number) {
                return ((Number) val).doubleValue();
            } else if (val instanceof String) {
                try {
                    // Double.valueOf also accepts "NaN" and "Infinity", which are returned as they
                    // are.
                    return Double.valueOf((String) val);
                } catch (NumberFormatException error) {
                    RLog.e(TAG, error);
                }
            }
            return null;
        }

        static Integer toInteger(Object val) {
            if (val instanceof Integer) {
                return (Integer) val;
            } else if (val instanceof Number) {
                // Number.intValue keeps the low 32 bits, so a Long 3000000000 becomes -1294967296,
                // while the string "3000000000" goes through a double and saturates to 2147483647.
                return ((Number) val).intValue();
            } else if (val instanceof String) {
                try {
                    return (int) Double.parseDouble((String) val);
                } catch (NumberFormatException error) {
                    RLog.e(TAG, error);
                }
            }
            return null;
        }

        static Long toLong(Object val) {
            if (val instanceof Long) {
                return (Long) val;
            } else if (val instanceof Number) {
                return ((Number) val).longValue();
            } else if (val instanceof String) {
                try {
                    // Narrowing from double truncates toward zero and saturates at the long range,
                    // e.g. "-2.7" gives -2.
                    return (long) Double.parseDouble((String) val);
                } catch (NumberFormatException error) {
                    RLog.e(TAG, error);
                }
            }
            return null;
        }
    }

    // Checked exception with only a message; within this class only typeMismatch throws it, and
    // the typed getters catch it.
    public static class JSONMapException extends Exception {
        public JSONMapException(String detailMessage) {
            super(detailMessage);
        }
    }
}
