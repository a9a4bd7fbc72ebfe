/*
 * Hands out RxJava's shared schedulers from one lazily built instance. Code takes it as a
 * BaseSchedulerProvider, so tests can pass ImmediateSchedulerProvider in its place.
 */
package norravio.android.sdk.util.schedulers;

import android.support.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's schedulers: RxJava's computation and io pools, and the Android main thread.
 */
public class SchedulerProvider implements BaseSchedulerProvider {
  private static SchedulerProvider sInstance;

  private SchedulerProvider() {
  }

  /**
   * Synchronized, so two threads calling at the same time cannot each build an instance; every
   * later call returns the same object.
   */
  public static synchronized SchedulerProvider getInstance() {
    if (sInstance == null) {
      sInstance = new SchedulerProvider();
    }
    return sInstance;
  }

  @NonNull
  @Override
  public Scheduler computation() {
    return Schedulers.computation();
  }

  @NonNull
  @Override
  public Scheduler io() {
    return Schedulers.io();
  }

  @NonNull
  @Override
  public Scheduler ui() {
    // Work observed on ui is delivered through the Android main looper.
    return AndroidSchedulers.mainThread();
  }
}
