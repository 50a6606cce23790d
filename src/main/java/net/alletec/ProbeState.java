/*
 * Mutable probe state, a counter and an active flag, changed in place.
 */
package net.alletec;

public final class ProbeState {
    public int count;
    public boolean active;
}
