package com.torlazo.beans;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of beans that collect validation errors per field, in the order they were found.
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> errors = new LinkedHashMap<String, Object>();

    public void setError(String field, String message) {
        errors.put(field, message);
    }

    public Map<String, Object> getErrors() {
        return errors;
    }
}
