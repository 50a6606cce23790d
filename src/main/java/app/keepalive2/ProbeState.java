/*
 * Mutable pair of an on/off flag and an int counter.
 */
package app.keepalive2;

public final class ProbeState {
    public boolean enabled;
    public int count;
}
