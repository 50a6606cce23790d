/*
 * Pairs a message with an optional detail, renders it as either the message alone or message
 * (detail), and compares and hashes by both fields.
 */
package net.evmevik;

import kotlin.jvm.internal.Intrinsics;

public final class LabeledMessage {
   public final String message;
   public final String detail;

   /**
    * detail is checked for null here, but message is not, so message may be null.
    */
   public LabeledMessage(String message, String detail){
      Intrinsics.checkNotNullParameter(detail, "detail");

      this.message = message;
      this.detail = detail;
   }

   /**
    * An empty detail drops the parentheses. Message Timeout with detail 5s prints Timeout (5s),
    * and with an empty detail it prints just Timeout.
    */
   public String toString() {
      String detail = this.detail;
      int length = detail.length();
      return length != 0?this.message + " (" + this.detail + ")":this.message;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof LabeledMessage)) {
         return false;
      } else {
         LabeledMessage that = (LabeledMessage)other;
         if(!Intrinsics.areEqual(this.message, that.message)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.detail, that.detail);
         }
      }
   }

   public int hashCode() {
      // message has no null check in the constructor, so a null message hashes as 0.
      int result = (this.message != null ? this.message.hashCode() : 0) * 31;
      return result + this.detail.hashCode();
   }
}
