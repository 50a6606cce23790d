/*
 * Holds static logging helpers, coroutine start and context helpers, file helpers, and an abstract
 * base for building a Typeface from font data. Each object-based log call hands the caller's
 * simple class name to k on m5.c_2.a and then passes the message to one level method; variants
 * that take a map first run the message through appendContext. createCoroutineUnintercepted,
 * getIntercepted and startCancellable chain together to start a coroutine, and withoutKey,
 * getElementForKey and plusContext treat one Element as a context of its own. The Typeface methods
 * share one sequence: createTempFontFile, copy the bytes in, Typeface.createFromFile, then delete
 * the file.
 */
package routing;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;

import b0.FontInfo;
import g4.Function2;
import h4.Intrinsics;
import app.tunnel.LambdaGroup;
import r4.CompletedExceptionally;
import t3.Unit;
import w.FontFamilyFilesResourceEntry;
import x2.EntryFormatter;
import app.coroutines.Continuation;
import app.coroutines.CoroutineContext;
import app.coroutines.Element;
import app.coroutines.EmptyCoroutineContext;
import app.coroutines.Key;
import app.coroutines.impl.CoroutineSingletons;
import app.coroutine.BaseContinuationImpl;
import app.coroutine.ContinuationImpl;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses must supply createTypefaceFromEntry and createTypefaceFromFonts; all other members
 * are implemented here, and the static ones need no instance.
 */
public abstract class Logger2 {

