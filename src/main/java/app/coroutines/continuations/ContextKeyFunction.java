package app.coroutines.continuations;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

/**
 * Maps a context element through a dispatcher Key.
 */
public final class ContextKeyFunction implements Function1 {
  public final int kind;

  public ContextKeyFunction(int i) {
    this.kind = i;
  }

  @Override
  public final Object invoke(Object obj) {
    // The Key receiver is a null cast, so the called a() is used without any Key instance.
    switch (this.kind) {
      case 0:
        return ((CoroutineDispatcher.Key) null).a((CoroutineContext.Element) obj);
      default:
        return ((ExecutorCoroutineDispatcher.Key) null).a((CoroutineContext.Element) obj);
    }
  }
}
