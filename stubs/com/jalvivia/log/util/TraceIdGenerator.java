/*
 * Stand-in for the maker's logging library, which no registry serves: only the calls this project
 * makes.
 */
package com.jalvivia.log.util;

import java.util.UUID;

public class TraceIdGenerator {

    /**
     * Returns a new unique trace id on each call.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
