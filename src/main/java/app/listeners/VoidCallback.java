package app.listeners;

/**
 * A simple callback with no arguments and no return value.
 * Can be used as a lambda: () -> { ... }
 */
public interface VoidCallback {
    void run();
}
