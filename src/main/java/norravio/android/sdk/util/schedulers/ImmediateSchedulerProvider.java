/*
 * Test scheduler set: every method returns trampoline, so work passed to subscribeOn or observeOn
 * runs on the calling thread, queued after the current task, and blocking reads see results at
 * once.
 */
package norravio.android.sdk.util.schedulers;

import android.support.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs everything on the calling thread.
 */
public class ImmediateSchedulerProvider implements BaseSchedulerProvider {

  @NonNull
  @Override
  public Scheduler computation() {
    return Schedulers.trampoline();
  }

  @NonNull
  @Override
  public Scheduler io() {
    return Schedulers.trampoline();
  }

  @NonNull
  @Override
  public Scheduler ui() {
    return Schedulers.trampoline();
  }
}
