/*
 * Base for elements run by a host screen loop: subclasses override the empty update, paint and
 * close hooks, while a shared bit field is tested and changed only through the final helpers. The
 * default background is mid-grey and the foreground is black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
   public int flags = 0;

   public void update() {
   }

   public void paintBackground(Graphics var1) {
   }

   public void paintContent(Graphics var1) {
   }

   public void close() {
   }

   public int getBackgroundColor() {
      return 0x808080;
   }

   public final int getForegroundColor() {
      return 0;
   }

   public final boolean hasFlags(int var1) {
      if ((this.flags & var1) == var1) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasFlagsAndNot(int var1, int var2) {
      if ((this.flags & var1) == var1 && (this.flags & var2) == 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasAnyFlag(int var1) {
      if ((this.flags & var1) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void setFlag(int var1, boolean var2) {
      if (var2) {
         this.flags = this.flags | var1;
      } else {
         this.flags &= ~var1;
      }
   }

   /**
    * Bits in the first mask are set before bits in the second are cleared, so a bit present in
    * both masks ends up cleared.
    */
   public final void replaceFlags(int var1, int var2) {
      this.flags = this.flags | var1;
      this.flags &= ~var2;
   }

   public void clearFlags() {
      this.flags = 0;
   }
}
