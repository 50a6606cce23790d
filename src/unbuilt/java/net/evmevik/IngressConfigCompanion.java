package net.evmevik;

import core.Serializer;

public final class IngressConfigCompanion {
    public final Serializer serializer() {
        return IngressConfigSerializer.instance;
    }
}
