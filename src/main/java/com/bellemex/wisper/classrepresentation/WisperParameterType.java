package com.bellemex.wisper.classrepresentation;

/**
 * Expected JSON type of a parameter or property value. INSTANCE is an instance identifier that
 * is passed on as the instance object itself.
 */
public enum WisperParameterType {
    STRING, NUMBER, BOOLEAN, HASHMAP, ARRAY, INSTANCE
}
