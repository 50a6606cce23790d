/*
 * Singleton outcome ErrorClassifier gives for other non-zero codes.
 */
package app.tunnel2;

public final class ErrorCode extends ConfigurationInvalidCreator {
    public static final ErrorCode instance = new ErrorCode();
}
