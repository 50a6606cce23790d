/*
 * Checks a config file path before the file is read: the file must exist, be readable and have
 * non-zero length. The checks run in that order, and each failure is logged with its own message.
 * The caller gets a plain boolean and never an exception, because any exception from the file
 * calls is logged and reported as false.
 */
package com.pelvafen.client.infrastructure.config;

import android.content.Context;

import com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Checks config files in app storage before they are read.
 * The config-file part of app/network/PhysicalDnsResolver.java (isConfigFileValid), under the
 * name the live callers use; that file, mostly a DNS resolver of another version, is not built.
 */
public final class ConfigStorageManager {

    public final Context context;

    public ConfigStorageManager(Context context) {
        // Null is rejected at construction, the way a Kotlin non-null parameter is, so Kotlin
        // callers need no check of their own.
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * A file of zero length fails the check the same as a missing one.
     */
    public boolean validateConfigFile(String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        // java.io.File calls may throw, for example a SecurityException; the catch turns that into
        // false.
        try {
            java.io.File file = new java.io.File(filePath);
            // Existence is tested first, so a missing file is reported as missing rather than as
            // unreadable.
            if (!file.exists()) {
                LoggingExtensionsKt.logError(this, "Configuration file does not exist", MapsKt.mapOf(new Pair<String, Object>("file_path", filePath)), null);
                return false;
            }
            boolean canRead = file.canRead();
            if (!canRead) {
                LoggingExtensionsKt.logError(this, "Configuration file is not readable", MapsKt.mapOf(new Pair<String, Object>("file_path", filePath)), null);
                return false;
            }
            long length = file.length();
            if (length == 0) {
                LoggingExtensionsKt.logError(this, "Configuration file is empty", MapsKt.mapOf(
                        new Pair<String, Object>("file_path", filePath)), null);
                return false;
            }
            LoggingExtensionsKt.logDebug(this, "Configuration file validation passed", MapsKt.mapOf(
                    new Pair<String, Object>("file_path", filePath), new Pair<String, Object>("file_size", Long.valueOf(file.length()))), null);
            return true;
        } catch (Exception e) {
            LoggingExtensionsKt.logError(this, "Exception validating configuration file", MapsKt.mapOf(
                    new Pair<String, Object>("file_path", filePath), new Pair<String, Object>("error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
            return false;
        }
    }
}
