/*
 * Holds a posture acknowledgement: a status string that defaults to "" and an optional UserNotice
 * that defaults to null, both set through the mask constructor. equals, hashCode and toString
 * cover both fields.
 */
package app.keepalive2;

/**
 * Posture acknowledgement carried in a keepalive response.
 */
public final class PostureAck {
    public static final PostureAckCompanion Companion = new PostureAckCompanion();
    public final String status;
    public final UserNotice userNotice;

    // Deserialization constructor: fields whose bit is missing in seenFields get their defaults
    public PostureAck(int seenFields, String status, UserNotice userNotice) {
        // Bit 1 selects status and bit 2 selects userNotice. Example: mask 2 gives status "" and
        // keeps userNotice.
        this.status = (seenFields & 1) == 0 ? "" : status;
        if ((seenFields & 2) == 0) {
            this.userNotice = null;
        } else {
            this.userNotice = userNotice;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PostureAck)) {
            return false;
        }
        PostureAck other = (PostureAck) o;
        if (!h4.h_2.a(status, other.status)) {
            return false;
        }
        if (!h4.h_2.a(userNotice, other.userNotice)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = status.hashCode() * 31;
        // A null userNotice adds 0, leaving status.hashCode() * 31.
        return result + (userNotice == null ? 0 : userNotice.hashCode());
    }

    @Override
    public final String toString() {
        return "PostureAck(status=" + status + ", userNotice=" + userNotice + ")";
    }
}
