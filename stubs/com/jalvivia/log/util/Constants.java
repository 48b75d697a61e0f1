/*
 * Stand-in for the maker's logging library, which no registry serves: only the calls this project
 * makes.
 */
package com.jalvivia.log.util;

public class Constants {

    /**
     * Key of the trace id, both as a message user property and in log4j's ThreadContext.
     */
    public static final String TRACE_ID = "traceId";
}
