/*
 * Writes debug log lines through the internal logger factory and describes that logging call as a
 * WisperClassModel named "Logger", whose one static method entry, "log", takes a string.
 */
package com.bellemex.adframework;

import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;

public class WisperLogger extends WisperObject {

    public static void log (String logString) {
        // Each message is prefixed with a fixed run of asterisks and logged at debug level under
        // this class's logger.
        LoggerFactory.getLogger(WisperLogger.class).debug("*************************"+logString);
    }

    public static WisperClassModel registerRpcClass () {
        WisperClassModel device = new WisperClassModel(WisperLogger.class,
                "Logger");

        WisperMethod logMethod = new WisperMethod("log", "log",
                WisperParameterType.STRING);
        device.addStaticMethod(logMethod);

        return device;
    }
}
