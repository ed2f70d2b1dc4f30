package app.coroutines.continuations;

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
    // The element is kept when it is a dispatcher of the key's type, else null.
    switch (this.kind) {
      case 0:
        return obj instanceof CoroutineDispatcher ? obj : null;
      default:
        return obj instanceof ExecutorCoroutineDispatcher ? obj : null;
    }
  }
}
