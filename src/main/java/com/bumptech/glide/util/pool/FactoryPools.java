package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/** Provides factory methods for most common types of pools. */
public final class FactoryPools {
  /**
   * One shared instance serves every element type, which is sound only because reset ignores its
   * argument.
   */
  private static final Resetter<Object> NO_OP_RESETTER =
      new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
          // Do nothing.
        }
      };

  /** Creates a new {@link Pools.Pool} implementation that uses the given pool as a backing pool. */
  @NonNull
  private static <T extends Poolable> Pools.Pool<T> createPoolWithDefaultResetter(
      @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
    return createPool(pool, factory, FactoryPools.<T>getNoOpResetter());
  }

  /**
   * Creates a new {@link Pools.Pool} implementation that uses the given pool as a backing pool and
   * resets items with the given resetter when they are released.
   */
  @NonNull
  private static <T> Pools.Pool<T> createPool(
      @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
    return new ResettingPool<>(pool, factory, resetter);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> getNoOpResetter() {
    // This unchecked cast is safe only while NO_OP_RESETTER never reads or stores the object it is
    // given.
    return (Resetter<T>) NO_OP_RESETTER;
  }

  /**
   * Returns a new thread safe {@link Pools.Pool} that keeps at most {@code size} released items and
   * creates new ones when it is empty.
   *
   * @param factory Used to create new objects.
   */
  @NonNull
  public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, @NonNull Factory<T> factory) {
    return createPoolWithDefaultResetter(new Pools.SynchronizedPool<T>(size), factory);
  }

  /** Returns a thread safe pool of {@link List}s that keeps at most 20 released lists. */
  @NonNull
  public static <T> Pools.Pool<List<T>> threadSafeList() {
    // 20 is the default cap on released lists kept for reuse. Lists made beyond it are not pooled.
    return threadSafeListOfSize(20);
  }

  /** Returns a thread safe pool of {@link List}s that keeps at most {@code size} released lists. */
  @NonNull
  public static <T> Pools.Pool<List<T>> threadSafeListOfSize(int size) {
    return createPool(
        new Pools.SynchronizedPool<List<T>>(size),
        new Factory<List<T>>() {
          @NonNull
          @Override
          public List<T> create() {
            return new ArrayList<>();
          }
        },
        new Resetter<List<T>>() {
          @Override
          public void reset(@NonNull List<T> object) {
            // Clearing on release means acquire always hands out an empty list, and the pool keeps
            // no element reachable.
            object.clear();
          }
        });
  }

  /** Used to create new Objects. */
  public interface Factory<T> {
    T create();
  }

  /**  Used to reset Objects before they are returned to the cache. */
  public interface Resetter<T> {
    void reset(@NonNull T object);
  }

  /**
   * Implements {@link androidx.core.util.Pools.Pool} by creating new instances of type T with the
   * given {@link FactoryPools.Factory} if there are no available cached instances in the pool.
   */
  private static final class ResettingPool<T> implements Pools.Pool<T> {
    private final Pools.Pool<T> pool;
    private final Factory<T> factory;
    private final Resetter<T> resetter;

    ResettingPool(
        @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // The backing pool returns null when empty. A new object is then created, so size limits how
      // many objects are kept, not how many exist.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Fresh and reused objects are both marked live, so throwIfRecycled passes until the next
      // release.
      if (result instanceof FactoryPools.Poolable) {
        ((FactoryPools.Poolable) result).getStateVerifier().setRecycled(false /*isRecycled*/);
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T instance) {
      // The object is marked recycled before reset and before it goes to the backing pool. Use
      // after release then fails even when the pool is full and drops it.
      if (instance instanceof FactoryPools.Poolable) {
        ((FactoryPools.Poolable) instance).getStateVerifier().setRecycled(true /*isRecycled*/);
      }
      resetter.reset(instance);
      // This is false when the backing pool is full. The object has already been reset and marked
      // recycled, and is left to the garbage collector.
      return pool.release(instance);
    }
  }

  /**
   * An interface that can verify that an object that is pooled (and therefore may be reused) is not
   * currently in the pool (recycled).
   */
  public interface Poolable {
    @NonNull
    StateVerifier getStateVerifier();
  }
}
