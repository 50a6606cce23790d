/*
 * Holds the connection settings for one ingress server: host name, port, user name, password, MTU
 * and salt. The first constructor requires all six values, each string non-null. The mask
 * constructor is what IngressConfigSerializer.deserialize calls, with one bit set per field it
 * read; the first four fields must be present, and MTU and salt fall back to 0 and "" when absent.
 * Those same defaults are what the serializer checks for when it decides whether to leave the
 * optional fields out. Equality, hashing and text form cover all six fields.
 */
package net.evmevik;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class IngressConfig {
    public static final IngressConfigCompanion Companion = new IngressConfigCompanion();
    public final String passWord;
    public final String salt;
    public final int mtu;
    public final int serverPort;
    public final String serverName;
    public final String userName;

    public IngressConfig(String serverName, int serverPort, String userName, String passWord, int mtu, String salt) {
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(userName, "username");
        Intrinsics.checkNotNullParameter(passWord, "password");
        Intrinsics.checkNotNullParameter(salt, "salt");
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.userName = userName;
        this.passWord = passWord;
        this.mtu = mtu;
        this.salt = salt;
    }

    // bits in mask mark which fields were read; the first four are required
    public IngressConfig(int mask, String serverName, int serverPort, String userName, String passWord, int mtu,
            String salt) {
        // The mask 15 covers bits 0 to 3, which are serverName, serverPort, userName and passWord
        // in descriptor order. For example, mask 47 (all six bits) passes this check, while mask 7
        // has no password bit and fails.
        if (15 != (mask & 15)) {
            PluginExceptionsKt.throwMissingFieldException(mask, 15, IngressConfigSerializer.descriptor);
            // The helper is meant to throw; throw null stops this path from falling through to the
            // assignments if it ever returns.
            throw null;
        }
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.userName = userName;
        this.passWord = passWord;
        // Bit 16 is the mtu element; without it mtu stays 0, the same value serialize treats as
        // unset.
        if ((mask & 16) == 0) {
            this.mtu = 0;
        } else {
            this.mtu = mtu;
        }

        // Bit 32 is the salt element; when it is absent the salt is the empty string, matching the
        // serializer's default check.
        if ((mask & 32) == 0) {
            this.salt = "";
        } else {
            this.salt = salt;
        }
    }

    public final String getServerName() {
        return this.serverName;
    }

    public final int getServerPort() {
        return this.serverPort;
    }

    @Override
    public final boolean equals(Object object) {
        IngressConfig ingressConfig = this;
        if (ingressConfig == object) {
            return true;
        } else if (!(object instanceof IngressConfig)) {
            return false;
        } else {
            IngressConfig ingressConfig2 = (IngressConfig) object;
            String serverName = ingressConfig2.serverName;
            if (!Intrinsics.areEqual(ingressConfig.serverName, serverName)) {
                return false;
            } else if (serverPort != ingressConfig2.serverPort) {
                return false;
            } else if (!Intrinsics.areEqual(userName, ingressConfig2.userName)) {
                return false;
            } else if (!Intrinsics.areEqual(passWord, ingressConfig2.passWord)) {
                return false;
            } else if (mtu != ingressConfig2.mtu) {
                return false;
            } else if (!Intrinsics.areEqual(salt, ingressConfig2.salt)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        int hash = serverName.hashCode();
        return salt.hashCode() + ((((hash * 31 + Integer.hashCode(serverPort)) * 31 + userName.hashCode()) * 31
                + passWord.hashCode()) * 31 + Integer.hashCode(mtu)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IngressConfig(serverName=");
        sb.append(serverName);
        sb.append(", serverPort=");
        sb.append(serverPort);
        sb.append(", username=");
        sb.append(userName);
        sb.append(", password=");
        sb.append(passWord);
        sb.append(", mtu=");
        sb.append(mtu);
        sb.append(", salt=");
        sb.append(salt);
        sb.append(")");
        return sb.toString();
    }
}
