package view.gen;

import java.awt.event.KeyEvent;

/**
 * Event consumer.
 */
public interface IEventConsumer {

  /**
   * @param genericresponse constant for the response
   * @return a blanket consumer always returning the {@code genericresponse} value
   */
  static IEventConsumer createBlanketConsumer(final boolean genericresponse) {

    // Only key events get the constant; mouse events still fall to the default false, and focus
    // stealing stays allowed.
    return new IEventConsumer() {

      @Override
      public boolean consumeKeyEvent( final KeyEvent e) {
        return genericresponse;
      }
    };
  }

  /**
   * @param e event to evaluate
   * @return {@code true} for consume it entire. {@code false} otherwise.
   */
  default boolean consumeMouseEvent( final RvPanelActionHelper.RvPanelMouseEvent e) {
    // By default mouse events are left for other consumers.
    return false;
  }

  /**
   * @param e event to evaluate
   * @return {@code true} for consume it entire. {@code false} otherwise.
   */
  boolean consumeKeyEvent( KeyEvent e);
  
  /**
   * @return if the consumer is allowed to steal focus
   */
  default boolean allowStealFocus() {
    return true;
  }

}
