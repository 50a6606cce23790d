/*
 * Window backend that shares one layout observer per context among the callbacks registered for
 * it. The first callback for a context creates the observer and subscribes it to the extension
 * component, and later ones join it and get its last layout replayed. When the observer loses its
 * last listener, it leaves the map and is unsubscribed, all under one lock.
 */
package app.windowlayout;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import jvminternal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class LegacyWindowLayoutManager implements backend.WindowBackend {
   public final WindowLayoutComponent windowLayoutComponent;
   public final ReentrantLock lock;
   /**
    * Keyed by context; holds at most one observer per context.
    */
   public final LinkedHashMap contextToObserver;
   /**
    * Reverse lookup from a callback to the context it was registered with, needed because
    * unregister receives only the callback.
    */
   public final LinkedHashMap consumerToContext;

   public LegacyWindowLayoutManager(WindowLayoutComponent windowLayoutComponent) {
      this.windowLayoutComponent = windowLayoutComponent;
      this.lock = new ReentrantLock();
      this.contextToObserver = new LinkedHashMap();
      this.consumerToContext = new LinkedHashMap();
   }

   @Override
   public final void unregisterLayoutChangeCallback(io.flutter.embedding.android.WindowInfoListener callback) {
      ReentrantLock lock = this.lock;
      lock.lock();

      try {
         Context context = (Context)this.consumerToContext.get(callback);
         // A callback that was never registered, or was already removed, is ignored.
         if (context == null) {
            return;
         }

         WindowLayoutObserver observer = (WindowLayoutObserver)this.contextToObserver.get(context);
         if (observer != null) {
            observer.removeListener(callback);
            this.consumerToContext.remove(callback);
            if (observer.hasNoListeners()) {
               this.contextToObserver.remove(context);
               this.windowLayoutComponent.removeWindowLayoutInfoListener(observer);
            }
         }
      } finally {
         lock.unlock();
      }

   }

   @Override
   public final void registerLayoutChangeCallback(Context context, attach.AttachResult executor, io.flutter.embedding.android.WindowInfoListener callback) {
      Intrinsics.checkNotNullParameter(context, "context");
      ReentrantLock lock = this.lock;
      lock.lock();

      try {
         WindowLayoutObserver observer = (WindowLayoutObserver)this.contextToObserver.get(context);
         if (observer != null) {
            observer.addListener(callback);
            this.consumerToContext.put(callback, context);
         } else {
            // The callback joins the new observer before the component subscription, so a layout
            // delivered once subscribed already finds it in the listener set.
            WindowLayoutObserver newObserver = new WindowLayoutObserver(context);
            this.contextToObserver.put(context, newObserver);
            this.consumerToContext.put(callback, context);
            newObserver.addListener(callback);
            this.windowLayoutComponent.addWindowLayoutInfoListener(context, newObserver);
         }
      } finally {
         lock.unlock();
      }

   }
}
