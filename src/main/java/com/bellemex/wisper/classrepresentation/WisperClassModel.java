/*
 * Keeps three maps keyed by each member's map name; the add methods fill them, and the controller
 * reads them when it routes a call or a property write. Adding a member under a name already
 * present replaces the earlier one. Each getter returns null for an unknown name, which the
 * controller turns into a method-not-found error or an ignored event.
 */
package com.bellemex.wisper.classrepresentation;

import java.util.HashMap;
import java.util.Map;

/**
 * What the remote side may use of a Java class, under the class's map name: static methods
 * ("mapName.method"), instance methods ("mapName:method"; "~" replaces the default construction)
 * and properties.
 */
public class WisperClassModel {
    private final Class<?> classRef;
    private final String mapName;
    private final Map<String, WisperMethod> staticMethods = new HashMap<>();
    private final Map<String, WisperMethod> instanceMethods = new HashMap<>();
    private final Map<String, WisperProperty> properties = new HashMap<>();

    public WisperClassModel(Class<?> classRef, String mapName) {
        this.classRef = classRef;
        this.mapName = mapName;
    }

    public void addStaticMethod(WisperMethod method) {
        staticMethods.put(method.getMapName(), method);
    }

    public void addInstanceMethod(WisperMethod method) {
        instanceMethods.put(method.getMapName(), method);
    }

    public void addProperty(WisperProperty property) {
        properties.put(property.getMapName(), property);
    }

    public Class<?> getClassRef() {
        return classRef;
    }

    public String getMapName() {
        return mapName;
    }

    public WisperMethod getStaticMethod(String mapName) {
        return staticMethods.get(mapName);
    }

    public WisperMethod getInstanceMethod(String mapName) {
        return instanceMethods.get(mapName);
    }

    public WisperProperty getProperty(String mapName) {
        return properties.get(mapName);
    }
}
