// Stand-in for the maker's logging utility: only what this module calls, handed on to java.util.logging.
package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of one class.
 */
public class Log {

    /**
     * The logger that does the work.
     */
    private final Logger logger;

    /**
     * @param logger the logger to hand on to
     */
    Log(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs a debug message.
     *
     * @param message the message
     */
    public void debug(final Object message) {
        logger.log(Level.FINE, String.valueOf(message));
    }
}
