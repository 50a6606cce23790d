/*
 * Holds the error reply for Flutter: a machine-readable code and a human message, which
 * AuthCallback.complete passes to MethodChannel.Result.error.
 */
package app.wecom;

import app.trace.FileUtils;

public final class Failure extends FileUtils {
  public final String code;
  public final String message;

  public Failure(String code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Failure)) {
      return false;
    }
    Failure failure = (Failure) obj;
    if (!h4.h_2.a(this.code, failure.code)) {
      return false;
    }
    return h4.h_2.a(this.message, failure.message);
  }

  @Override
  public final int hashCode() {
    // The hash is code's hash times 31 plus message's hash; both fields must be non-null or this
    // throws.
    return this.message.hashCode() + (this.code.hashCode() * 31);
  }

  @Override
  public final String toString() {
    return "Failure(code=" + this.code + ", message=" + this.message + ")";
  }
}
