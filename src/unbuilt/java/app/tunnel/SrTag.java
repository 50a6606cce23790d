/*
 * A tag value pairing a SessionController with the fixed string "sr"; since the tag never differs,
 * two SrTags are equal exactly when their controllers are equal.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import owner.HeaderParser;

public final class SrTag extends HeaderParser {
   public final SessionController controller;
   public final String tag;

   public SrTag(SessionController controller) {
      super();
      // A null controller is rejected here, which lets hashCode call controller.hashCode without a
      // null check.
      Intrinsics.checkNotNullParameter(controller, "controller");
      this.controller = controller;
      this.tag = "sr";
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof SrTag)) {
         return false;
      } else {
         SrTag otherTag = (SrTag)other;
         if(!Intrinsics.areEqual(this.controller, otherTag.controller)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.tag, otherTag.tag);
         }
      }
   }

   @Override
   public final int hashCode() {
      int controllerHash = this.controller.hashCode();
      // Computes tagHash + 31 * controllerHash from the same two fields equals compares, so equal
      // tags hash alike.
      return this.tag.hashCode() + controllerHash * 31;
   }

   @Override
   public final String toString() {
      return "Sr(controller=" + this.controller + ", tag=" + this.tag + ")";
   }
}
