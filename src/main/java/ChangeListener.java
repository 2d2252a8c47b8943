/**
 * Single-method callback that implementers receive when told something changed.
 */
public interface ChangeListener {
   void notifyChanged();
}
