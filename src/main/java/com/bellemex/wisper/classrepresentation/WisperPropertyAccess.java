package com.bellemex.wisper.classrepresentation;

/**
 * Whether the remote side may write a property.
 */
public enum WisperPropertyAccess {
    READ_ONLY, READ_WRITE
}
