/*
 * Stand-in for the maker's logging library, which no registry serves: only the calls this project
 * makes, handed on to log4j-api.
 */
package com.jalvivia.log.factory;

import com.jalvivia.log.interfaces.Log;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogFactory {

    /**
     * Returns a Log named after the given class.
     */
    public static Log getLog(Class<?> clazz) {
        Logger logger = LogManager.getLogger(clazz);
        return new Log() {
            public void debug(String format, Object... args) {
                logger.debug(format, args);
            }

            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            public void error(String format, Object... args) {
                logger.error(format, args);
            }
        };
    }
}
