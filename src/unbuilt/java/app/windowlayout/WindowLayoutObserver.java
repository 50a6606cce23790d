/*
 * Keeps the latest converted layout and the set of interested callbacks under its own lock.
 * Incoming extension values are converted using the context, stored, then sent to each listener in
 * insertion order while the lock is held.
 */
package app.windowlayout;

import android.content.Context;

import androidx.window.extensions.core.util.function.Consumer;
import androidx.window.extensions.layout.WindowLayoutInfo;

import jvminternal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

/* Forwards window layout updates of one context to all its listeners and replays the last layout to new ones. */
public final class WindowLayoutObserver implements coreutil.Consumer, Consumer {
   public final Context context;
   public final ReentrantLock lock;
   /**
    * A set, so adding the same listener twice keeps one entry and delivers once per update.
    */
   public final LinkedHashSet listeners;
   /**
    * Null until the first update arrives.
    */
   public app.layout.WindowLayoutInfo lastLayout;

   public WindowLayoutObserver(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      this.lock = new ReentrantLock();
      this.listeners = new LinkedHashSet();
   }

   public final void accept(WindowLayoutInfo value) {
      Intrinsics.checkNotNullParameter(value, "value");
      ReentrantLock lock = this.lock;
      lock.lock();

      try {
         // Stored before the loop, so a listener being added concurrently waits on the lock and
         // then replays this newest value.
         this.lastLayout = ConfigurationInvalidCreator.translate(this.context, value);
         Iterator iterator = this.listeners.iterator();

         while(iterator.hasNext()) {
            ((coreutil.Consumer)iterator.next()).accept(this.lastLayout);
         }
      } finally {
         lock.unlock();
      }

   }

   @Override
   public final void accept(Object value) {
      // Bridge for the generic consumer interfaces; any other argument type fails the cast.
      this.accept((WindowLayoutInfo)value);
   }

   public final void addListener(io.flutter.embedding.android.WindowInfoListener listener) {
      ReentrantLock lock = this.lock;
      lock.lock();

      try {
         app.layout.WindowLayoutInfo layout = this.lastLayout;
         // With no update yet, a new listener gets nothing until the next accept.
         if (layout != null) {
            listener.accept(layout);
         }

         this.listeners.add(listener);
      } finally {
         lock.unlock();
      }

   }

   public final boolean hasNoListeners() {
      return this.listeners.isEmpty();
   }

   public final void removeListener(io.flutter.embedding.android.WindowInfoListener listener) {
      ReentrantLock lock = this.lock;
      lock.lock();

      try {
         this.listeners.remove(listener);
      } finally {
         lock.unlock();
      }

   }
}
