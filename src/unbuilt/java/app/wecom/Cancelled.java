/*
 * A stateless singleton that marks a cancelled WeCom sign-in; it has no fields to compare.
 */
package app.wecom;

import app.trace.FileUtils;

public final class Cancelled extends FileUtils {
  public static final Cancelled INSTANCE = new Cancelled();
}
