/*
 * Window backend that shares one observer per context, like the legacy variant, but subscribes
 * through a consumer adapter and keeps the resulting registration for each observer. Only activity
 * contexts get a subscription. Any other context is fed one empty layout straight away and has no
 * registration to remove later. When the last callback of a context goes, the observer is dropped
 * and its registration, if any, is undone by reflectively calling the stored remove method. All
 * three maps are touched only under one lock.
 */
package app.windowlayout;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import jvminternal.Intrinsics;
import jvminternal.Reflection;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.collections.EmptyLists;

import sentinel.AbsentSentinel;

import windowcore.ConsumerAdapter;

public final class WindowLayoutManager implements backend.WindowBackend {
   public final WindowLayoutComponent windowLayoutComponent;
   public final ConsumerAdapter extensionAdapter;
   public final ReentrantLock lock;
   public final LinkedHashMap contextToObserver;
   public final LinkedHashMap consumerToContext;
   /**
    * Registration handle per subscribed observer; observers for non-activity contexts have no
    * entry.
    */
   public final LinkedHashMap observerToRegistration;

   public WindowLayoutManager(WindowLayoutComponent windowLayoutComponent, ConsumerAdapter extensionAdapter) {
      this.windowLayoutComponent = windowLayoutComponent;
      this.extensionAdapter = extensionAdapter;
      this.lock = new ReentrantLock();
      this.contextToObserver = new LinkedHashMap();
      this.consumerToContext = new LinkedHashMap();
      this.observerToRegistration = new LinkedHashMap();
   }

   @Override
   public final void unregisterLayoutChangeCallback(io.flutter.embedding.android.WindowInfoListener callback) {
      ReentrantLock lock = this.lock;
      lock.lock();

      try {
         Context context = (Context)this.consumerToContext.get(callback);
         // Unknown or already removed callbacks return early.
         if (context == null) {
            return;
         }

         WindowLayoutObserver observer = (WindowLayoutObserver)this.contextToObserver.get(context);
         if (observer != null) {
            observer.removeListener(callback);
            this.consumerToContext.remove(callback);
            if (observer.hasNoListeners()) {
               this.contextToObserver.remove(context);
               // Removing the entry before invoking means the same registration can't be undone a
               // second time through this map.
               AbsentSentinel registration = (AbsentSentinel)this.observerToRegistration.remove(observer);
               if (registration != null) {
                  // Reflectively removes the listener registered on the extension component.
                  registration.removeMethod.invoke(registration.target, new Object[]{registration.listener});
               }
            }
         }
      } catch (ReflectiveOperationException e) {
         // Reflection failures leave as the original checked exception, unwrapped, and the finally
         // block still releases the lock.
         throw rethrow(e);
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
            WindowLayoutObserver newObserver = new WindowLayoutObserver(context);
            // Observer and callback are recorded before subscribing, so the first layout delivered
            // through the subscription already has a listener.
            this.contextToObserver.put(context, newObserver);
            this.consumerToContext.put(callback, context);
            newObserver.addListener(callback);
            // Subscription needs an activity; the callback wrapper routes each delivered value
            // into the new observer.
            if (context instanceof Activity) {
               AbsentSentinel registration = this.extensionAdapter.createSubscription(this.windowLayoutComponent, Reflection.getOrCreateKotlinClass(WindowLayoutInfo.class), (Activity)context, new WindowLayoutInfoCallback(newObserver));
               this.observerToRegistration.put(newObserver, registration);
            } else {
               // Non-activity contexts get an empty layout right away.
               newObserver.accept(new WindowLayoutInfo(EmptyLists.INSTANCE));
            }
         }
      } finally {
         lock.unlock();
      }

   }

   // Rethrows a checked exception without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown unchanged; the
      // RuntimeException return type only lets callers write throw rethrow(e), so the compiler
      // sees the path end there.
      throw (T)thrown;
   }
}
