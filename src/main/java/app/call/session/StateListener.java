/*
 * Callbacks for readiness, closing, and progress reports that carry a conversation id and a file
 * size.
 */
package app.call.session;

public interface StateListener {
    void onReady();
    void onClosed();
    void onProgress(String convId, long fileSize);
}
