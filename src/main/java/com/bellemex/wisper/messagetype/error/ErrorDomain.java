package com.bellemex.wisper.messagetype.error;

/**
 * Where an error arose: NATIVE in the native code that handled a call, RPC in the routing of a
 * message (unknown class or method, bad parameters, unreadable JSON).
 */
public enum ErrorDomain {
    NATIVE, RPC
}
