/*
 * Value pair of a generation and a sequence number, compared field by field and usable as a hash
 * key; both longs print as unsigned decimals.
 */
package app.keepalive2;

public final class CommitToken {
    public final long generation;
    public final long seq;

    public CommitToken(long generation, long seq) {
        this.generation = generation;
        this.seq = seq;
    }

    /**
     * Equal only to another CommitToken with the same generation and the same seq; generation is
     * checked first.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommitToken)) {
            return false;
        }
        CommitToken other = (CommitToken) o;
        long otherGeneration = other.generation;
        if (this.generation != otherGeneration) {
            return false;
        }
        return seq == other.seq;
    }

    /**
     * Combines as 31 * hash(generation) + hash(seq); for generation 1 and seq 2 that gives 31 + 2
     * = 33.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(generation) * 31;
        return Long.hashCode(seq) + result;
    }

    // Both values are formatted unsigned in base 10.
    @Override
    public final String toString() {
        // For example, a seq of -1 prints as 18446744073709551615.
        return "CommitToken(generation=" + Long.toUnsignedString(generation) + ", seq=" + Long.toUnsignedString(seq) + ")";
    }
}
