/*
 * Stand-in for the maker's logging library, which no registry serves: only the calls this project
 * makes, handed on to log4j-api.
 */
package com.jalvivia.log.interfaces;

/**
 * Logger with "{}" placeholders; a trailing Throwable among the arguments is logged with its stack.
 */
public interface Log {

    /**
     * Logs at debug level.
     */
    void debug(String format, Object... args);

    /**
     * Logs at info level.
     */
    void info(String format, Object... args);

    /**
     * Logs at error level.
     */
    void error(String format, Object... args);
}
