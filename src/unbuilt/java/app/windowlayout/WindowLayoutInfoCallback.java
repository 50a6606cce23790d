/*
 * Function object wrapping an observer's accept method, so layout values from the extension
 * adapter reach that observer. invoke casts its argument to the extension layout type, forwards it
 * and returns Unit.
 */
package app.windowlayout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import functions.Function1;

import jvminternal.FunctionReferenceImpl;
import jvminternal.Intrinsics;

import kotlincore.Unit;

public final class WindowLayoutInfoCallback extends FunctionReferenceImpl implements Function1 {
   public WindowLayoutInfoCallback(WindowLayoutObserver observer) {
      super(1, observer, WindowLayoutObserver.class, "accept", "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0);
   }

   @Override
   public final Object invoke(Object value) {
      WindowLayoutInfo info = (WindowLayoutInfo)value;
      Intrinsics.checkNotNullParameter(info, "p0");
      ((WindowLayoutObserver)this.receiver).accept(info);
      return Unit.INSTANCE;
   }
}
