package app.directory;

/**
 * Receives a single integer index through onIndexChanged.
 */
public interface IndexListener {
   void onIndexChanged(int index);
}
