package com.torlazo.util.web;

import java.util.Map;

/**
 * Helpers for maps of name to String[] as getParameterMap gives them.
 */
public class ParamMapUtil {

    private ParamMapUtil() {
    }

    /**
     * The i-th value of the key, or null.
     */
    public static String getItem(Map map, String key, int i) {
        String[] items = getItems(map, key);
        return items != null && i >= 0 && i < items.length ? items[i] : null;
    }

    public static String getItem(Map map, String key) {
        return getItem(map, key, 0);
    }

    public static String[] getItems(Map map, String key) {
        return map != null ? (String[]) map.get(key) : null;
    }

    /**
     * Appends the value to those the key already has.
     */
    public static void putItem(Map map, String key, String value) {
        String[] old = (String[]) map.get(key);
        String[] items;
        if (old == null) {
            items = new String[] { value };
        } else {
            items = new String[old.length + 1];
            System.arraycopy(old, 0, items, 0, old.length);
            items[old.length] = value;
        }
        map.put(key, items);
    }
}
