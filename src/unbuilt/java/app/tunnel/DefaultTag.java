/*
 * Exposes one shared HeaderParser subclass instance with no fields or overrides of its own.
 */
package app.tunnel;

import owner.HeaderParser;

public final class DefaultTag extends HeaderParser {
    public static final DefaultTag INSTANCE = new DefaultTag();
}
