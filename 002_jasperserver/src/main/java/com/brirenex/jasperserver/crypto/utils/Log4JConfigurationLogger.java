/*
 * Adapts a log4j Logger to the ConfigurationLogger type used by commons-configuration. Each level
 * check and message is forwarded to the wrapped logger's method of the same level, and wrap is the
 * factory that builds the adapter.
 */
package com.brirenex.jasperserver.crypto.utils;

import org.apache.commons.configuration2.io.ConfigurationLogger;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Log4JConfigurationLogger extends ConfigurationLogger {


    /**
     * Target of every forwarded call; the enabled checks report this logger's own level settings.
     */
    private @NonNull Logger logger;

    public Log4JConfigurationLogger(final @NonNull Logger log) {
        logger = log;
    }

    public @NonNull boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public void debug(final @NonNull String msg)
    {
        logger.debug(msg);
    }

    public @NonNull boolean isInfoEnabled()
    {
        return logger.isInfoEnabled();
    }

    public void info(final @NonNull String msg)
    {
        logger.info(msg);
    }

    public void warn(final @NonNull String msg)
    {
        logger.warn(msg);
    }

    /**
     * The throwable is passed along so that log4j records its stack trace with the message.
     */
    public void warn(final @NonNull String msg, final @NonNull Throwable ex)
    {
        logger.warn(msg, ex);
    }

    public void error(final @NonNull String msg)
    {
        logger.error(msg);
    }

    public void error(final @NonNull String msg, final @NonNull Throwable ex)
    {
        logger.error(msg, ex);
    }

    public static @NonNull ConfigurationLogger wrap(final @NonNull Logger l)
    {
        return new Log4JConfigurationLogger(l);
    }


}
