/*
 * Window backend for when no layout extension is present. Registering a callback delivers one
 * empty layout at once, and nothing is kept, so unregistering has nothing to undo.
 */
package app.windowlayout;

import android.content.Context;

import jvminternal.Intrinsics;

import app.layout.WindowLayoutInfo;

import app.collections.EmptyLists;

public final class FallbackWindowLayoutTracker implements backend.WindowBackend {
   @Override
   public final void unregisterLayoutChangeCallback(io.flutter.embedding.android.WindowInfoListener callback) {
   }

   // Without window extensions every callback immediately gets an empty layout.
   @Override
   public final void registerLayoutChangeCallback(Context context, attach.AttachResult executor, io.flutter.embedding.android.WindowInfoListener callback) {
      Intrinsics.checkNotNullParameter(context, "context");
      callback.accept(new WindowLayoutInfo(EmptyLists.INSTANCE));
   }
}
