/*
 * Immutable value object for one log record: a long timestamp plus level, tag and message strings,
 * with equality and hashing over all four fields.
 */
package com.pelvafen.client.infrastructure.logging;

import java.util.Objects;

public final class LogEntry {
    public final long timestamp;
    public final String level;
    public final String tag;
    public final String message;

    public LogEntry(long timestamp, String level, String tag, String message) {
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    /**
     * Equal only when the other object is a LogEntry with the same timestamp and null-tolerant
     * equal level, tag and message; checking stops at the first difference.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogEntry)) {
            return false;
        }
        LogEntry entry = (LogEntry) other;
        if (this.timestamp != entry.timestamp) {
            return false;
        }
        if (!Objects.equals(this.level, entry.level)) {
            return false;
        }
        if (!Objects.equals(this.tag, entry.tag)) {
            return false;
        }
        if (!Objects.equals(this.message, entry.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields as ((Long.hashCode(timestamp)*31 + level)*31 + tag)*31 + message, so
        // with timestamp 0 this is (level.hashCode()*31 + tag.hashCode())*31 + message.hashCode();
        // every string is dereferenced, so all three must be non-null here.
        return this.message.hashCode() + (this.tag.hashCode() + (this.level.hashCode() + Long.hashCode(this.timestamp) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        long timestamp = this.timestamp;
        String level = this.level;
        String tag = this.tag;
        String message = this.message;
        // Produces text such as LogEntry(timestamp=5, level=INFO, tag=Net, message=ok).
        StringBuilder sb = new StringBuilder("LogEntry(timestamp=");
        sb.append(timestamp);
        sb.append(", level=");
        sb.append(level);
        sb.append(", tag=");
        sb.append(tag);
        sb.append(", message=");
        sb.append(message);
        sb.append(")");
        return sb.toString();
    }
}
