/*
 * Returns the single UserNoticeSerializer instance used for UserNotice values.
 */
package app.keepalive2;

public final class UserNoticeCompanion {
    public final a5.a_2 serializer() {
        return UserNoticeSerializer.INSTANCE;
    }
}
