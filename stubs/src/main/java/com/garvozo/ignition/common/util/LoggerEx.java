// Stand-in for the host platform's com.garvozo.ignition.common.util.LoggerEx (not in the repository).
package com.garvozo.ignition.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LoggerEx {

    private final Logger logger;
    private final Map<String, Object> mdc;

    private LoggerEx(Logger logger, Map<String, Object> mdc) {
        this.logger = logger;
        this.mdc = mdc;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Object> mdc = new LinkedHashMap<>();

        public Builder mdcContext(String key, Object value) {
            mdc.put(key, value);
            return this;
        }

        /** Key and value pairs: key1, value1, key2, value2, ... */
        public Builder mdcContext(Object... keysAndValues) {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                mdc.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
            }
            return this;
        }

        public LoggerEx build(String name) {
            return new LoggerEx(LoggerFactory.getLogger(name), mdc);
        }

        public LoggerEx build(String name, String subName) {
            return build(name + "." + subName);
        }

        public LoggerEx build(Class<?> clazz) {
            return build(clazz.getSimpleName());
        }
    }

    /** Puts a value into the logging context of the calling thread. */
    public void mdcPut(String key, String value) {
        MDC.put(key, value);
    }

    public void mdcRemove(String key) {
        MDC.remove(key);
    }

    public String getName() {
        return logger.getName();
    }

    public LoggerEx createSubLogger(String name) {
        return new LoggerEx(LoggerFactory.getLogger(logger.getName() + "." + name), mdc);
    }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }

    private interface Sink {
        void log(String message, Throwable t);
    }

    private void log(Sink sink, String message, Throwable t) {
        if (mdc.isEmpty()) {
            sink.log(message, t);
            return;
        }
        mdc.forEach((k, v) -> MDC.put(k, String.valueOf(v)));
        try {
            sink.log(message, t);
        } finally {
            mdc.keySet().forEach(MDC::remove);
        }
    }

    /** Formats like String.format; a Throwable as the last argument is logged as the cause. */
    private void logf(Sink sink, boolean enabled, String format, Object... args) {
        if (!enabled) {
            return;
        }
        Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
            ? (Throwable) args[args.length - 1] : null;
        String message;
        try {
            message = args == null || args.length == 0 ? format : String.format(format, args);
        } catch (RuntimeException e) {
            message = format;
        }
        log(sink, message, t);
    }

    public void trace(String message) { log(logger::trace, message, null); }
    public void trace(String message, Throwable t) { log(logger::trace, message, t); }
    public void tracef(String format, Object... args) { logf(logger::trace, logger.isTraceEnabled(), format, args); }

    public void debug(String message) { log(logger::debug, message, null); }
    public void debug(String message, Throwable t) { log(logger::debug, message, t); }
    public void debugf(String format, Object... args) { logf(logger::debug, logger.isDebugEnabled(), format, args); }

    public void info(String message) { log(logger::info, message, null); }
    public void info(String message, Throwable t) { log(logger::info, message, t); }
    public void infof(String format, Object... args) { logf(logger::info, logger.isInfoEnabled(), format, args); }

    public void warn(String message) { log(logger::warn, message, null); }
    public void warn(String message, Throwable t) { log(logger::warn, message, t); }
    public void warnf(String format, Object... args) { logf(logger::warn, logger.isWarnEnabled(), format, args); }

    public void error(String message) { log(logger::error, message, null); }
    public void error(String message, Throwable t) { log(logger::error, message, t); }
    public void errorf(String format, Object... args) { logf(logger::error, logger.isErrorEnabled(), format, args); }

    public void fatal(String message) { error(message); }
}
