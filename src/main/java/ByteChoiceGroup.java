/*
 * Keeps an exclusive choice list in which each entry carries a byte value, held in a parallel
 * Vector at the same index as the entry. Append, remove and replace change the Vector and the list
 * together, so the selected index can look up its byte.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public final class ByteChoiceGroup extends ChoiceGroup {
   public Vector values = new Vector(16, 1);

   public ByteChoiceGroup(String label, String[] elements, byte[] initialValues) {
      super(label, Choice.EXCLUSIVE, elements, null);

      for(int i = 0; i < initialValues.length; ++i) {
         this.values.addElement(new Byte(initialValues[i]));
      }

   }

   public final byte getSelectedValue() {
      // The selected index reads the byte stored at that same position.
      return (Byte)this.values.elementAt(this.getSelectedIndex());
   }

   public final int appendValue(String text, byte value) {
      // Appending stops at 16 values; a full list returns -1 and nothing is added.
      if (this.values.size() < 16) {
         this.values.addElement(new Byte(value));
         return super.append(text, null);
      } else {
         return -1;
      }
   }

   public final void removeAt(int index) {
      this.values.removeElementAt(index);
      super.delete(index);
   }

   public final void replaceValue(int index, String text, byte value) {
      this.values.setElementAt(new Byte(value), index);
      super.set(index, text, null);
   }
}
