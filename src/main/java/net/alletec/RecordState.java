/*
 * Mutable record state. The mode starts at -1 while the other fields start at zero.
 */
package net.alletec;

public final class RecordState {
    public byte mode = -1;
    public long timestamp;
    public int seq;
    public byte type;
}
