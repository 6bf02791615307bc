/*
 * Ties a native object to the string identifier the remote side uses for it and to its class
 * model; all three are fixed at construction. The controller finds entries both by identifier and
 * by object identity.
 */
package com.bellemex.wisper.classrepresentation;

/**
 * A native object known to the remote side by its instance identifier.
 */
public class WisperInstanceModel {
    private final Object instance;
    private final String instanceIdentifier;
    private final WisperClassModel wisperClassModel;

    public WisperInstanceModel(Object instance, String instanceIdentifier, WisperClassModel wisperClassModel) {
        this.instance = instance;
        this.instanceIdentifier = instanceIdentifier;
        this.wisperClassModel = wisperClassModel;
    }

    public Object getInstance() {
        return instance;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public WisperClassModel getWisperClassModel() {
        return wisperClassModel;
    }
}
