/*
 * Narrows directory listings to log files: accept() passes a file only when its name begins with a
 * fixed prefix and ends in ".log", and the kind given at construction selects the branch that
 * runs.
 */
package app.logs;

import java.io.File;
import java.io.FileFilter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Accepts only files whose name starts with a fixed string and ends in ".log".
 */
public final class LogFileFilter implements FileFilter {
    /**
     * Set once at construction; any value other than 0 or 1 takes the default branch.
     */
    public final int kind;

    public LogFileFilter(int i) {
        this.kind = i;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        // Every variant accepts the app's own ".log" files.
        switch (this.kind) {
            case 0: {
                String name = file.getName();
                // Kotlin's check throws NullPointerException naming getName(...) if the name is
                // null, before any matching is done.
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                // The prefix test is case-sensitive, so a name such as "other.log" is rejected
                // here and never reaches the suffix check.
                if (!name.startsWith("pelvafen")) {
                    return false;
                }
                String fullName = file.getName();
                Intrinsics.checkNotNullExpressionValue(fullName, "getName(...)");
                // Only the final suffix counts: "prefix_1.log" passes while "prefix.log.gz" fails.
                return fullName.endsWith(".log");
            }
            case 1: {
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (!name.startsWith("pelvafen")) {
                    return false;
                }
                String fullName = file.getName();
                Intrinsics.checkNotNullExpressionValue(fullName, "getName(...)");
                return fullName.endsWith(".log");
            }
            default: {
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (!name.startsWith("pelvafen")) {
                    return false;
                }
                String fullName = file.getName();
                Intrinsics.checkNotNullExpressionValue(fullName, "getName(...)");
                return fullName.endsWith(".log");
            }
        }
    }
}
