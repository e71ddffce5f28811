/*
 * Receives errors, messages with details, and info text for recording.
 */
package app.listeners;

public interface LogSink {
    void logError(Throwable t);
    void logMessage(String message, String details);
    void logInfo(String details);
}
