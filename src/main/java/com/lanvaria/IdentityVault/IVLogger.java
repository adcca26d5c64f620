/*
 * Sends each message, together with the current level, to one static callback; log does no
 * filtering itself and requires setCallbackForLogging to be called first.
 */
package com.lanvaria.IdentityVault;

import androidx.arch.core.util.Function;

public class IVLogger {
    private static Function<IVLoggingData, Void> callbackForLogging;
    /**
     * Stays at 0 until setLoggingLevel is called.
     */
    private static Integer loggingLevel = 0;
    public static void setCallbackForLogging(Function<IVLoggingData, Void> callback) {
        callbackForLogging = callback;
    }
    public static void setLoggingLevel(Integer newLoggingLevel) {
        loggingLevel = newLoggingLevel;
    }

    public static void log(String message, IVLogType logType) {
        IVLoggingData loggingData = new IVLoggingData(message, logType, loggingLevel);
        callbackForLogging.apply(loggingData);
    }
}
