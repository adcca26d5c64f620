/*
 * Carries one log message, its type and the level that was configured when it was logged, as built
 * by IVLogger.log.
 */
package com.lanvaria.IdentityVault;

class IVLoggingData {
    String message;
    Integer configuredLogLevel;
    IVLogType logType;

    IVLoggingData(String msg, IVLogType type, Integer logLevel) {
        message = msg;
        configuredLogLevel = logLevel;
        logType = type;
    }

    public String getMessage() {
        return message;
    }

    public IVLogType getLogType() {
        return logType;
    }

    public Integer getConfiguredLogLevel() {
        return configuredLogLevel;
    }
}
