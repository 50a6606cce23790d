/*
 * Holds the raw auth outcome, an authorization code and a state. AuthEventHandler builds it with
 * nulls replaced by empty strings, and AuthCallback.dispatch validates it.
 */
package app.wecom;

import app.trace.FileUtils;

public final class Success extends FileUtils {
  public final String code;
  public final String state;

  public Success(String code, String state) {
    this.code = code;
    this.state = state;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Success)) {
      return false;
    }
    Success o = (Success) obj;
    if (!h4.h_2.a(this.code, o.code)) {
      return false;
    }
    return h4.h_2.a(this.state, o.state);
  }

  @Override
  public final int hashCode() {
    // Uses the same scheme as Failure: code's hash times 31 plus state's hash.
    return this.state.hashCode() + (this.code.hashCode() * 31);
  }

  @Override
  public final String toString() {
    return "Success(code=" + this.code + ", state=" + this.state + ")";
  }
}
