/*
 * One row of a Table: its key and named String or long values.
 */
package de.galvedor.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Values live in a Gson JsonObject, so each column holds whichever String or long was written last
 * under its name.
 */
public final class Row {

    private final String key;
    /**
     * Package-private so Table can store and wrap the JSON object directly; the constructor keeps
     * the given object, not a copy.
     */
    final JsonObject values;

    Row(String key, JsonObject values) {
        this.key = key;
        this.values = values;
    }

    public static Row of(String key) {
        return new Row(key, new JsonObject());
    }

    /**
     * Both with overloads set or replace the column in place and return this, so calls chain as in
     * Row.of("a").with("time", 1L).
     */
    public Row with(String column, String value) {
        values.addProperty(column, value);
        return this;
    }

    public Row with(String column, long value) {
        values.addProperty(column, value);
        return this;
    }

    public String key() {
        return key;
    }

    /**
     * An absent column or a JSON null gives fallback; a column stored as a long reads back here as
     * its digits.
     */
    public String getString(String column, String fallback) {
        JsonElement value = values.get(column);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    public long getLong(String column, long fallback) {
        JsonElement value = values.get(column);
        return value == null || value.isJsonNull() ? fallback : value.getAsLong();
    }
}
