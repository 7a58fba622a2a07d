package com.torlazo.util;

import java.util.Properties;

/**
 * Properties that also serve as a text bundle.
 */
public class SmartProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * The text for the key, or the key itself when it is missing.
     */
    public String getString(String key) {
        return getProperty(key, key);
    }
}
