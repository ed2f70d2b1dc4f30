/*
 * Adapts a stored target to a three-argument callback chosen by kind. It can forward the first
 * argument to a one-argument function, build cancel handlers for a buffered channel or a mutex, or
 * release a semaphore.
 */
package app.coroutines.continuations;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import app.coroutines.channels.ChannelCancelHandler;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.sync.MutexImpl;
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl;

public final class CoroutineCallbackFunction implements Function3 {
  public final int kind;
  public final Object target;

  public CoroutineCallbackFunction(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke(Object obj, Object obj2, Object obj3) {
    switch (this.kind) {
      case 0:
        return ((Function1) this.target).invoke(obj);
      case 1:
        BufferedChannel bufferedChannel = (BufferedChannel) this.target;
        // Any non-null first argument raises ClassCastException. The handler keeps the third
        // argument as its element.
        if (obj != null) {
          throw new ClassCastException();
        }
        return new ChannelCancelHandler(obj3, bufferedChannel);
      case 2:
        MutexImpl mutexImpl = (MutexImpl) this.target;
        if (obj != null) {
          throw new ClassCastException();
        }
        // When invoked, the returned kind 2 handler unlocks this mutex with the second argument as
        // owner.
        return new ChannelCancelHandler(mutexImpl, obj2, 2);
      default:
        ((SemaphoreAndMutexImpl) this.target).release();
        return Unit.INSTANCE;
    }
  }
}
