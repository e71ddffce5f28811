package com.bumptech.glide.util.pool;

import androidx.annotation.NonNull;

/**
 * Tracks whether a pooled object has been released back to its pool, so that use of a released
 * object can be detected.
 */
public abstract class StateVerifier {

  /** Returns a new instance of {@link StateVerifier} which verifies state. */
  @NonNull
  public static StateVerifier create() {
    return new DefaultStateVerifier();
  }

  /**
   * A private constructor limits subclasses to the nested classes in this file.
   */
  private StateVerifier() {
    // Do nothing.
  }

  /** Set the recycled state of the optionally poolable object this is tracking. */
  abstract void setRecycled(boolean isRecycled);

  /** Throws an {@link IllegalStateException} if the object has been recycled, else does nothing. */
  public abstract void throwIfRecycled();

  private static class DefaultStateVerifier extends StateVerifier {
    /**
     * volatile, so a release on one thread is seen by throwIfRecycled on another.
     */
    private volatile boolean isReleased;

    DefaultStateVerifier() {
      super();
    }

    @Override
    public void setRecycled(boolean isRecycled) {
      this.isReleased = isRecycled;
    }

    @Override
    public void throwIfRecycled() {
      if (isReleased) {
        throw new IllegalStateException("Already released");
      }
    }
  }
}
