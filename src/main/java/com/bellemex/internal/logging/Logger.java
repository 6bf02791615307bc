/*
 * Adapts SLF4J's logging calls to Android's logcat, writing every message under one fixed tag with
 * a prefix naming the class, method and line that made the call. Each level method (trace, debug,
 * info, warn, error and the extra wtf) passes its level, pattern and arguments to
 * prepareMessageAndLog. That method drops the call unless logging is enabled and the level reaches
 * the threshold, fills {} placeholders through SLF4J's MessageFormatter, and routes the text to
 * the matching android.util.Log method. The caller is found by scanning a freshly captured stack
 * trace for the first frame whose class matches the logger's name. The threshold and enabled flag
 * are per-instance state changed by setLogLevel, enable and disable, and markers are ignored
 * through MarkerIgnoringBase.
 */
package com.bellemex.internal.logging;

import android.util.Log;

import java.util.regex.Pattern;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class Logger extends MarkerIgnoringBase {

    /**
     * Starts at TRACE, the lowest priority, so every level is written until setLogLevel raises the
     * threshold or disable is called.
     */
    public Logger(String name) {
        this(name, LogLevel.TRACE);
    }

    public Logger(String name, LogLevel logLevel) {
        this.name = name;
        // The name is matched literally, optionally followed by one or more '$' and any
        // suffix, so nested and anonymous classes also count as the caller. Example: "com.a.View"
        // matches "com.a.View" and "com.a.View$1".
        classNamePattern = Pattern.compile(Pattern.quote(name) + "(\\$+.*)?");
        currentLoggingLevel = logLevel;
    }

    /**
     * Shared by every instance, so the logger name shows only inside the bracketed prefix, never
     * as the logcat tag.
     */
    private static final String LOG_TAG = "BELLEMEX SDK";
    private static final StackTraceElement NOT_FOUND =
            new StackTraceElement("", "", "", 0);
    private static final String NO_MESSAGE = "";
    /**
     * Minimum level that is written, compared by Android priority in isLevelEnabled.
     */
    private LogLevel currentLoggingLevel;
    /**
     * When false, every level is dropped whatever the threshold, and every is*Enabled method
     * returns false.
     */
    private boolean loggingEnabled = true;

    private final Pattern classNamePattern;

    private StackTraceElement determineCaller() {
        // Constructing the exception records the current stack, innermost frame first; it is never
        // thrown.
        Throwable throwable = new IllegalStateException();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (classNamePattern.matcher(stackTraceElement.getClassName()).matches()) {
                // Because frames run from innermost outward, the first match is the most recent
                // frame of the named class or one of its $-suffixed nested classes, normally the
                // method that called the logger.
                return stackTraceElement; /* first occurrence */
            }
        }
        return NOT_FOUND;
    }

    private String formattedMessage(String message) {
        StackTraceElement caller = determineCaller();
        String formatted = '[' +
                getClassNameOnly(caller.getClassName()) +
                ':' +
                caller.getMethodName() +
                ':' +
                caller.getLineNumber() +
                "] " +
                message;
        return formatted;
    }

    private static String getClassNameOnly(String className) {
        // Keeps only the text after the last period, so "com.a.View" becomes "View"; a name
        // without a period comes back unchanged.
        int period = className.lastIndexOf('.');
        if (period != -1) {
            className = className.substring(period + 1);
        }
        return className;
    }

    private boolean isLevelEnabled(LogLevel logLevel) {
        // Android priorities rise with severity (VERBOSE 2 up to ASSERT 7); with a WARN threshold
        // (5), INFO (4) is dropped and ERROR (6) passes.
        return loggingEnabled && (logLevel.androidLogLevel() >= currentLoggingLevel.androidLogLevel());
    }

    /**
     * Like the other logAndroid* helpers, it calls the two-argument Log overload when no throwable
     * was extracted and the three-argument one otherwise, building the caller prefix only once it
     * is about to write.
     */
    private void logAndroidDebug(String message, Throwable tw) {
        if (tw == null) {
            Log.d(LOG_TAG, formattedMessage(message));
        } else {
            Log.d(LOG_TAG, formattedMessage(message), tw);
        }
    }

    private void logAndroidError(String message, Throwable tw) {
        if (tw == null) {
            Log.e(LOG_TAG, formattedMessage(message));
        } else {
            Log.e(LOG_TAG, formattedMessage(message), tw);
        }
    }

    private void logAndroidInfo(String message, Throwable tw) {
        if (tw == null) {
            Log.i(LOG_TAG, formattedMessage(message));
        } else {
            Log.i(LOG_TAG, formattedMessage(message), tw);
        }
    }

    private void logAndroidVerbose(String message, Throwable tw) {
        if (tw == null) {
            Log.v(LOG_TAG, formattedMessage(message));
        } else {
            Log.v(LOG_TAG, formattedMessage(message), tw);
        }
    }

    private void logAndroidWarning(String message, Throwable tw) {
        if (tw == null) {
            Log.w(LOG_TAG, formattedMessage(message));
        } else {
            Log.w(LOG_TAG, formattedMessage(message), tw);
        }
    }

    /**
     * WTF maps to Log.ASSERT, the highest priority, so it passes any threshold while logging is
     * enabled.
     */
    private void logAndroidWtf(String message, Throwable tw) {
        if (tw == null) {
            Log.wtf(LOG_TAG, formattedMessage(message));
        } else {
            Log.wtf(LOG_TAG, formattedMessage(message), tw);
        }
    }

    private void prepareMessageAndLog(LogLevel logLevel, String message,
                                      Object... parameters) {
        // Checking the level first skips both the formatting and the stack walk for dropped calls.
        if (isLevelEnabled(logLevel)) {
            FormattingTuple tuple;
            // Without parameters the text is used as is, so a literal "{}" stays; otherwise each
            // {} is filled in order, e.g. ("x={} y={}", 1, 2) gives "x=1 y=2", and a trailing
            // Throwable with no placeholder left becomes the tuple's throwable.
            if (parameters.length > 0) {
                tuple = MessageFormatter.arrayFormat(message, parameters);
            } else {
                tuple = new FormattingTuple(message);
            }

            message = tuple.getMessage();
            // Null unless MessageFormatter took a Throwable from the arguments; this is how
            // debug(message, tw) and its siblings get the stack trace written.
            Throwable tw = tuple.getThrowable();

            // Each of the six LogLevel constants has a case, so every enabled call reaches a Log
            // method.
            switch (logLevel) {
                case ERROR:
                    logAndroidError(message, tw);
                    break;
                case WARN:
                    logAndroidWarning(message, tw);
                    break;
                case INFO:
                    logAndroidInfo(message, tw);
                    break;
                case DEBUG:
                    logAndroidDebug(message, tw);
                    break;
                case TRACE:
                    logAndroidVerbose(message, tw);
                    break;
                case WTF:
                    logAndroidWtf(message, tw);
                    break;
            }
        }
    }

    @Override
    public void debug(String message) {
        prepareMessageAndLog(LogLevel.DEBUG, message);
    }

    @Override
    public void debug(String format, Object argument) {
        prepareMessageAndLog(LogLevel.DEBUG, format, argument);
    }

    @Override
    public void debug(String format, Object argument1, Object argument2) {
        prepareMessageAndLog(LogLevel.DEBUG, format, argument1, argument2);
    }

    @Override
    public void debug(String message, Throwable tw) {
        // The throwable travels as a one-element parameter array; with no {} in the message, the
        // formatter leaves the text unchanged and returns tw separately.
        prepareMessageAndLog(LogLevel.DEBUG, message, tw);
    }

    @Override
    public void debug(String format, Object... message) {
        prepareMessageAndLog(LogLevel.DEBUG, format, message);
    }

    /**
     * Disables logging completely.
     */
    public void disable() {
        // Leaves currentLoggingLevel as it was, so enable restores the earlier threshold.
        loggingEnabled = false;
    }

    /**
     * Enables logging.
     */
    public void enable() {
        loggingEnabled = true;
    }

    @Override
    public void error(String message) {
        prepareMessageAndLog(LogLevel.ERROR, message);
    }

    @Override
    public void error(String format, Object argument) {
        prepareMessageAndLog(LogLevel.ERROR, format, argument);
    }

    @Override
    public void error(String format, Object argument1, Object argument2) {
        prepareMessageAndLog(LogLevel.ERROR, format, argument1, argument2);
    }

    @Override
    public void error(String format, Throwable tw) {
        prepareMessageAndLog(LogLevel.ERROR, format, tw);
    }

    @Override
    public void error(String format, Object... message) {
        prepareMessageAndLog(LogLevel.ERROR, format, message);
    }

    @Override
    public void info(String message) {
        prepareMessageAndLog(LogLevel.INFO, message);
    }

    @Override
    public void info(String format, Object argument) {
        prepareMessageAndLog(LogLevel.INFO, format, argument);
    }

    @Override
    public void info(String format, Object argument1, Object argument2) {
        prepareMessageAndLog(LogLevel.INFO, format, argument1, argument2);
    }

    @Override
    public void info(String format, Throwable tw) {
        prepareMessageAndLog(LogLevel.INFO, format, tw);
    }

    @Override
    public void info(String format, Object... message) {
        prepareMessageAndLog(LogLevel.INFO, format, message);
    }

    @Override
    public boolean isDebugEnabled() {
        return isLevelEnabled(LogLevel.DEBUG);
    }

    @Override
    public boolean isErrorEnabled() {
        return isLevelEnabled(LogLevel.ERROR);
    }

    @Override
    public boolean isInfoEnabled() {
        return isLevelEnabled(LogLevel.INFO);
    }

    @Override
    public boolean isTraceEnabled() {
        return isLevelEnabled(LogLevel.TRACE);
    }

    @Override
    public boolean isWarnEnabled() {
        return isLevelEnabled(LogLevel.WARN);
    }

    public boolean isWtfEnabled() {
        return isLevelEnabled(LogLevel.WTF);
    }

    public void setLogLevel(LogLevel logLevel) {
        // Takes effect from the next call and does not touch the enabled flag.
        currentLoggingLevel = logLevel;
    }

    @Override
    public void trace(String message) {
        prepareMessageAndLog(LogLevel.TRACE, message);
    }

    @Override
    public void trace(String format, Object argument) {
        prepareMessageAndLog(LogLevel.TRACE, format, argument);
    }

    @Override
    public void trace(String format, Object argument1, Object argument2) {
        prepareMessageAndLog(LogLevel.TRACE, format, argument1, argument2);
    }

    @Override
    public void trace(String format, Throwable tw) {
        prepareMessageAndLog(LogLevel.TRACE, format, tw);
    }

    @Override
    public void trace(String format, Object... message) {
        prepareMessageAndLog(LogLevel.TRACE, format, message);
    }

    @Override
    public void warn(String message) {
        prepareMessageAndLog(LogLevel.WARN, message);
    }

    @Override
    public void warn(String format, Object argument) {
        prepareMessageAndLog(LogLevel.WARN, format, argument);
    }

    @Override
    public void warn(String format, Object argument1, Object argument2) {
        prepareMessageAndLog(LogLevel.WARN, format, argument1, argument2);
    }

    @Override
    public void warn(String format, Throwable tw) {
        prepareMessageAndLog(LogLevel.WARN, format, tw);
    }

    @Override
    public void warn(String format, Object... message) {
        prepareMessageAndLog(LogLevel.WARN, format, message);
    }

    /**
     * Writes at WTF, which prepareMessageAndLog routes to Log.wtf.
     */
    public void wtf(String message) {
        prepareMessageAndLog(LogLevel.WTF, message);
    }

    public void wtf(String format, Object argument) {
        prepareMessageAndLog(LogLevel.WTF, format, argument);
    }

    public void wtf(String format, Object argument1, Object argument2) {
        prepareMessageAndLog(LogLevel.WTF, format, argument1, argument2);
    }

    public void wtf(String format, Throwable tw) {
        prepareMessageAndLog(LogLevel.WTF, format, tw);
    }

    public void wtf(String format, Object... argArray) {
        prepareMessageAndLog(LogLevel.WTF, format, argArray);
    }

    /**
     * Constants are listed in rising Android priority, but comparisons use androidLogLevel rather
     * than ordinal order.
     */
    private enum LogLevel {
        // Android isn't very consistent here: Log.v, Log.d etc, but
        // Log.isLoggable(LOG_TAG, Log.ERROR)
        TRACE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        WTF(Log.ASSERT);

        private final int androidLevel;

        LogLevel(int androidLevel) {
            this.androidLevel = androidLevel;
        }

        public int androidLogLevel() {
            return androidLevel;
        }
    }
}
