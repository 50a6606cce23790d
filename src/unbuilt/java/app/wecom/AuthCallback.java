/*
 * Turns a WeCom sign-in outcome into the reply to a pending Flutter MethodChannel call. dispatch()
 * maps a Success, Cancelled or Failed input to a SuccessMap of code and state or to a Failure with
 * an error code. complete() cancels any scheduled timeout, then answers and clears pendingResult.
 * The constructor registers this object as the manager's callback.
 */
package app.wecom;

import android.os.Handler;

import app.keepalive.TaggedHolder;

import app.trace.FileUtils;

import io.flutter.plugin.common.MethodChannel;

import kotlin.NoWhenBranchMatchedException;

public final class AuthCallback {
  public final WeComManager manager;
  public final long timeoutMillis = 60000L;
  public final TaggedHolder handlerHolder;
  public MethodChannel.Result pendingResult;
  public TimeoutTask timeout;

  public AuthCallback(WeComManager manager) {
    TaggedHolder holder = new TaggedHolder(10);
    this.manager = manager;
    this.handlerHolder = holder;
    manager.callback = this;
  }

  public final void dispatch(FileUtils result) {
    if (result instanceof Success) {
      String codeString = ((Success) result).code;
      String stateValue = ((Success) result).state;
      String expectedState = manager.state;
      // An empty code fails even when the SDK reported errCode 0; AuthEventHandler turns a null
      // code into this empty string.
      if (codeString.length() == 0) {
        complete(new Failure("wecom_code_missing", "WeCom returned no authorization code"));
      } else if (expectedState != null
          && expectedState.length() != 0
          && !expectedState.equals(stateValue)) {
        complete(new Failure("wecom_auth_failed", "WeCom returned an unexpected state"));
      } else {
        complete(new SuccessMap(u3.t_2.h0(new t3.f_2("code", codeString), new t3.f_2("state", stateValue))));
      }
    } else if (result instanceof Cancelled) {
      complete(new Failure("wecom_user_cancelled", "WeCom sign-in was cancelled"));
    } else {
      // Any other result subclass throws, which keeps the branches exhaustive.
      if (!(result instanceof Failed)) {
        throw new NoWhenBranchMatchedException();
      }
      complete(new Failure("wecom_auth_failed", ((Failed) result).reason));
    }
  }

  public final void complete(FileUtils result) {
    TimeoutTask timeoutTask = timeout;
    // The timeout runnable is unscheduled from its Handler first, so it cannot fire after a result
    // has been delivered.
    if (timeoutTask != null) {
      final Handler handler = (Handler) timeoutTask.handlerHolder.value;
      final Runnable runnable = timeoutTask.timeoutRunnable;
      handler.removeCallbacks(runnable);
    }
    timeout = null;
    
    MethodChannel.Result pending = pendingResult;
    // pendingResult is cleared before answering, so a second complete() call returns here and the
    // pending call is answered once.
    if (pending == null) return;
    pendingResult = null;
    if (result instanceof SuccessMap) {
      pending.success(((SuccessMap) result).map);
    } else {
      if (!(result instanceof Failure)) {
        throw new NoWhenBranchMatchedException();
      }
      // The error details argument passed here is always null.
      pending.error(((Failure) result).code, ((Failure) result).message, null);
    }
  }
}
