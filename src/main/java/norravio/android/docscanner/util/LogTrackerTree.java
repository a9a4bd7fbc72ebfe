/*
 * Acts as a Timber tree that sends debug, info, warning and error messages to log4j loggers named
 * after the tag. Before that, it configures log4j to write to a size-limited rolling file and to
 * logcat. Only one instance exists: the first getInstance call fixes the log file, and later calls
 * ignore their argument. Assert and verbose messages are accepted and dropped.
 */
package norravio.android.docscanner.util;

import android.support.annotation.NonNull;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Logger;

import timber.log.Timber;

public class LogTrackerTree extends Timber.Tree {
    /**
     * Set once by the first getInstance call; after that, every caller gets this same tree
     * whatever file they pass.
     */
    private static LogTrackerTree sInstance;

    private LogConfigurator mLogConfigurator;

    private LogTrackerTree(File logFile) {
        mLogConfigurator = new LogConfigurator();
        // The pattern prints the date, the logger name (the Timber tag), the level and the
        // message. The file rolls at 1024 * 1024 = 1,048,576 bytes and keeps up to 5 backups; the
        // long cast makes the product a long.
        configure(logFile.getAbsolutePath(), "%d - [%c] - %p : %m%n", 5, (long) 1024 * 1024);
    }

    public static LogTrackerTree getInstance(File logFile) {
        if (sInstance == null) {
            synchronized (LogTrackerTree.class) {
                if (sInstance == null) {
                    sInstance = new LogTrackerTree(logFile);
                }
            }
        }

        return sInstance;
    }

    private void configure(String fileName, String filePattern, int maxBackupSize, long maxFileSize) {
        mLogConfigurator.setFileName(fileName);
        mLogConfigurator.setMaxFileSize(maxFileSize);
        mLogConfigurator.setFilePattern(filePattern);
        mLogConfigurator.setMaxBackupSize(maxBackupSize);
        mLogConfigurator.setUseLogCatAppender(true);
        // configure() applies the settings to log4j, so every setter above has to run before it.
        mLogConfigurator.configure();


    }

    @Override
    protected void log(int priority, String tag, @NonNull String message, Throwable t) {
        // Any priority outside the six android.util.Log levels throws IllegalStateException rather
        // than being dropped quietly.
        switch (priority) {
            case android.util.Log.DEBUG:
                logDebug(tag, message, t);
                break;

            case android.util.Log.INFO:
                logInfo(tag, message, t);
                break;

            case android.util.Log.WARN:
                logWarning(tag, message, t);
                break;

            case android.util.Log.ERROR:
                logError(tag, message, t);
                break;

            case android.util.Log.ASSERT:
                logAssert();
                break;

            case android.util.Log.VERBOSE:
                logVerbose();
                break;

            default:
                throw new IllegalStateException("Invalid priority: " + priority);
        }
    }

    private void logDebug(String tag, String message, Throwable t) {
        // Each call looks up the log4j logger by tag, so all messages sharing a tag go to the same
        // logger.
        Logger logger = Logger.getLogger(tag);
        logger.debug(message, t);
    }

    private void logInfo(String tag, String message, Throwable t) {
        Logger logger = Logger.getLogger(tag);
        logger.info(message, t);
    }

    private void logWarning(String tag, String message, Throwable t) {
        Logger logger = Logger.getLogger(tag);
        logger.warn(message, t);
    }

    private void logError(String tag, String message, Throwable t) {
        Logger logger = Logger.getLogger(tag);
        logger.error(message, t);
    }

    private void logAssert() {

    }

    private void logVerbose() {

    }
}
