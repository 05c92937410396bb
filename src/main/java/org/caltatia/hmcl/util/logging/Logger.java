package org.caltatia.hmcl.util.logging;

/**
 * Writes each record to standard error with its level.
 */
public final class Logger {
    public static final Logger LOG = new Logger();

    private Logger() {
    }

    public void info(String message) {
        System.err.println("[INFO] " + message);
    }

    public void warning(String message, Throwable thrown) {
        System.err.println("[WARNING] " + message);
        thrown.printStackTrace();
    }
}
