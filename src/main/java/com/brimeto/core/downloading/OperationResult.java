/*
 * Holds one successful response: the request's name and its parsed JSON body, with setters that
 * return the same instance so both fields can be set in one chained expression.
 */
package com.brimeto.core.downloading;

import com.google.gson.JsonElement;

public class OperationResult {

    private JsonElement data;
    private String name;

    public OperationResult setData(JsonElement data) {
        this.data = data;
        return this;
    }

    public JsonElement getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public OperationResult setName(String name) {
        this.name = name;
        return this;
    }
}
