package app.keepalive2;

/**
 * Builds two shared f5.m_2 values at class load, from TimeoutErrorCreator with 3 and with 4.
 */
public abstract class KeepaliveSerializers {
    public static final f5.m_2 keepaliveRequestSerializer = e1.a_2.a(new TimeoutErrorCreator(3));
    public static final f5.m_2 posturAckSerializer = e1.a_2.a(new TimeoutErrorCreator(4));
}
