package app.coroutines.context;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Two-argument folding callback over coroutine context elements; kind picks the accumulator type.
 */
public final class CoroutineContextCombiner implements Function2 {
  public final int kind;

  public CoroutineContextCombiner(int i) {
    this.kind = i;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    // The first argument's type depends on kind: String, CoroutineContext, Boolean, Integer or any
    // object. The second is always cast to CoroutineContext.Element.
    switch (this.kind) {
      case 0:
        return CombinedContext.a((String) obj, (CoroutineContext.Element) obj2);
      case 1:
        return CoroutineContext.DefaultImpls.a((CoroutineContext) obj, (CoroutineContext.Element) obj2);
      case 2:
        return CoroutineContextKt.c((Boolean) obj, (CoroutineContext.Element) obj2);
      case 3:
        return CoroutineContextKt.b((CoroutineContext) obj, (CoroutineContext.Element) obj2);
      case 4:
        return SafeCollector.a((Integer) obj, (CoroutineContext.Element) obj2);
      case 5:
        return ThreadContextKt.b(obj, (CoroutineContext.Element) obj2);
      default:
        // The default kind accepts only a null accumulator; anything else raises
        // ClassCastException before the element is handled, and the result is always null.
        if (obj != null) {
          throw new ClassCastException();
        }
        ThreadContextKt.a((CoroutineContext.Element) obj2);
        return null;
    }
  }
}
