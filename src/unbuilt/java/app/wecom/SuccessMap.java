/*
 * Holds the success reply for Flutter: the code and state map built in AuthCallback.dispatch,
 * which becomes the MethodChannel success value. Equality and hashing delegate to the map, so it
 * must be non-null.
 */
package app.wecom;

import app.trace.FileUtils;

import java.util.Map;

public final class SuccessMap extends FileUtils {
  public final Object map;

  public SuccessMap(Map map) {
    this.map = map;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SuccessMap)) {
      return false;
    }
    return this.map.equals(((SuccessMap) obj).map);
  }

  @Override
  public final int hashCode() {
    return this.map.hashCode();
  }

  @Override
  public final String toString() {
    return "SuccessMap(map=" + this.map + ")";
  }
}
