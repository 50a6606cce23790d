/*
 * Serializable notice holding a list of reason codes and four texts: title, message, titleEn and
 * messageEn. Its only constructor takes a seen0 mask whose bits 0 to 4 mark which of the five
 * fields were decoded; a clear bit supplies a default instead. equals compares all five fields,
 * and hashCode folds them in the same order using 31. $childSerializers has five slots, and only
 * slot 0, for the reason-code list, is filled.
 */
package app.keepalive2;

import java.util.List;

public final class UserNotice {
    public static final UserNoticeCompanion Companion = new UserNoticeCompanion();
    public static final a5.a_2[] $childSerializers;
    public final List reasonCodes;
    public final String title;
    public final String message;
    public final String titleEn;
    public final String messageEn;

    public UserNotice(int seen0, List reasonCodes, String title, String message, String titleEn, String messageEn) {
        // No field is required. seen0 = 0 gives u3.p.b for the codes and empty strings for every
        // text, while seen0 = 6 keeps only title and message.
        this.reasonCodes = (seen0 & 1) == 0 ? u3.p.b : reasonCodes;
        if ((seen0 & 2) == 0) {
            this.title = "";
        } else {
            this.title = title;
        }
        if ((seen0 & 4) == 0) {
            this.message = "";
        } else {
            this.message = message;
        }
        if ((seen0 & 8) == 0) {
            this.titleEn = "";
        } else {
            this.titleEn = titleEn;
        }
        if ((seen0 & 16) == 0) {
            this.messageEn = "";
        } else {
            this.messageEn = messageEn;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserNotice)) {
            return false;
        }
        UserNotice otherNotice = (UserNotice) other;
        if (!h4.h_2.a(this.reasonCodes, otherNotice.reasonCodes)) {
            return false;
        }
        if (!h4.h_2.a(this.title, otherNotice.title)) {
            return false;
        }
        if (!h4.h_2.a(this.message, otherNotice.message)) {
            return false;
        }
        if (!h4.h_2.a(this.titleEn, otherNotice.titleEn)) {
            return false;
        }
        if (!h4.h_2.a(this.messageEn, otherNotice.messageEn)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on every field, so it relies on each field being non-null, as the
        // constructor's defaults provide.
        int hash = this.reasonCodes.hashCode() * 31;
        int f = androidx.activity.h_2.f(this.title, hash, 31);
        int f1 = androidx.activity.h_2.f(this.message, f, 31);
        int f2 = androidx.activity.h_2.f(this.titleEn, f1, 31);
        return this.messageEn.hashCode() + f2;
    }

    @Override
    public final String toString() {
        return "UserNotice(reasonCodes=" + this.reasonCodes + ", title=" + this.title + ", message=" + this.message + ", titleEn=" + this.titleEn + ", messageEn=" + this.messageEn + ")";
    }

    static {
        // Slots 1 to 4 stay null, one for each String field.
        a5.a_2[] childSerializers = new a5.a_2[5];
        childSerializers[0] = new e5.c_2(e5.b1_2.a);
        $childSerializers = childSerializers;
    }
}
