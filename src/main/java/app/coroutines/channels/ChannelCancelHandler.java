package app.coroutines.channels;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import kotlin.Unit;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.sync.MutexImpl;

/**
 * Cancellation callback that binds a target and a state value to the called handler.
 */
public final class ChannelCancelHandler implements Function3 {
  public final int kind;
  public final Object target;
  public final Object state;

  public ChannelCancelHandler(Object obj, Object obj2, int i) {
    this.kind = i;
    this.target = obj;
    this.state = obj2;
  }

  @Override
  public final Object invoke(Object obj, Object obj2, Object obj3) {
    switch (this.kind) {
      case 0:
        // Argument order differs by kind: kind 0 passes target then state, kind 1 passes state
        // then target.
        OnUndeliveredElementKt.callUndeliveredElement((Function1) this.target, this.state, (CoroutineContext) obj3);
        return Unit.INSTANCE;
      case 1:
        OnUndeliveredElementKt.callUndeliveredElement(((BufferedChannel) this.target).onUndeliveredElement, this.state, (CoroutineContext) obj3);
        return Unit.INSTANCE;
      default:
        ((MutexImpl) this.target).unlock(this.state);
        return Unit.INSTANCE;
    }
  }

  /**
   * Shortcut constructor that always sets kind 1, so the target must be a BufferedChannel.
   */
  public ChannelCancelHandler(Object state, BufferedChannel channel) {
    this.kind = 1;
    this.state = state;
    this.target = channel;
  }
}
