/*
 * Two severity markers, Warning and Fatal, told apart only by reference identity.
 */
package app.tunnel;

public final class ErrorLevel {
    public static final ErrorLevel Warning = new ErrorLevel();
    public static final ErrorLevel Fatal = new ErrorLevel();
}
