/*
 * Singleton outcome ErrorClassifier returns for timeout codes and code-less input.
 */
package app.tunnel2;

public final class TimedOut extends ConfigurationInvalidCreator {
    public static final TimedOut instance = new TimedOut();
}
