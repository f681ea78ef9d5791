package com.melrarex.commander.toolsets.common;

/**
 * A property of the board: key and value.
 */
public class PropertyEntry {

    public String key;

    public String value;

    /**
     * Key and value are stored as given, nulls included.
     */
    public PropertyEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
