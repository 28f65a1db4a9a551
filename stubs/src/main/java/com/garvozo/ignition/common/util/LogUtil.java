// Stand-in for the host platform's com.garvozo.ignition.common.util.LogUtil (not in the repository).
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;

public class LogUtil {

    private static final long ONE_MINUTE_NANOS = TimeUnit.MINUTES.toNanos(1);
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    public static LoggerEx getModuleLogger(String moduleName, String loggerName) {
        return LoggerEx.newBuilder().build(getModuleLoggerName(moduleName, loggerName));
    }

    public static void logOncePerMinute(LoggerEx log, Level level, String message) {
        logOncePerMinute(log, level, null, message, null);
    }

    public static void logOncePerMinute(LoggerEx log, Level level, String message, Throwable t) {
        logOncePerMinute(log, level, null, message, t);
    }

    /**
     * Logs at {@code level} the first time a message is seen in a minute; repeats within the minute go to
     * {@code otherwise}, or are dropped when it is null.
     */
    public static void logOncePerMinute(LoggerEx log, Level level, Level otherwise, String message, Throwable t) {
        long now = System.nanoTime();
        String key = log.getName() + "|" + message;
        Long last = LAST_LOGGED.get(key);
        if (last == null || now - last >= ONE_MINUTE_NANOS) {
            LAST_LOGGED.put(key, now);
            log(log, level, message, t);
        } else if (otherwise != null) {
            log(log, otherwise, message, t);
        }
    }

    private static void log(LoggerEx log, Level level, String message, Throwable t) {
        int l = level.toInt();
        if (l >= Level.ERROR_INT) {
            log.error(message, t);
        } else if (l >= Level.WARN_INT) {
            log.warn(message, t);
        } else if (l >= Level.INFO_INT) {
            log.info(message, t);
        } else if (l >= Level.DEBUG_INT) {
            log.debug(message, t);
        } else {
            log.trace(message, t);
        }
    }

    public static String getModuleLoggerName(String moduleName, String loggerName) {
        return moduleName + "." + loggerName;
    }

    public static LoggerEx getLogger(String name) {
        return LoggerEx.newBuilder().build(name);
    }
}
