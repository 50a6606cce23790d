// Stand-in for the Flutter embedding (a host program, not served): an engine that only holds
// the messenger of its Dart executor.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * Nested here; Flutter's DartExecutor is a top-level class that itself implements
     * BinaryMessenger.
     */
    public static final class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
