/* Stand-in for the Scanbot SDK's LoggerProvider (outside code, not served by any registry). */
package net.syvodor.snap.util.log;

public class LoggerProvider {

    private static final Logger LOGGER = new Logger();

    private LoggerProvider() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
