/*
 * Gives callers the shared IngressConfig serializer instance.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;


public final class IngressConfigCompanion {
    public final KSerializer serializer() {
        return IngressConfigSerializer.instance;
    }
}
