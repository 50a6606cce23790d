package app.tunnel2;

import app.keepalive.ConfigDecryptor;
import java.io.FileOutputStream;
import java.io.IOException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kotlin Function0 that writes the first length bytes of a buffer to the FileOutputStream held by
 * a ConfigDecryptor and flushes it. The length is checked before the write, and any failure is
 * rethrown unchanged.
 */
public final class TunWriter implements Function0 {
    public final int $length;
    public final byte[] $buffer;
    public final ConfigDecryptor $fileHolder;

    public TunWriter(int length, byte[] buffer, ConfigDecryptor configDecryptor) {
        this.$length = length;
        this.$buffer = buffer;
        this.$fileHolder = configDecryptor;
    }

    @Override
    public final Unit invoke() {
        try {
            int length = this.$length;
            byte[] buffer = this.$buffer;
            // Accepts 0 through buffer.length; e.g. 1500 bytes from a 2048-byte buffer are
            // written, while 3000 throws IOException before any output. A length of 0 writes
            // nothing but still flushes.
            if (length < 0 || length > buffer.length) {
                throw new IOException("Invalid TUN write length: " + this.$length + " for buffer size " + this.$buffer.length);
            }
            // If output is not a FileOutputStream the cast throws ClassCastException, which the
            // catch rethrows as is.
            FileOutputStream fileOutputStream = (FileOutputStream) this.$fileHolder.output;
            fileOutputStream.write(buffer, 0, this.$length);
            fileOutputStream.flush();
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // sneakyThrow itself throws, so this throw only satisfies the compiler's flow rules
            // and is never reached.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged, since invoke() cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable propagates with its own
        // type and stack trace.
        throw (T) thrown;
    }
}
