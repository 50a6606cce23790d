/*
 * Pairs a Handler holder with the runnable scheduled on it, so that AuthCallback.complete can
 * remove that runnable.
 */
package app.wecom;

import androidx.activity.d_2;

import app.keepalive.TaggedHolder;

public final class TimeoutTask {
  public final TaggedHolder handlerHolder;
  public final d_2 timeoutRunnable;

  public TimeoutTask(TaggedHolder handlerHolder, d_2 timeoutRunnable) {
    this.handlerHolder = handlerHolder;
    this.timeoutRunnable = timeoutRunnable;
  }
}
