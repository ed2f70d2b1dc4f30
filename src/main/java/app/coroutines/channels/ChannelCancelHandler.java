/*
 * Runs a stored action as a three-argument callback chosen by kind. Kinds 0 and 1 hand the stored
 * element, with the given coroutine context, to an undelivered-element function. Any other kind
 * unlocks a mutex with the stored owner.
 */
package app.coroutines.channels;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import kotlin.Unit;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.sync.MutexImpl;

public final class ChannelCancelHandler implements Function3 {
  public final int kind;
  public final Object target;
  public final Object state;

  public ChannelCancelHandler(Object target, Object state, int kind) {
    this.kind = kind;
    this.target = target;
    this.state = state;
  }

  @Override
  public final Object invoke(Object cause, Object value, Object context) {
    switch (this.kind) {
      case 0:
        // Kind 0 expects the target to be the element function itself; the cause and value
        // arguments are not used.
        OnUndeliveredElementKt.callUndeliveredElement((Function1) this.target, this.state, (CoroutineContext) context);
        return Unit.INSTANCE;
      case 1:
        // Kind 1 reads the channel's onUndeliveredElement field each time it is invoked, not when
        // it is constructed.
        OnUndeliveredElementKt.callUndeliveredElement(((BufferedChannel) this.target).onUndeliveredElement, this.state, (CoroutineContext) context);
        return Unit.INSTANCE;
      default:
        ((MutexImpl) this.target).unlock(this.state);
        return Unit.INSTANCE;
    }
  }

  /**
   * This shortcut always builds kind 1, and it takes the element before the channel, the reverse
   * of the general constructor.
   */
  public ChannelCancelHandler(Object state, BufferedChannel channel) {
    this.kind = 1;
    this.state = state;
    this.target = channel;
  }
}