    /**
     * With a throwable the text goes to i(th, str), otherwise to h(str); in both cases k is called
     * first with the receiver's simple class name.
     */
    public static final void logError(Object obj, String str, Throwable th) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Intrinsics.checkNotNullParameter(str, "message");
        if (th != null) {
            m5.a_2 rootTree = m5.c_2.a;
            rootTree.k(obj.getClass().getSimpleName());
            rootTree.i(th, str);
            return;
        }
        m5.a_2 rootTree2 = m5.c_2.a;
        rootTree2.k(obj.getClass().getSimpleName());
        rootTree2.h(str);
    }

    /**
     * Same as the three-argument overload, except that the metadata is folded into the text before
     * the throwable branch, so both paths log the same enriched text.
     */
    public static final void logError(Object obj, String str, Map map, Throwable th) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Intrinsics.checkNotNullParameter(str, "message");
        Intrinsics.checkNotNullParameter(map, "metadata");
        String text = appendContext(str, map);
        if (th != null) {
            m5.a_2 rootTree = m5.c_2.a;
            rootTree.k(obj.getClass().getSimpleName());
            rootTree.i(th, text);
            return;
        }
        m5.a_2 rootTree2 = m5.c_2.a;
        rootTree2.k(obj.getClass().getSimpleName());
        rootTree2.h(text);
    }

    public static void logError(Object obj, String str) {
        logError(obj, str, (Throwable) null);
    }

    public static void logError(Object obj, String str, Map map) {
        logError(obj, str, map, null);
    }

    /**
     * Has no receiver object, so k is never called; the text goes straight to h on m5.c_2.a.
     */
    public static void logError(String str, Map map) {
        Intrinsics.checkNotNullParameter(str, "message");
        String text = appendContext(str, map);
        m5.c_2.a.h(text);
    }

    /** Keeps only the first two characters and hides the rest. */
    public static final String maskValue(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        // Input of length 0, 1 or 2 yields just "***" and keeps none of its characters; longer
        // input has "***" added to what F0(2, str) returns.
        return str.length() > 2 ? p4.h_2.F0(2, str).concat("***") : "***";
    }

    /**
     * Same call shape as logError, but the level method is d and there is no throwable variant.
     */
    public static final void logWarning(Object obj, String str) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Intrinsics.checkNotNullParameter(str, "message");
        m5.a_2 rootTree = m5.c_2.a;
        rootTree.k(obj.getClass().getSimpleName());
        rootTree.d(str);
    }

    public static final void logWarning(Object obj, String str, Map map) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Intrinsics.checkNotNullParameter(str, "message");
        Intrinsics.checkNotNullParameter(map, "metadata");
        String text = appendContext(str, map);
        m5.a_2 rootTree = m5.c_2.a;
        rootTree.k(obj.getClass().getSimpleName());
        rootTree.d(text);
    }

    /**
     * Receiver-less warning: no k call, and a null map fails inside appendContext's own check.
     */
    public static void logWarning(String str, Map map) {
        Intrinsics.checkNotNullParameter(str, "message");
        String text = appendContext(str, map);
        m5.c_2.a.d(text);
    }

    /**
     * Acts as minus on a one-element context: if the element's key equals the given key, the
     * result is the empty context, otherwise the element itself.
     */
    public static CoroutineContext withoutKey(Element element, Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (Intrinsics.areEqual(element.getKey(), key)) {
            return EmptyCoroutineContext.INSTANCE;
        }
        return element;
    }

    /**
     * Returns null when the resolver gives no descriptor or any IOException occurs. The mapping
     * covers the whole file from offset 0. Closing the stream and descriptor in try-with-resources
     * does not unmap the buffer, because a FileChannel mapping stays valid after the channel
     * closes.
     */
    public static MappedByteBuffer mapReadOnly(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
            if (descriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel fileChannel = fileInputStream.getChannel();
                long size = fileChannel.size();
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException unused) {
            return null;
        }
    }

    /**
     * Identical references, including two nulls, return 0 without calling compareTo; a null first
     * argument paired with a different second argument throws NullPointerException.
     */
    public static int compareObjects(Comparable comparable, Comparable comparable2) {
        if (comparable != comparable2) {
            return comparable.compareTo(comparable2);
        }
        return 0;
    }

    /**
     * Builds the coroutine without an interceptor, wraps it with getIntercepted, then hands it to
     * w4.a_2.h with Unit. If any step throws, completion is resumed with q0.d_2.s(th) so it learns
     * of the failure, and the throwable is still rethrown to the caller.
     */
    public static void startCancellable(Function2 function2, r4.a_2 receiver, r4.a_2 completion) {
        try {
            w4.a_2.h(getIntercepted(createCoroutineUnintercepted(function2, receiver, completion)), Unit.INSTANCE, null);
        } catch (Throwable th) {
            completion.resumeWith(q0.d_2.s(th));
            throw th;
        }
    }

    /**
     * Runs the block in the current thread and returns its result, or the suspension
     * marker when the coroutine has not completed yet.
     */
    public static final Object startUndispatched(w4.s_2 coroutine, w4.s_2 receiver, Function2 function2) {
        Object result;
        try {
            h4.r_2.a(2, function2);
            // The block runs synchronously in this thread with the coroutine as its continuation;
            // a thrown exception is captured as a non-handled CompletedExceptionally instead of
            // escaping here.
            result = function2.invoke(receiver, coroutine);
        } catch (Throwable th) {
            result = new CompletedExceptionally(th, false);
        }
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        if (result != suspended) {
            // Only a non-suspended result is handed to the coroutine. If O returns r4.b0_2.e, the
            // suspension marker is returned. An exceptional state has its cause rethrown
            // unchecked; any other state is unwrapped by r4.b0_2.A and returned.
            Object state = coroutine.O(result);
            if (state != r4.b0_2.e) {
                if (state instanceof CompletedExceptionally) {
                    throw rethrowUnchecked(((CompletedExceptionally) state).cause);
                }
                suspended = r4.b0_2.A(state);
            }
        }
        return suspended;
    }

    /**
     * Overwrites the file instead of appending and copies in 1024-byte chunks until read returns
     * -1. Returns false on any IOException. The input stream is left open for the caller to close.
     */
    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        // Disk writes are allowed under StrictMode only for this copy; the finally block restores
        // the previous policy even when the copy fails.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    return true;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.getMessage();
            return false;
        } finally {
            closeQuietly(fileOutputStream);
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /** Appends the entries of the map to the message in brackets. */
    public static final String appendContext(String str, Map map) {
        Intrinsics.checkNotNullParameter(str, "message");
        Intrinsics.checkNotNullParameter(map, "context");
        // An empty map returns the message unchanged with no brackets. Otherwise the entry set is
        // passed to u3.h_2.r0 with ", " and an EntryFormatter, and the result is placed between "
        // [" and "]".
        if (!map.isEmpty()) {
            return str + " [" + u3.h_2.r0(map.entrySet(), ", ", null, null, new EntryFormatter(1), 30) + "]";
        }
        return str;
    }

    /**
     * When the other context is empty, the element itself is returned; otherwise the other context
     * is folded starting from this element using LambdaGroup(20).
     */
    public static CoroutineContext plusContext(Element element, CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "context");
        if (coroutineContext != EmptyCoroutineContext.INSTANCE) {
            return (CoroutineContext) coroutineContext.fold(element, new LambdaGroup(20));
        }
        return element;
    }

    /** Creates a new empty file in the cache directory, or returns null when none could be created. */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // The prefix contains the process and thread ids, so concurrent callers use different
        // names; for pid 1234 and tid 5678 the first candidate is ".font1234-5678-0".
        StringBuilder sb = new StringBuilder();
        sb.append(".font");
        sb.append(Process.myPid());
        sb.append('-');
        sb.append(Process.myTid());
        sb.append('-');
        String prefix = sb.toString();
        // Tries suffixes 0 to 99. createNewFile returns false when the name already exists, and an
        // IOException just moves on to the next suffix; after 100 failures null is returned.
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException unused) {
            }
        }
        return null;
    }

    /**
     * Only ContinuationImpl instances can be intercepted; every other continuation, and any whose
     * intercepted() returns null, is returned as is.
     */
    public static Continuation getIntercepted(Continuation continuation) {
        ContinuationImpl continuationImpl;
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        if (continuation instanceof ContinuationImpl) {
            continuationImpl = (ContinuationImpl) continuation;
        } else {
            continuationImpl = null;
        }
        if (continuationImpl != null) {
            Continuation intercepted = continuationImpl.intercepted();
            if (intercepted != null) {
                return intercepted;
            }
        }
        return continuation;
    }

    public static void touchCoroutineSuspended() {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    /**
     * A BaseContinuationImpl block creates its own continuation. Any other block is wrapped in
     * y3.b_2 when the completion's context is empty, and in y3.c_2, which also receives that
     * context, otherwise.
     */
    public static Continuation createCoroutineUnintercepted(Function2 function2, Continuation continuation, Continuation continuation2) {
        Intrinsics.checkNotNullParameter(function2, "<this>");
        if (function2 instanceof BaseContinuationImpl) {
            return ((BaseContinuationImpl) function2).create(continuation, continuation2);
        }
        CoroutineContext context = continuation2.getContext();
        if (context == EmptyCoroutineContext.INSTANCE) {
            return new y3.b_2(function2, continuation2, continuation);
        }
        return new y3.c_2(continuation2, context, function2, continuation);
    }

    /**
     * Acts as get on a one-element context: returns the element only when its key equals the
     * requested key, otherwise null.
     */
    public static Element getElementForKey(Element element, Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (!Intrinsics.areEqual(element.getKey(), key)) {
            return null;
        }
        return element;
    }

    /**
     * Debug level uses method a on m5.c_2.a, after k with the receiver's simple class name.
     */
    public static void logDebug(Object obj, String str) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Intrinsics.checkNotNullParameter(str, "message");
        m5.a_2 rootTree = m5.c_2.a;
        rootTree.k(obj.getClass().getSimpleName());
        rootTree.a(str);
    }

    /**
     * The message has no null check here, but appendContext checks it before anything is logged.
     */
    public static void logDebug(Object obj, String str, Map map) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        String str2 = appendContext(str, map);
        m5.a_2 rootTree = m5.c_2.a;
        rootTree.k(obj.getClass().getSimpleName());
        rootTree.a(str2);
    }

    public static void logDebug(String str, Map map) {
        Intrinsics.checkNotNullParameter(str, "message");
        String text = appendContext(str, map);
        m5.c_2.a.a(text);
    }

    /**
     * Info level: with a throwable the text goes to c(th, str), otherwise to b(str).
     */
    public static final void logInfo(Object obj, String str, Throwable th) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Intrinsics.checkNotNullParameter(str, "message");
        if (th != null) {
            m5.a_2 rootTree = m5.c_2.a;
            rootTree.k(obj.getClass().getSimpleName());
            rootTree.c(th, str);
            return;
        }
        m5.a_2 rootTree2 = m5.c_2.a;
        rootTree2.k(obj.getClass().getSimpleName());
        rootTree2.b(str);
    }

    public static final void logInfo(Object obj, String str, Map map, Throwable th) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Intrinsics.checkNotNullParameter(str, "message");
        String text = appendContext(str, map);
        if (th != null) {
            m5.a_2 rootTree = m5.c_2.a;
            rootTree.k(obj.getClass().getSimpleName());
            rootTree.c(th, text);
            return;
        }
        m5.a_2 rootTree2 = m5.c_2.a;
        rootTree2.k(obj.getClass().getSimpleName());
        rootTree2.b(text);
    }

    /**
     * Receiver-less info variant: k is not called, and the map is checked here as well as in
     * appendContext.
     */
    public static final void logInfo(String str, Map map, Throwable th) {
        Intrinsics.checkNotNullParameter(str, "message");
        Intrinsics.checkNotNullParameter(map, "context");
        String text = appendContext(str, map);
        if (th != null) {
            m5.c_2.a.c(th, text);
            return;
        }
        m5.c_2.a.b(text);
    }

    public static void logInfo(Object obj, String str) {
        logInfo(obj, str, (Throwable) null);
    }

    public static void logInfo(Object obj, String str, Map map) {
        logInfo(obj, str, map, null);
    }

    /**
     * Returns null if no temp file can be made, the copy fails, or createFromFile throws a
     * RuntimeException. The finally block deletes the temp file on every path after it is created,
     * including after a successful load. The stream is not closed here.
     */
    public Typeface createTypefaceFromStream(Context context, InputStream inputStream) {
        File file = createTempFontFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (copyStreamToFile(file, inputStream)) {
                return Typeface.createFromFile(file.getPath());
            }
            return null;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Follows the same temp-file sequence as createTypefaceFromStream, but the bytes come from the
     * raw resource with the given id; str and i2 do not affect the result.
     */
    public Typeface createTypefaceFromResource(Context context, Resources resources, int resourceId, String str, int i2) {
        File file = createTempFontFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (copyResourceToFile(file, resources, resourceId)) {
                return Typeface.createFromFile(file.getPath());
            }
            return null;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            file.delete();
        }
    }

    public abstract Typeface createTypefaceFromEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style);

    public abstract Typeface createTypefaceFromFonts(Context context, FontInfo[] fonts, int style);

    /** Picks the font whose weight and italic flag are closest to the requested style. */
    public FontInfo findClosestFont(int style, FontInfo[] fonts) {
        int targetWeight;
        new q0.q_2(8);
        // Bit 1 of the style selects weight 700 and otherwise 400; bit 2 sets the italic target,
        // matching Typeface.BOLD and Typeface.ITALIC.
        if ((style & 1) != 0) {
            targetWeight = 700;
        } else {
            targetWeight = 400;
        }
        boolean italic = true;
        if ((style & 2) == 0) {
            italic = false;
        }
        FontInfo bestFont = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo font : fonts) {
            // Weight distance counts double and an italic mismatch adds 1, so weight outweighs
            // slant except on equal distances. For style 3 (target 700, italic), a 600-weight
            // italic font scores 200 and a 700-weight upright font scores 1, so the upright one
            // wins.
            int score = Math.abs(font.mWeight - targetWeight) * 2;
            if (font.mItalic != italic) {
                score += 1;
            }
            // The strict comparison keeps the earlier font on a tie, and an empty array returns
            // null.
            if (bestFont == null || bestScore > score) {
                bestScore = score;
                bestFont = font;
            }
        }
        return bestFont;
    }

    /**
     * The resource stream opened here is always closed in finally, even when openRawResource or
     * the copy throws.
     */
    public static boolean copyResourceToFile(File file, Resources resources, int resourceId) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(resourceId);
            return copyStreamToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * A null argument is ignored, and an IOException from close is swallowed so cleanup never
     * throws.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }

    public Logger2() {
        new ConcurrentHashMap<>();
    }

    /** Throws the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The cast to T is unchecked, so the original throwable, checked or not, is thrown
        // unchanged; the RuntimeException return type only lets callers write throw.
        throw (T) throwable;
    }
}
