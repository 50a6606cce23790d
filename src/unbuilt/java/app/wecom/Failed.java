/*
 * Holds a free-text failure reason from AuthEventHandler. AuthCallback.dispatch reports it under
 * the error code wecom_auth_failed. Equality and hashing depend on reason alone, and hashCode
 * requires reason to be non-null.
 */
package app.wecom;

import androidx.activity.h_2;

import app.trace.FileUtils;

public final class Failed extends FileUtils {
  public final String reason;

  public Failed(String reason) {
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Failed)) {
      return false;
    }
    return h4.h_2.a(this.reason, ((Failed) obj).reason);
  }

  @Override
  public final int hashCode() {
    return this.reason.hashCode();
  }

  @Override
  public final String toString() {
    return h_2.n(new StringBuilder("Failed(reason="), this.reason, ")");
  }
}
