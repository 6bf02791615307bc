package com.bellemex.wisper.classrepresentation;

/**
 * A method of an RPC class: either a call block, or the public Java method of the given name and
 * parameter count, called with the remote parameters checked against the parameter types.
 */
public class WisperMethod {
    private final String mapName;
    private final String javaMethodName;
    private final WisperParameterType[] parameterTypes;
    private CallBlock callBlock;

    public WisperMethod(String mapName, String javaMethodName, WisperParameterType... parameterTypes) {
        this.mapName = mapName;
        this.javaMethodName = javaMethodName;
        this.parameterTypes = parameterTypes;
    }

    public WisperMethod(String mapName, CallBlock callBlock) {
        this(mapName, (String) null);
        this.callBlock = callBlock;
    }

    /**
     * A call block set here answers the method in place of the Java method.
     */
    public void setCallBlock(CallBlock callBlock) {
        this.callBlock = callBlock;
    }

    public CallBlock getCallBlock() {
        return callBlock;
    }

    public String getMapName() {
        return mapName;
    }

    public String getJavaMethodName() {
        return javaMethodName;
    }

    public WisperParameterType[] getParameterTypes() {
        return parameterTypes;
    }
}
