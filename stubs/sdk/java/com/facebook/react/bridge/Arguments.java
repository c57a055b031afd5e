// Stand-in for React Native's Arguments: makes the maps and arrays, as plain Java collections.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Returns plain Java collections, whereas React Native's maps and arrays are native-backed.
 */
public class Arguments {
    public static WritableArray createArray() {
        return new PlainArray();
    }

    public static WritableMap createMap() {
        return new PlainMap();
    }

    private static class PlainArray extends ArrayList<Object> implements WritableArray {
        @Override
        public void pushMap(ReadableMap map) {
            add(map);
        }
    }

    private static class PlainMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public String getString(String name) {
            return (String) get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }
}
