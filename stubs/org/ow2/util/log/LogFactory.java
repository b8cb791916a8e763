// Stand-in for the maker's logging utility: only what this module calls, handed on to java.util.logging.
package org.ow2.util.log;

import java.util.logging.Logger;

/**
 * Gives the {@link Log} of a class.
 */
public final class LogFactory {

    /**
     * Utility class.
     */
    private LogFactory() {
    }

    /**
     * @param clazz the class that logs
     * @return its logger
     */
    public static Log getLog(final Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
