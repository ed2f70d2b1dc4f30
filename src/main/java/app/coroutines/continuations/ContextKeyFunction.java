package app.coroutines.continuations;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

/**
 * Maps a context element through a dispatcher Key.
 */
public final class ContextKeyFunction implements Function1 {
  public final int kind;

  public ContextKeyFunction(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object element) {
    // The element is kept when it is a dispatcher of the key's type, else null.
    switch (this.kind) {
      case 0:
        return element instanceof CoroutineDispatcher ? element : null;
      default:
        return element instanceof ExecutorCoroutineDispatcher ? element : null;
    }
  }
}
